package com.evletix.life.tpsl_sdk.video

/**
 * 录制视频检查结果，status 作为错误码展示给用户（SUCC 为通过）。
 */
enum class VideoCheckResult(val status: Int) {
    /** 检查通过 */
    SUCC(0),
    /** 视频文件不存在或为空 */
    FILE_NOT_FOUND(1),
    /** 视频文件无法解析 */
    FILE_INVALID(2),
    /** 没有视频轨 */
    NO_VIDEO_TRACK(3),
    /** 没有音频轨 */
    NO_AUDIO_TRACK(4),
    /** 视频时长短于录制环节的结束时间 */
    DURATION_TOO_SHORT(5),
    /** 无法从视频中取出环节画面 */
    FRAME_DECODE_FAIL(6),
    /** 环节画面中人脸数不足 */
    FACE_NOT_ENOUGH(7)
}
