package com.evletix.life.tpsl_sdk.rtc.message

/**
 * 智能语音识别
 */
data class SpeechRecogMessageBody(
    val pointId: String,
    // 顾问提示
    val screenTips: String? = null,
    // 当前节点是否完成
    val success: Boolean? = null,
    //语音识别内容
    val voiceText: String? = null
)
