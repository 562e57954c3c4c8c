package com.evletix.life.tpsl_sdk.rtc.message

import java.util.ArrayList

/**
 * 话术弹窗
 */
data class SpeechMessageBody(
    val pointID: String,
    val pointName: String,
    val type: String,
    val hasQrCode: Boolean?,// true 需关联扫码
    val currentProgress: String,
    val isRead: String,// 是否已读
    val signers: ArrayList<String>? = null // 电子签名参与人
)
