/*
 * Receives the events TRTCMeeting relays through its delegate field. Because no method has a
 * default body, an implementer must supply every one of them.
 */
package com.evletix.life.tpsl_sdk.rtc.model.meeting;

import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDef.UserInfo;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * 会议事件回调。Room, volume and music events arrive on the main thread; the audio-frame
 * callbacks arrive on the audio thread.
 */
public interface TRTCMeetingDelegate {

    /**
     * Gets TRTC's raw error code and message, and TRTC's extra Bundle is dropped.
     */
    void onError(int code, String message);

    /**
     * The room id as text, sent only when an exit follows a confirmed enter.
     */
    void onRoomDestroy(String roomId);

    void onUserVideoAvailable(String userId, boolean available);

    void onUserAudioAvailable(String userId, boolean available);

    /**
     * The local user is reported under the login id.
     */
    void onUserVolumeUpdate(String userId, int volume);

    void onUserEnterRoom(String userId);

    void onUserLeaveRoom(String userId);

    void onScreenCaptureStarted();

    void onScreenCapturePaused();

    void onScreenCaptureResumed();

    void onScreenCaptureStopped(int reason);

    void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, List<TRTCCloudDef.TRTCQuality> remoteQuality);

    void onRecvRoomCustomMsg(String cmd, String message, UserInfo userInfo);

    void onRecvRoomTextMsg(String message, UserInfo userInfo);

    void onMusicPlayStart(int id, int errCode);

    /**
     * progress and target carry the music's current position and duration in milliseconds, as TRTC
     * reports them.
     */
    void onMusicPlayProgress(int id, long progress, long target);

    void onMusicPlayComplete(int id, int errCode);

    void onLocalProcessedAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame);

    /**
     * Audio frames start only once enter has attached the audio-frame listener, and their format
     * follows setAudioFrameCallbackFormat.
     */
    void onCapturedRawAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame);

    void onMixedPlayAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame);

    void onMixedAllAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame);

    void onRemoteUserAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame, String userId);
}
