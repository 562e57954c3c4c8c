// Stand-in for the Tencent TRTC SDK (its native engine cannot run here): the constants and value
// classes the meeting wrapper and MeetingActivity use.
package com.tencent.trtc;

public class TRTCCloudDef {

    /** Scene for video calls/meetings (enterRoom). */
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;

    /** Audio qualities for startLocalAudio. */
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;
    public static final int TRTC_AUDIO_QUALITY_DEFAULT = 2;
    public static final int TRTC_AUDIO_QUALITY_MUSIC = 3;

    /** Audio routes for setAudioRoute. */
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;

    /** Stream type of a user's camera picture. */
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;

    /** Room entry parameters. */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;

        public TRTCParams() {
        }

        public TRTCParams(int sdkAppId, String userId, String userSig, int roomId) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
            this.userSig = userSig;
            this.roomId = roomId;
        }
    }

    /** Format in which an audio-frame callback delivers PCM (16-bit little endian). */
    public static class TRTCAudioFrameCallbackFormat {
        public int sampleRate;
        public int channel;
        public int samplesPerCall;
    }

    /** One block of 16-bit little-endian PCM. */
    public static class TRTCAudioFrame {
        public byte[] data;
        public int sampleRate;
        public int channel;
        public long timestamp;
    }

    /** Network quality of one user (not produced by the stand-in). */
    public static class TRTCQuality {
        public String userId;
        public int quality;
    }

    /** Speaking volume (0..100) of one user. */
    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }
}
