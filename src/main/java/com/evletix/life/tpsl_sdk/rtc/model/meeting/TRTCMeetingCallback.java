package com.evletix.life.tpsl_sdk.rtc.model.meeting;

/**
 * 会议操作结果回调
 */
public class TRTCMeetingCallback {

    /**
     * code 0 means success; any other code is an error described by msg.
     */
    public interface ActionCallback {
        void onCallback(int code, String msg);
    }
}
