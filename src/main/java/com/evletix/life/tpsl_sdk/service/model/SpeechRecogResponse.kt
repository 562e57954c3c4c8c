/*
 * Wraps one speech recognition reply, where desc and result may be null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechRecogResponse(
    val type: Int,
    val success: Boolean,
    val desc: String?,
    val result: SpeechRecogResult?
)
