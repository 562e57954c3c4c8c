/*
 * Groups a video's resolution width and height, frame number and bitrate as integer fields.
 */
package com.evletix.life.tpsl_sdk.service.model

data class VideoInfo(
    val vResolutionWidth: Int,
    val vResolutionHeight: Int,
    val vFrameNum: Int,
    val vBitrate: Int
)
