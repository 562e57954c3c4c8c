package com.evletix.life.tpsl_sdk.rtc.message

/**
 * 关联电子签名
 */
data class SignMessageBody(
    val pointID: String,
    val docsignId: String,
    val qrcodeId: String
)
