/*
 * Receives events from the recording threads.
 */
package com.evletix.life.tpsl_sdk.record.thread;

public interface LogRunnableCallback {

    void onVideoFileSize(Long fileSize);

    void onExit();

    /**
     * AudioRunnable sends errors with haveException true and plain log lines with false.
     */
    void onException(String logInfo, boolean haveException);

}
