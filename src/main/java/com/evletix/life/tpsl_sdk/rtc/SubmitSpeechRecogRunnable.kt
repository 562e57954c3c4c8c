package com.evletix.life.tpsl_sdk.rtc

/**
 * One-shot: posted again for each new recognition result, so the same text is not resubmitted.
 */
internal class SubmitSpeechRecogRunnable(
    private val activity: MeetingActivity
) :
    Runnable {
    override fun run() {
        activity.submitSpeechRecogMessage()
    }
}
