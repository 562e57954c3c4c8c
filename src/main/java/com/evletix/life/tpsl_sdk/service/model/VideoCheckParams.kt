package com.evletix.life.tpsl_sdk.service.model

/**
 * 视频检查参数
 * @param on 是否开启视频检查
 */
data class VideoCheckParams(
    val on: Boolean
)
