/*
 * Request body bundling business numbers, record type, room id, talk speed and an ordered list of
 * step speech contents.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SpeechContentRequest(
    val busiNums: String,
    val recordType: String,
    val roomId: Int,
    val talkInfos: ArrayList<StepSpeechContent>,
    val talkSpeed: Int
)
