package com.evletix.life.tpsl_sdk.utils

object MessageType {
    const val TALK = "talk" // 聊天消息
    const val CONTROL = "control" // 控制消息
    const val PROGRESS = "progress" // 进度条消息
    const val DOC = "doc" // 文档信息
    const val SIGN = "sign" // 签名信息
    /**
     * The value is "sr", not the constant's name. Incoming messages match on the value.
     */
    const val SPEECH = "sr" // 录音口播
}
