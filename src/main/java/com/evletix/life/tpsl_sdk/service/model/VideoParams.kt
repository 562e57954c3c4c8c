/*
 * Bundles a VideoInfo and a WatermarkConfig into one immutable value.
 */
package com.evletix.life.tpsl_sdk.service.model

data class VideoParams(
    val video: VideoInfo,
    val watermark: WatermarkConfig
)
