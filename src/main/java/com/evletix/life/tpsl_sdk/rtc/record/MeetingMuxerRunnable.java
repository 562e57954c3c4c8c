/*
 * Writes one MP4 file by combining encoded screen video and AAC audio from producer runnables,
 * which the constructor creates and submits to a thread pool. Each producer reports its output
 * format through setMediaFormat, which adds a track. Once both tracks exist, requestStart starts
 * the MediaMuxer and wakes run(). run() then takes MuxerData from a FIFO queue, writes it to the
 * matching track and records the write time, which a check scheduled every 30 s compares against a
 * 60 s limit. stopMuxer stops the producers and the check, then queues EXIT_FLAG; run() then stops
 * and releases the muxer and reports the file size and exit through the callback.
 */
package com.evletix.life.tpsl_sdk.rtc.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.RequiresApi;

import com.evletix.life.tpsl_sdk.record.model.VideoModel;
import com.evletix.life.tpsl_sdk.record.thread.LogRunnableCallback;
import com.evletix.life.tpsl_sdk.utils.DateUtils;
import com.evletix.life.tpsl_sdk.utils.MESSAGE;
import com.evletix.life.tpsl_sdk.utils.StringUtils;
import com.evletix.life.tpsl_sdk.utils.ThreadPoolManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

 class MeetingMuxerRunnable implements Runnable {

    @IntDef({ TRACK_VIDEO,
            TRACK_AUDIO,
            TRACK_EXIT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackIndex {
    }

    public static final int TRACK_VIDEO = 0;
    public static final int TRACK_AUDIO = 1;
    /**
     * Marks only the stop sentinel; run sends every other non-video index to the audio track.
     */
    public static final int TRACK_EXIT = -1;

    /**
     * run ends when it reaches this entry, after writing everything queued before it; anything
     * producers queue later is never written.
     */
    private static final MuxerData EXIT_FLAG = new MuxerData(TRACK_EXIT,
            null,
            null);
    private static final String ERROR = "writeSampleData returned an error";

    private MediaMuxer mediaMuxer;

    private MediaFormat videoMediaFormat;
    private MediaFormat audioMediaFormat;

    /**
     * Indices returned by addTrack; they stay -1 until setMediaFormat receives each track's
     * format.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    /**
     * True from requestStart's start until stopMediaMuxer. While set, run keeps looping even after
     * isExit.
     */
    private volatile boolean isMediaMuxerStart = false;

    private volatile boolean isVideoAdded;
    private volatile boolean isAudioAdded;

    private BlockingQueue<MuxerData> muxerDatas;

    /**
     * Guards the muxer start and lets run wait for it.
     */
    private final Object lock = new Object();

    private MeetingAudioRunnable audioRunnable;
    private MeetingScreenshotRunnable screenshotRunnable;

    private String fileName;

    private VideoModel model;

    private int density;

    private MediaProjection projection;

    private volatile boolean isExit = false;

    private ScheduledFuture<?> scheduledFuture;
    private MeetingMuxerCheckRunnalble muxerCheckRunnalble;
    /**
     * Set by startMuxer; checkMediaMuxer measures the not-started timeout from it.
     */
    private long mediaMuxerRunnableStartTime = 0;
    /**
     * Updated after each successful write; checkMediaMuxer treats a 60 s gap as a stall.
     */
    private long lastSaveVideoTime = 0;
    private long lastSaveAudioTime = 0;

    private LogRunnableCallback callback;

    private Handler handler;

    public MeetingMuxerRunnable(Handler handler, VideoModel model, String fileName, int density,
            MediaProjection projection, LogRunnableCallback callback) {
        this.model = model;
        this.fileName = fileName;
        this.density = density;
        this.projection = projection;
        this.handler = handler;
        this.callback = callback;
        initMuxer();
    }

    /**
     * Records the start time before scheduling, so the 60 s start limit counts from here; checks
     * begin 30 s later and repeat every 30 s.
     */
    public void startMuxer() {
        ThreadPoolManager.getFixedThreadPool().submit(this);
        onAddLog("mediaMuxerThread start");
        mediaMuxerRunnableStartTime = System.currentTimeMillis();
        startMediaMuxerCheck();
    }

    /**
     * Producers are stopped first and the check is cancelled. EXIT_FLAG is then queued and the
     * lock notified, so a run still waiting for the start also ends.
     */
    public void stopMuxer() {
        if (screenshotRunnable != null) {
            screenshotRunnable.exit();
            screenshotRunnable = null;
        }
        if (audioRunnable != null) {
            audioRunnable.exit();
            audioRunnable = null;
        }

        stopMediaMuxerCheck();

        addMuxerData(EXIT_FLAG);
        isExit = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        Log.d("video_recording", "mediaMuxer thread exit");
        onAddLog("mediaMuxerThread exit");
    }

    public void addMixedAudioData(byte[] audio) {
        // Read into a local, so stopMuxer clearing the field between the check and the call does
        // no harm; audio passed in after stopMuxer is dropped.
        MeetingAudioRunnable runnable = audioRunnable;
        if (runnable != null) {
            runnable.addMixedAudioData(audio);
        }
    }

    //region 日志打印
    private void onException(int type, Exception e) {
        // Formats the time, then "type = N" and the stack trace on a new line.
        StringUtils utils = StringUtils.INSTANCE;
        String stackTrace = utils.stacktrace2String(e);
         onException(DateUtils.INSTANCE.timestamp2Date(
                 System.currentTimeMillis())
         +"_"+"type = "+type+"\n"
         + "stackTrace = "
        + stackTrace);
    }

    /**
     * Empty or null messages are dropped.
     */
    private void onException(String message) {
        if(TextUtils.isEmpty(message)){
            return;
        }
        if (callback != null) {
            callback.onException(message, true);
        }
    }

    private void onAddLog(String log) {
        if (callback != null) {
            callback.onException(DateUtils.INSTANCE.timestamp2Date(
                    System.currentTimeMillis()) + "_" + log, false);
        }
    }
    //endregion

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initMuxer() {
        try {
            // If creation fails, the exception is reported and mediaMuxer stays null.
            // setMediaFormat, checkMediaMuxer and stopMediaMuxer then do nothing, and run never
            // starts writing.
            mediaMuxer = new MediaMuxer(fileName,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Log.d("video_recording", "mediaMuxer created");
        } catch (Exception e) {
            onException(7,e);
            Log.d("video_recording", "mediamuxer init exception");
        }

        muxerDatas = new LinkedBlockingQueue<>();

        // Without a projection, no video producer is created here.
        if (projection != null) {
            screenshotRunnable = new MeetingScreenshotRunnable(handler,model, new WeakReference<>(this), density, projection, callback);
            ThreadPoolManager.getFixedThreadPool().submit(screenshotRunnable);
        }
        // Producers run from now on, before startMuxer; what they queue waits in muxerDatas until
        // run starts writing.
        audioRunnable = new MeetingAudioRunnable(handler, new WeakReference<>(this), callback);
        ThreadPoolManager.getFixedThreadPool().submit(audioRunnable);
        // Created here but scheduled only by startMuxer.
        muxerCheckRunnalble = new MeetingMuxerCheckRunnalble(new WeakReference<>(this));
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopMediaMuxer() {
        if (mediaMuxer != null) {
            // Stop and release sit in separate try blocks, so release runs even if stop throws.
            try {
                mediaMuxer.stop();
                Log.d("video_recording", "mediaMuxer stop");
            } catch (Exception e) {
                e.printStackTrace();
                onException(16,e);
                Log.d("video_recording", "mediaMuxer stop exception: " + e.getMessage());
            }

            try {
                mediaMuxer.release();
                Log.d("video_recording", "mediaMuxer release");
            } catch (Exception e) {
                e.printStackTrace();
                onException(17,e);
                Log.d("video_recording", "mediaMuxer release exception: " + e.getMessage());
            }
            isAudioAdded = false;
            isVideoAdded = false;
            isMediaMuxerStart = false;
            mediaMuxer = null;

            if (callback != null) {
                File file = new File(fileName);
                // The file size is reported only if the file exists; onExit is called either way.
                if (file.exists()) {
                    callback.onVideoFileSize(file.length());
                }
                callback.onExit();
            }

        }
    }

    private boolean isMuxerStart() {
        return isAudioAdded && isVideoAdded;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void requestStart() {
        synchronized (lock) {
            try {
                // Starts the muxer once, only after both tracks are added; notifyAll wakes run
                // from its one-second wait.
                if (isMuxerStart()) {
                    if (!isMediaMuxerStart) {
                        mediaMuxer.start();
                        Log.d("video_recording", "mediaMuxer start");
                        isMediaMuxerStart = true;
                        onAddLog("mediaMuxer start");
                        lock.notifyAll();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onException(9,e);
            }
        }
    }

    public void addMuxerData(MuxerData muxerData) {
        // The queue is unbounded, so offer accepts any non-null entry; a null entry makes offer
        // throw NullPointerException, which is caught and logged.
        if (muxerDatas == null) {
            return;
        }
        try {
            muxerDatas.offer(muxerData);
        } catch (Exception e) {
            Log.d("video_recording", "add muxer data exception");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void setMediaFormat(@TrackIndex int trackIndex, MediaFormat mediaFormat) {
        if (mediaMuxer == null || isMediaMuxerStart) {
            return;
        }
        if (trackIndex == TRACK_VIDEO) {
            if (videoMediaFormat == null) {
                videoMediaFormat = mediaFormat;
                videoTrackIndex = mediaMuxer.addTrack(videoMediaFormat);
                isVideoAdded = true;
                Log.d("video_recording", "mediaMuxer add video track");
                onAddLog("mediaMuxer add video track");
            }
        } else if (trackIndex == TRACK_AUDIO) {
            if (audioMediaFormat == null) {
                audioMediaFormat = mediaFormat;
                audioTrackIndex = mediaMuxer.addTrack(audioMediaFormat);
                isAudioAdded = true;
                Log.d("video_recording", "mediaMuxer add audio track");
                onAddLog("mediaMuxer add audio track");
            }
        }
        requestStart();
    }

    //region mediamuxer 运行状态检测
    public synchronized void checkMediaMuxer() {
        Log.d("video_recording", "checkMediaMuxer()");

        if(isExit){
            return;
        }
        if(mediaMuxer == null){
            return;
        }
        // With checks at 30 s, 60 s, 90 s and so on, a muxer that never starts is first reported
        // at the 60 s check and again at each later check.
        if (!isMediaMuxerStart) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - mediaMuxerRunnableStartTime >= 60 * 1000) {
                if(handler != null){
                    handler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                }
                Log.e("video_recording","合成器超过60秒没有启动");
                onException("合成器超过60秒没有启动");
            };
        } else {
            // Reports VIDEO_EXCEPTION if either track has gone 60 s without a write; the log lines
            // name each track that is late.
            long audioTime = System.currentTimeMillis() - lastSaveAudioTime;
            long videoTime = System.currentTimeMillis() - lastSaveVideoTime;
            if (audioTime >= 60 * 1000 || videoTime >= 60 * 1000) {
                if(handler != null){
                    handler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                }
                if (audioTime > 60 * 1000) {
                    Log.e("video_recording","音频超过60s没有数据写入合成器");
                    onException("音频超过60s没有数据写入合成器");
                }
                if (videoTime > 60 * 1000) {
                    Log.e("video_recording","视频超过60s没有数据写入合成器");
                    onException("视频超过60s没有数据写入合成器");
                }
            }
        }
    }

    private void startMediaMuxerCheck() {
        Log.d("video_recording", "startMediaMuxerCheck()");
        // Scheduling happens only once, even if startMuxer is called again.
        if (scheduledFuture != null) {
            return;
        }
        scheduledFuture = ThreadPoolManager.getScheduledThreadPool()
                .scheduleAtFixedRate(muxerCheckRunnalble, 30, 30, TimeUnit.SECONDS);
    }

    private void stopMediaMuxerCheck() {
        Log.d("video_recording", "stopMediaMuxerCheck()");
        if (muxerCheckRunnalble != null) {
            muxerCheckRunnalble.exit();
            muxerCheckRunnalble = null;
        }
        if (scheduledFuture != null) {
            // cancel(false) lets a running check finish; the exit flag set above makes any later
            // run return at once.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }
    //endregion

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void run() {
        // Keeps running after isExit while the muxer is started, so queued samples are written
        // until EXIT_FLAG.
        while (!isExit || isMediaMuxerStart) {
            if (!isMediaMuxerStart) {
                synchronized (lock) {
                    try {
                        Log.d("video_recording", "mediaMuxer is not start");
                        // Polls once a second; requestStart and stopMuxer notify to wake it
                        // sooner.
                        lock.wait(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                continue;
            }
            try {
                MuxerData muxerData = muxerDatas.take();
                if (muxerData.trackIndex == TRACK_EXIT) {
                    break;
                }
                // Maps the producer's track constant to the index addTrack returned.
                int trackIndex = muxerData.trackIndex == TRACK_VIDEO ? videoTrackIndex : audioTrackIndex;
                mediaMuxer.writeSampleData(trackIndex, muxerData.byteBuffer, muxerData.bufferInfo);

                if (muxerData.trackIndex == TRACK_VIDEO) {
                    lastSaveVideoTime = System.currentTimeMillis();
                } else {
                    lastSaveAudioTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("video_recording", "write sample data exception");
                handler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                onException(5,e);
            }
        }
        // Reached on EXIT_FLAG, or on exit when the muxer never started.
        stopMediaMuxer();
    }

    /**
     * Queue entry that holds the given buffer and info by reference.
     */
    public static class MuxerData {
        int trackIndex;
        ByteBuffer byteBuffer;
        MediaCodec.BufferInfo bufferInfo;

        public MuxerData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            this.trackIndex = trackIndex;
            this.byteBuffer = byteBuffer;
            this.bufferInfo = bufferInfo;
        }
    }
}
