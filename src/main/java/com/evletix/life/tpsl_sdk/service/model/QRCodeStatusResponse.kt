/*
 * Wraps a single Int qrcodeState; no range for its values is enforced here.
 */
package com.evletix.life.tpsl_sdk.service.model

data class QRCodeStatusResponse(val qrcodeState: Int)
