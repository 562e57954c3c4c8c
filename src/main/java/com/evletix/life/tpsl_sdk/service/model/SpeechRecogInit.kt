/*
 * Wraps a SpeechRecogInitContent payload with an integer type tag, in the same shape as
 * SpeechRecogData.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechRecogInit(
    val type: Int,
    val content: SpeechRecogInitContent
)
