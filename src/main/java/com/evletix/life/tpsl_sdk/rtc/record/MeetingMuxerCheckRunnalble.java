/*
 * Scheduled periodic task that asks the muxer runnable to check its health while that runnable is
 * still reachable; after exit() or collection of the muxer, each run does nothing.
 */
package com.evletix.life.tpsl_sdk.rtc.record;

import java.lang.ref.WeakReference;

public class MeetingMuxerCheckRunnalble implements Runnable {

    private WeakReference<MeetingMuxerRunnable> mediaMuxerThread;

    private boolean exit = false;

    public MeetingMuxerCheckRunnalble(WeakReference<MeetingMuxerRunnable> mediaMuxerThread) {
        this.mediaMuxerThread = mediaMuxerThread;
    }

    @Override
    public void run() {
        if (exit) {
            return;
        }
        MeetingMuxerRunnable muxerRunnable = mediaMuxerThread.get();
        if (muxerRunnable != null) {
            muxerRunnable.checkMediaMuxer();
        }
    }

    public void exit() {
        this.exit = true;
    }

}
