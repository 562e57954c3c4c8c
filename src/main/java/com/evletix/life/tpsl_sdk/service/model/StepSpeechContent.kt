package com.evletix.life.tpsl_sdk.service.model

// 播报内容
data class StepSpeechContent(
    val isRead: String,
    val pointID: String,
    val pointName: String,
    val talkContent: String,
    val talkTTS: String? = null
)
