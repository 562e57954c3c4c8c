/*
 * Watches a file's size every 10 s on its own HandlerThread and sends MESSAGE.VIDEO_EXCEPTION to
 * the main handler once two polls in a row see the same size. startDaemon must run before exit;
 * exit cancels pending polls, drops any unhandled notice and quits the thread.
 */
package com.evletix.life.tpsl_sdk.record.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.evletix.life.tpsl_sdk.utils.MESSAGE;

import java.io.File;

public class DaemonRunnable {

    private Handler handler;
    private Handler mainHandler;
    private HandlerThread handlerThread;
    private static final int INTERVAL = 10000;
    private static final String TAG = "daemonThread";
    private String filePath;
    /**
     * Starts at -1, so the first poll can never match.
     */
    private long latestFileSize = -1;

    public DaemonRunnable(Handler mainHandler, String filePath) {
        this.mainHandler = mainHandler;
        this.filePath = filePath;
    }

    public void startDaemon() {
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        // Returning without reposting ends polling while the file is missing.
                        return;
                    }

                    long fileSize = file.length();

                    // file stopped growing: notify the main handler
                    if (fileSize == latestFileSize && mainHandler != null) {
                        Log.d(TAG, "fileSize = " + fileSize);
                        // No new poll is posted after the notice, so at most one is sent per
                        // start.
                        mainHandler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                    } else {
                        latestFileSize = fileSize;
                        Log.d(TAG, "fileSize = " + fileSize);
                        handler.postDelayed(this, INTERVAL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, INTERVAL);
    }

    public void exit() {
        if (handler != null) {
            // A null token removes every pending poll on this handler.
            handler.removeCallbacksAndMessages(null);
        }

        if (mainHandler != null) {
            mainHandler.removeMessages(MESSAGE.VIDEO_EXCEPTION);
        }

        if (handlerThread != null) {
            handlerThread.quit();
        }
    }
}
