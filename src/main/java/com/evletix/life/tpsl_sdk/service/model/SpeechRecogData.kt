/*
 * Wraps a SpeechRecogContent payload with an integer type tag.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechRecogData(
    val type: Int,
    val content: SpeechRecogContent
)
