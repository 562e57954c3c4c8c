/*
 * Reports an ID check by sequence number, success flag and description.
 */
package com.evletix.life.tpsl_sdk.service.model

data class IDResult(
    val sequenceNo: String,
    val success: Boolean,
    val desc: String
)
