/*
 * Room-message callbacks in TRTCMeetingDelegate receive UserInfo, which carries only a user id.
 */
package com.evletix.life.tpsl_sdk.rtc.model.meeting;

/**
 * 会议相关的数据定义
 */
public class TRTCMeetingDef {

    /**
     * 房间内用户信息
     */
    public static class UserInfo {
        public String userId;
    }
}
