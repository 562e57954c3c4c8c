/*
 * Wraps the shared TRTCCloud in a process-wide singleton that tracks login credentials and room
 * state for one video-call room at a time. login only stores credentials. createMeeting and
 * enterMeeting call enterRoom and park the caller's ActionCallback until the cloud listener's
 * onEnterRoom answers it, and destroyMeeting waits the same way for onExitRoom. Apart from
 * release, inRoom changes only in those listener events, so it reflects what TRTC reported rather
 * than what was requested. Cloud, music and audio-frame events go to the single delegate, and
 * every ActionCallback answer is delivered on the main thread.
 */
package com.evletix.life.tpsl_sdk.rtc.model.meeting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;

/**
 * 视频会议组件：login, create/enter/leave a meeting room, local camera and microphone, remote
 * pictures and background music, over TRTCCloud. Results come back through ActionCallback
 * (code 0 = success), events through the TRTCMeetingDelegate.
 */
public class TRTCMeeting {

    /**
     * Created lazily by sharedInstance and cleared by destroySharedInstance, both synchronized on
     * the class.
     */
    private static TRTCMeeting instance;

    /**
     * Bound to the main looper at construction, so callback() can post to the main thread from any
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TRTCCloud trtcCloud;

    /**
     * Stored by login and reused unchanged by every later enter.
     */
    private int sdkAppId;
    private String userId;
    private String userSig;
    private boolean isLogin;

    /**
     * Stays -1 until the first enter. It is set before the room is confirmed and is the id that
     * onExitRoom reports as destroyed.
     */
    private int roomId = -1;
    private boolean inRoom;
    private int audioQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
    /**
     * Volatile because the audio-frame listener reads it off the main thread while setDelegate or
     * release may change it.
     */
    private volatile TRTCMeetingDelegate delegate;
    /**
     * At most one pending enter and one pending exit answer, each taken and cleared by its
     * matching listener event.
     */
    private TRTCMeetingCallback.ActionCallback enterCallback;
    private TRTCMeetingCallback.ActionCallback exitCallback;

    public static synchronized TRTCMeeting sharedInstance(Context context) {
        if (instance == null) {
            // The application context is preferred so the singleton does not hold an Activity.
            // Once the instance exists, the Context of later calls is ignored.
            instance = new TRTCMeeting(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        if (instance != null) {
            // Also forgets the login, so the object that the next sharedInstance builds needs
            // login again.
            instance.release();
            instance = null;
        }
    }

    private TRTCMeeting(Context context) {
        trtcCloud = TRTCCloud.sharedInstance(context);
        // Java runs field initializers before the constructor body, so cloudListener is already
        // set here even though it is declared further down.
        trtcCloud.setListener(cloudListener);
    }

    private void release() {
        // Only a confirmed room is exited. An enter still waiting for onEnterRoom is not exited.
        if (inRoom) trtcCloud.exitRoom();
        trtcCloud.setAudioFrameListener(null);
        trtcCloud.setListener(null);
        // Listeners are detached before the shared cloud is destroyed, so later cloud events are
        // not forwarded to this released object.
        TRTCCloud.destroySharedInstance();
        delegate = null;
        inRoom = false;
        isLogin = false;
    }

    /**
     * 登录：keeps the credentials the room is entered with.
     */
    public void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        // A sdkAppId of 0, or an empty or null userId or userSig, fails with -1. Nothing is
        // checked remotely, so a wrong userSig only shows up when entering a room.
        if (sdkAppId == 0 || TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig)) {
            callback(callback, -1, "login fail, sdkAppId/userId/userSig is empty");
            return;
        }
        this.sdkAppId = sdkAppId;
        this.userId = userId;
        this.userSig = userSig;
        // A later login overwrites these values without leaving the room. The new values apply
        // from the next enter.
        this.isLogin = true;
        callback(callback, 0, "login success");
    }

    public void setDelegate(TRTCMeetingDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * 创建会议：enters roomId as its creator.
     */
    public void createMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // Same path as enterMeeting. Nothing here marks the caller as the creator.
        enter(roomId, callback);
    }

