// Stand-in for the iFlytek MSC SDK (online cloud text-to-speech, not served by any registry): only the
// members this app calls. No audio is produced: speaking is simulated in time (about 4 characters per
// second at speed 50, faster or slower with the SPEED parameter) and reported through the listener on
// the main thread: onSpeakBegin, onBufferProgress/onSpeakProgress, then onCompleted(null).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private static final int PROGRESS_STEPS = 10;
    private static final double CHARS_PER_SECOND_AT_50 = 4.0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final Object token = new Object();
    private boolean speaking = false;
    private boolean destroyed = false;

    private SpeechSynthesizer() {
    }

    /**
     * Creates a synthesizer; the listener learns asynchronously (main thread) whether it is usable:
     * 0, or SpeechError.ERROR_NO_UTILITY when SpeechUtility.createUtility was not given an appid.
     */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        final SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        final int code = SpeechUtility.getUtility() == null ? SpeechError.ERROR_NO_UTILITY : 0;
        if (listener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(code);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    /** Speaks text (simulated); a call while speaking replaces the current text. Returns 0 or an error code. */
    public int startSpeaking(final String text, final SynthesizerListener listener) {
        stopSpeaking();
        if (destroyed) {
            postError(listener, new SpeechError(SpeechError.ERROR_DESTROYED, "synthesizer destroyed"));
            return SpeechError.ERROR_DESTROYED;
        }
        if (text == null || text.isEmpty()) {
            postError(listener, new SpeechError(SpeechError.ERROR_EMPTY_TEXT, "empty text"));
            return SpeechError.ERROR_EMPTY_TEXT;
        }
        speaking = true;
        final int length = text.length();
        final long total = durationMs(length);
        post(0, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBufferProgress(100, 0, length, null);
                    listener.onSpeakBegin();
                }
            }
        });
        for (int i = 1; i <= PROGRESS_STEPS; i++) {
            final int percent = i * 100 / PROGRESS_STEPS;
            final int endPos = length * i / PROGRESS_STEPS;
            final boolean last = i == PROGRESS_STEPS;
            post(total * i / PROGRESS_STEPS, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSpeakProgress(percent, 0, endPos);
                    }
                    if (last) {
                        speaking = false;
                        if (listener != null) {
                            listener.onCompleted(null);
                        }
                    }
                }
            });
        }
        return 0;
    }

    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(token);
        speaking = false;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public boolean destroy() {
        stopSpeaking();
        destroyed = true;
        return true;
    }

    long durationMs(int length) {
        int speed = 50;
        try {
            String value = params.get(SpeechConstant.SPEED);
            if (value != null) {
                speed = Integer.parseInt(value.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        if (speed < 1) {
            speed = 1;
        } else if (speed > 100) {
            speed = 100;
        }
        // speed 50 -> 4 characters/s, 100 -> 6, 1 -> about 2
        double rate = CHARS_PER_SECOND_AT_50 * (0.5 + speed / 100.0);
        return Math.max(1L, Math.round(length / rate * 1000));
    }

    private void post(long delay, Runnable runnable) {
        handler.postAtTime(runnable, token, android.os.SystemClock.uptimeMillis() + delay);
    }

    private void postError(final SynthesizerListener listener, final SpeechError error) {
        if (listener == null) {
            return;
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(error);
            }
        });
    }
}
