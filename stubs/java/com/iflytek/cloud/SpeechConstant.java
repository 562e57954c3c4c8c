// Stand-in for the iFlytek MSC SDK (online speech service, not served by any registry): only the members this app calls.
package com.iflytek.cloud;

/** Parameter names for SpeechSynthesizer.setParameter. */
public final class SpeechConstant {
    private SpeechConstant() {
    }

    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    public static final String VOICE_NAME = "voice_name";
    /** 0..100, 50 = normal speed. */
    public static final String SPEED = "speed";
    public static final String PITCH = "pitch";
    public static final String VOLUME = "volume";
    public static final String STREAM_TYPE = "stream_type";
}
