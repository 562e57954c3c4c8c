/*
 * Carries recognized voice text together with a Boolean flag named last.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechRecogResult(
    val voiceText: String,
    val last: Boolean
)
