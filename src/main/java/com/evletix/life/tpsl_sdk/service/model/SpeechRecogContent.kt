/*
 * Holds voice data as a string together with a boolean last flag.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechRecogContent(
    val voiceData: String,
    val last: Boolean
)
