/*
 * Pairs an on/off switch for forced card reading with its read duration.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ForceReadConfig(
    val on: Boolean,// 是否使用强制读取功能
    val duration: Int// 卡片读取时间
)
