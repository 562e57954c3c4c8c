/*
 * Shared constants that fix an audio frame's duration, channel count and sample rate.
 */
package com.evletix.life.tpsl_sdk.utils

object AudioFrameConfig {
    // 音频帧时长
    const val SAMPLE_TIME = 20
    // 通道数
    const val CHANNEL_COUNT = 1
    // 采样率
    const val SAMPLE_RATE = 16000
}
