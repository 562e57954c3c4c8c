/*
 * Pairs an answering participant with the answer text expected from them.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechRecog(
    val answerer: Participants,
    val expectedAnswer: String
)
