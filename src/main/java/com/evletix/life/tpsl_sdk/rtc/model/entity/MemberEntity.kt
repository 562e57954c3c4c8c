/*
 * Describes one meeting participant with mute flags and a video view; identity is the userId
 * alone, so equality ignores the name, the flags and the view.
 */
package com.evletix.life.tpsl_sdk.rtc.model.entity

import com.evletix.life.tpsl_sdk.rtc.ui.MeetingVideoView

/**
 * 会议成员实体类
 */
data class MemberEntity(

    // 用户信息
    var userId: String, // 用户id
    var userName: String, // 用户名称
    var isMuteVideo: Boolean, // 是否禁止视频
    var isMuteAudio: Boolean, // 是否禁用麦克风

    // 视频画面
    var meetingVideoView: MeetingVideoView // 视频画面实体
) {
    // 成员只按 userId 比较
    override fun equals(other: Any?): Boolean {
        if (other !is MemberEntity) return false

        if (userId != other.userId) return false

        return true
    }

    /**
     * Kept consistent with equals by hashing only userId.
     */
    override fun hashCode(): Int {
        return userId.hashCode()
    }
}
