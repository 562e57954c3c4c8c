// Stand-in for the iFlytek MSC SDK (online speech service, not served by any registry): only the members this app calls.
package com.iflytek.cloud;

/** A failed synthesis: numeric code plus description. */
public class SpeechError extends Exception {

    /** startSpeaking got no text. */
    public static final int ERROR_EMPTY_TEXT = 20001;
    /** createSynthesizer was called before SpeechUtility.createUtility(context, "appid=..."). */
    public static final int ERROR_NO_UTILITY = 20002;
    /** The synthesizer was destroyed. */
    public static final int ERROR_DESTROYED = 20003;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
