// Stand-in for the iFlytek MSC SDK (online speech service, not served by any registry): only the members this app calls.
package com.iflytek.cloud;

import android.os.Bundle;

/** Progress of one startSpeaking call; every callback arrives on the main thread. */
public interface SynthesizerListener {
    void onSpeakBegin();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakPaused();

    void onSpeakResumed();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    /** error == null: the whole text was spoken. */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
