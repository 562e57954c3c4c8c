/*
 * Asks the weakly held MediaMuxerRunnable to checkMediaMuxer when run.
 */
package com.evletix.life.tpsl_sdk.record.thread;

import java.lang.ref.WeakReference;

public class MediaMuxerCheckRunnalble implements Runnable {

    private WeakReference<MediaMuxerRunnable> mediaMuxerThread;

    private boolean exit = false;

    public MediaMuxerCheckRunnalble(WeakReference<MediaMuxerRunnable> mediaMuxerRunnable) {
        this.mediaMuxerThread = mediaMuxerRunnable;
    }

    @Override
    public void run() {
        // Once exit() is called, the task does nothing.
        if (exit) {
            return;
        }

        // If the muxer has been collected, get returns null and the check is skipped.
        MediaMuxerRunnable runnable = mediaMuxerThread.get();

        if (runnable != null) {
            runnable.checkMediaMuxer();
        }

    }

    public void exit() {
        exit = true;
    }
}
