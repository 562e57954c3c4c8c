/*
 * Groups the inputs for starting speech recognition, including expected answer and voice format.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechRecogInitContent(
    val answerer: Answerer,
    val expectedAnswer: String,
    val voiceFormat: String,
    val voiceRate: Int,
)
