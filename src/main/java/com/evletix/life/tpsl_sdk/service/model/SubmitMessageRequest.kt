/*
 * Carries one message to submit, with routing fields and an untyped, nullable body.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SubmitMessageRequest(
    val from: String,
    val to: String,
    val roomId: Int,
    val msgId: Long,
    val msgType: String,
    val msgBody: Any?
)
