package com.evletix.life.tpsl_sdk.record.model

/**
 * 视频录制参数模型
 */
data class VideoModel(
    val width:Int,
    val height:Int,
    val bitRatio:Int,
    val frameRatio:Int
)
