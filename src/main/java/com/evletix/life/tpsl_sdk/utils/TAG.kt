/*
 * Holds string constants: three single-letter status codes, each with a note beside it, followed
 * by lowercase snake_case tags named after feature areas such as downloads, websocket, recording,
 * face verification and upload. All are compile-time constants, so their values are inlined
 * wherever they are used.
 */
package com.evletix.life.tpsl_sdk.utils

object TAG {
    const val PENDING = "W";// 待处理
    const val UPLOAD = "K"; // 上传中
    const val RECTIFICATION = "L" // 问题件
    const val TTS_LISTENER = "tts_listener"
    const val DOWNLOAD = "download_docs"
    const val WEB_SOCKET = "websocket"
    const val RECORDING = "video_recording"
    const val AI_CHECK = "ai_check"
    const val RECORDING_STATE = "media_muxer_state"
    const val MEETING_ACTIVITY = "meeting_activity"
    const val FORCE_READ = "force_read"
    const val FACE_VERIFY = "face_verify"
    const val UPLOAD_SERVICE = "upload_service"
    const val RECORD_ACTIVITY = "record_activity"
    const val POLICY_DETAIL = "policy_detail"
    const val ELECTRONIC_VIEW = "electronic_view"
    const val SMS_VERIFY = "sms_verify"
    const val PLAY_MUSIC = "music_play"
    const val SCROLL_SURFACEVIEW = "scroll_surfaceview"
}
