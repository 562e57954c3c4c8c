/*
 * Carries a typed event for one upload id, with optional extra data.
 */
package com.evletix.life.tpsl_sdk.upload.service

data class UploadMessage(val type: Int, val id: String, val payLoad: Any? = null)