    /**
     * 进入会议
     */
    public void enterMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        enter(roomId, callback);
    }

    private void enter(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        if (!isLogin) {
            callback(callback, -1, "not login");
            return;
        }
        // Entering the already confirmed room answers 0 without a new enterRoom. A different
        // roomId while in a room calls enterRoom again with the new id.
        if (inRoom && this.roomId == roomId) {
            callback(callback, 0, "already in room");
            return;
        }
        this.roomId = roomId;
        // A second enter before onEnterRoom replaces this callback, so only the latest caller gets
        // the result.
        this.enterCallback = callback;
        // Attached before enterRoom so the delegate receives audio frames from the start of the
        // session.
        trtcCloud.setAudioFrameListener(audioFrameListener);
        trtcCloud.enterRoom(new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, roomId),
                TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    /**
     * 销毁会议：the creator leaves the room.
     */
    public void destroyMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // roomId is ignored, and whatever room this object is in is left.
        leave(callback);
    }

    private void leave(TRTCMeetingCallback.ActionCallback callback) {
        // inRoom is set only by onEnterRoom, so a leave while an enter is still pending answers 0
        // and calls no exitRoom.
        if (!inRoom) {
            callback(callback, 0, "not in room");
            return;
        }
        // Answered by onExitRoom. A second leave before that event replaces this callback.
        exitCallback = callback;
        trtcCloud.exitRoom();
    }

    /**
     * Sets the format of the captured, processed and played-back audio-frame callbacks; 0 = ok.
     */
    public int setAudioFrameCallbackFormat(TRTCCloudDef.TRTCAudioFrameCallbackFormat format) {
        // Sets the captured, locally processed and mixed-play formats in that order and stops at
        // the first non-zero code. For example, if the second call fails, the captured format
        // stays changed and the mixed-play format is not set.
        int ret = trtcCloud.setCapturedRawAudioFrameCallbackFormat(format);
        if (ret != 0) return ret;
        ret = trtcCloud.setLocalProcessedAudioFrameCallbackFormat(format);
        if (ret != 0) return ret;
        return trtcCloud.setMixedPlayAudioFrameCallbackFormat(format);
    }

    public void setAudioQuality(int quality) {
        // Only startMicrophone reads this value, so a change takes effect the next time the
        // microphone starts.
        audioQuality = quality;
    }

    public void startMicrophone() {
        trtcCloud.startLocalAudio(audioQuality);
    }

    public void stopMicrophone() {
        trtcCloud.stopLocalAudio();
    }

    public void startCameraPreview(boolean isFront, TXCloudVideoView view) {
        trtcCloud.startLocalPreview(isFront, view);
    }

    public void stopCameraPreview() {
        trtcCloud.stopLocalPreview();
    }

    public void startRemoteView(String userId, TXCloudVideoView view, TRTCMeetingCallback.ActionCallback callback) {
        // Only a null view fails. userId is not checked.
        if (view == null) {
            callback(callback, -1, "view is null");
            return;
        }
        trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
        // Reported as success as soon as startRemoteView returns, because that call gives no
        // result to check.
        callback(callback, 0, "start remote view success");
    }

    public void setSpeaker(boolean useSpeaker) {
        trtcCloud.setAudioRoute(useSpeaker ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER
                : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    public void enableAudioEvaluation(boolean enable) {
        // The volume reports then arrive through onUserVoiceVolume below. Passing 0 is the
        // disabled case.
        trtcCloud.enableAudioVolumeEvaluation(enable ? 300 : 0);
    }

    /**
     * 播放背景音乐；start, progress and completion come back through the delegate.
     */
    public void startPlayMusic(TXAudioEffectManager.AudioMusicParam param) {
        TXAudioEffectManager manager = trtcCloud.getAudioEffectManager();
        // Registered under param.id before playback starts, so the start event already has a
        // listener. A second play with the same id replaces this observer.
        manager.setMusicObserver(param.id, new TXAudioEffectManager.TXMusicPlayObserver() {
            @Override
            public void onStart(int id, int errCode) {
                // delegate is read when each event fires, so a delegate set after playback began
                // still receives these events.
                if (delegate != null) delegate.onMusicPlayStart(id, errCode);
            }

            @Override
            public void onPlayProgress(int id, long curPtsMS, long durationMS) {
                if (delegate != null) delegate.onMusicPlayProgress(id, curPtsMS, durationMS);
            }

            @Override
            public void onComplete(int id, int errCode) {
                // The observer removes itself when the track ends, so none is left behind for that
                // id.
                trtcCloud.getAudioEffectManager().setMusicObserver(id, null);
                if (delegate != null) delegate.onMusicPlayComplete(id, errCode);
            }
        });
        manager.startPlayMusic(param);
    }

    public void stopPlayMusic(int id) {
        TXAudioEffectManager manager = trtcCloud.getAudioEffectManager();
        // Removing the observer before stopping means no completion for this id is forwarded
        // through it.
        manager.setMusicObserver(id, null);
        manager.stopPlayMusic(id);
    }

    /**
     * Null callbacks are skipped. On the main thread the callback runs before this method returns,
     * so a login called on the main thread has already been answered when it returns. From any
     * other thread the callback is posted and runs later.
     */
    private void callback(final TRTCMeetingCallback.ActionCallback callback, final int code, final String msg) {
        if (callback == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onCallback(code, msg);
        } else {
            mainHandler.post(() -> callback.onCallback(code, msg));
        }
    }

    private final TRTCCloudListener cloudListener = new TRTCCloudListener() {
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            if (delegate != null) delegate.onError(errCode, errMsg);
        }

        @Override
        public void onEnterRoom(long result) {
            // Taking and clearing the callback first keeps a repeated event from answering one
            // caller twice.
            TRTCMeetingCallback.ActionCallback cb = enterCallback;
            enterCallback = null;
            // TRTC reports a positive result on success and an error code otherwise. For example,
            // -1 reaches the caller as code -1 with "enter room fail".
            if (result > 0) {
                inRoom = true;
                callback(cb, 0, "enter room success");
            } else {
                inRoom = false;
                callback(cb, (int) result, "enter room fail");
            }
        }

        @Override
        public void onExitRoom(int reason) {
            boolean wasInRoom = inRoom;
            // Cleared before the answer, so code run from the callback already sees the room as
            // left.
            inRoom = false;
            TRTCMeetingCallback.ActionCallback cb = exitCallback;
            exitCallback = null;
            // The exit always answers 0, and the reason is not passed on.
            callback(cb, 0, "exit room success");
            // Only an exit from a confirmed room is announced, with the int id as text, so 1234
            // gives "1234".
            if (wasInRoom && delegate != null) delegate.onRoomDestroy(String.valueOf(roomId));
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            if (delegate != null) delegate.onUserEnterRoom(userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            if (delegate != null) delegate.onUserLeaveRoom(userId);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            if (delegate != null) delegate.onUserVideoAvailable(userId, available);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            if (delegate != null) delegate.onUserAudioAvailable(userId, available);
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            if (delegate == null || userVolumes == null) return;
            // The fallback below uses the id stored by login(), since this method has no userId
            // parameter to shadow it.
            for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
                // An empty userId stands for the local user.
                String id = TextUtils.isEmpty(info.userId) ? userId : info.userId;
                delegate.onUserVolumeUpdate(id, info.volume);
            }
        }
    };

    /**
     * Attached only by enter and detached by release. Each method copies the volatile delegate
     * into a local first, so a release between the null check and the call cannot turn it into a
     * NullPointerException.
     */
    private final TRTCCloudListener.TRTCAudioFrameListener audioFrameListener =
            new TRTCCloudListener.TRTCAudioFrameListener() {
                @Override
                public void onCapturedRawAudioFrame(TRTCCloudDef.TRTCAudioFrame frame) {
                    TRTCMeetingDelegate d = delegate;
                    if (d != null) d.onCapturedRawAudioFrame(frame);
                }

                @Override
                public void onLocalProcessedAudioFrame(TRTCCloudDef.TRTCAudioFrame frame) {
                    TRTCMeetingDelegate d = delegate;
                    if (d != null) d.onLocalProcessedAudioFrame(frame);
                }

                @Override
                public void onRemoteUserAudioFrame(TRTCCloudDef.TRTCAudioFrame frame, String userId) {
                    TRTCMeetingDelegate d = delegate;
                    if (d != null) d.onRemoteUserAudioFrame(frame, userId);
                }

                @Override
                public void onMixedPlayAudioFrame(TRTCCloudDef.TRTCAudioFrame frame) {
                    TRTCMeetingDelegate d = delegate;
                    if (d != null) d.onMixedPlayAudioFrame(frame);
                }

                @Override
                public void onMixedAllAudioFrame(TRTCCloudDef.TRTCAudioFrame frame) {
                    TRTCMeetingDelegate d = delegate;
                    if (d != null) d.onMixedAllAudioFrame(frame);
                }
            };
}
