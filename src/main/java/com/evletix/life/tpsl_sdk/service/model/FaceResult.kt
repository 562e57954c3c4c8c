/*
 * Bundles a sequence number, success flag, description and list of face recognition results.
 */
package com.evletix.life.tpsl_sdk.service.model

data class FaceResult(
    val sequenceNo: String,
    val success: Boolean,
    val desc: String,
    val result: ArrayList<FaceRecogResult>
)
