/*
 * Writes encoded audio and video samples into an MP4 file from one pooled thread. Construction
 * creates the MediaMuxer and launches the audio producer, plus the screen encoder when a
 * projection is given, on the thread pool. Producers register their formats through setMediaFormat
 * and queue samples through addMuxerData. Once both tracks exist, requestStart starts the muxer
 * and wakes run, which drains the queue into writeSampleData until the exit marker, then stops the
 * muxer and reports file size and exit. A check every 30 seconds warns the main handler when the
 * muxer has not started or a track has stalled; call startMuxer after construction and stopMuxer
 * to finish.
 */
package com.evletix.life.tpsl_sdk.record.thread;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.evletix.life.tpsl_sdk.record.model.VideoModel;
import com.evletix.life.tpsl_sdk.utils.DateUtils;
import com.evletix.life.tpsl_sdk.utils.MESSAGE;
import com.evletix.life.tpsl_sdk.utils.StringUtils;
import com.evletix.life.tpsl_sdk.utils.ThreadPoolManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaMuxerRunnable implements Runnable {

    /**
     * Labels producers put in MuxerData.trackIndex to say which stream a sample belongs to; the
     * muxer's own track numbers are kept separately in videoTrackIndex and audioTrackIndex, and
     * TRACK_EXIT marks the sentinel that ends run.
     */
    public static final int TRACK_AUDIO = 1;
    public static final int TRACK_VIDEO = 0;
    public static final int TRACK_EXIT = -1;

    /**
     * Source-only marker on setMediaFormat's parameter; it lists no allowed values, so it enforces
     * nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackIndex {

    }

    /**
     * Stays null if creation in initMuxer fails and is set back to null after stop and release,
     * which makes setMediaFormat and checkMediaMuxer return early.
     */
    private MediaMuxer mediaMuxer;

    /**
     * Unbounded queue filled by the producer threads and drained only by run, so offering a sample
     * never blocks a producer.
     */
    private BlockingQueue<MuxerData> muxerDatas;

    /**
     * Track numbers returned by addTrack; -1 until the matching format is registered.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    /**
     * Written on producer threads and read by requestStart; both must be true before the muxer may
     * start.
     */
    private volatile boolean isAudioAdded;
    private volatile boolean isVideoAdded;

    /**
     * True from mediaMuxer.start until stopMediaMuxer; while true, run keeps looping even after
     * isExit so queued samples are written up to the exit marker.
     */
    private volatile boolean isMediaMuxerStart = false;

    //等待合成器启动的锁
    private final Object lock = new Object();

    /**
     * Set by stopMuxer; on its own it ends run only when the muxer never started.
     */
    private volatile boolean isExit = false;

    private VideoModel model;
    private MediaMuxerCheckRunnalble muxerCheckRunnalble;
    private ScheduledFuture<?> scheduledFuture;
    private LogRunnableCallback callback;
    private MediaProjection projection;

    private MediaFormat videoMediaFormat;
    private MediaFormat audioMediaFormat;

    private ScreenshotRunnable screenshotRunnable;
    private AudioRunnable audioRunnable;
    private int density;

    /**
     * Shared sentinel queued by stopMuxer behind any pending samples, so those samples are written
     * before run leaves its loop.
     */
    private static final MuxerData EXIT_FLAG = new MuxerData(TRACK_EXIT, null, null);

    private String fileName;

    /**
     * Matched against IllegalStateException messages from writeSampleData to decide whether to
     * send VIDEO_EXCEPTION to the main handler.
     */
    private static final String ERROR = "writeSampleData returned an error";

    /**
     * Set in startMuxer and used for the 60 second start timeout in checkMediaMuxer.
     */
    private long mediaMuxerRunnableStartTime = 0;
    /**
     * Time of the last successful write per track; both start at 0, so once the muxer is running a
     * track needs at least one write before the next check or it is reported as stalled.
     */
    private long lastSaveVideoTime = 0;
    private long lastSaveAudioTime = 0;
    private Handler mainHandler;

    /**
     * All setup happens here through initMuxer, so producers begin encoding before startMuxer;
     * their samples wait in the queue until the muxer starts.
     */
    public MediaMuxerRunnable(VideoModel model, String fileName, int density, MediaProjection projection, LogRunnableCallback callback, Handler mainHandler) {
        this.model = model;
        this.fileName = fileName;
        this.callback = callback;
        this.density = density;
        this.projection = projection;
        this.mainHandler = mainHandler;
        initMuxer();
    }

    /**
     * The start time is recorded right after submitting run and just before scheduling the
     * periodic check.
     */
    public void startMuxer() {
        ThreadPoolManager.getFixedThreadPool().submit(this);
        onAddLog("mediaMuxerThread start");
        this.mediaMuxerRunnableStartTime = System.currentTimeMillis();
        startMediaMuxerCheck();
    }

    /**
     * Tells both producers to exit, cancels the check, queues EXIT_FLAG, then sets isExit and
     * wakes run so it can also leave when the muxer never started.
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

    /**
     * Forwarded to the audio producer; does nothing once stopMuxer has cleared it.
     */
    public void startSpeechRecognition(Boolean isSkipRecord) {
        if (audioRunnable != null) {
            audioRunnable.startRecognition(isSkipRecord);
        }
    }

    public void stopSpeechRecognition() {
        if (audioRunnable != null) {
            audioRunnable.stopRecognition();
        }
    }


    public void setAudioAmplify(boolean isAmplify) {
        if (audioRunnable != null) {
            audioRunnable.setAmplify(isAmplify);
        }
    }

    /**
     * Builds an error report from a numeric type code, the muxer's internal state and the stack
     * trace, prefixed with a timestamp.
     */
    private void onException(int type, Exception e, int mState) {
        String error = StringUtils.INSTANCE.stacktrace2String(e);
        String errorMessage = "type = " + type + "\n" + "mState = " + mState + "\n" + "stackTrace = " + error;
        onException(DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis()) + "_" + errorMessage);
    }

    private void onException(String message) {
        if (callback != null) {
            callback.onException(message, true);
        }
    }

    /**
     * Uses the same callback method as errors, with false marking an ordinary log line.
     */
    private void onAddLog(String message) {
        if (callback != null) {
            String errorMesage = DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis()) + "_" + message;
            callback.onException(errorMesage, false);
        }
    }

    /**
     * 初始化MediaMuxer
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initMuxer() {

        // On failure mediaMuxer stays null, so setMediaFormat ignores every format and the muxer
        // never starts, yet the producers below are still launched.
        try {
            mediaMuxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Log.d("video_recording", "mediaMuxer created");
            onAddLog("mediaMuxer created");
        } catch (Exception e) {
            Log.d("video_recording", "mediamuxer init exception");
            onException(7, e, getMuxerState());
        }

        muxerDatas = new LinkedBlockingQueue<>();

        // Without a projection no video track is ever registered, so isMuxerStart stays false.
        if (projection != null) {
            screenshotRunnable = new ScreenshotRunnable(model, new WeakReference<>(this), density, projection, callback);
            ThreadPoolManager.getFixedThreadPool().submit(screenshotRunnable);
        }

        // Producers get weak references so they do not keep this object reachable.
        audioRunnable = new AudioRunnable(new WeakReference<>(this), callback);
        ThreadPoolManager.getFixedThreadPool().submit(audioRunnable);

        // Only created here; startMuxer schedules it.
        muxerCheckRunnalble = new MediaMuxerCheckRunnalble(new WeakReference<>(this));
    }

    /**
     * 停止合成器
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopMediaMuxer() {
        // Stop and release sit in separate try blocks so release still runs when stop throws, as
        // MediaMuxer.stop does if the muxer never started.
        if (mediaMuxer != null) {
            try {
                mediaMuxer.stop();
                Log.d("video_recording", "mediaMuxer stop");
                onAddLog("mediaMuxer stop");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("video_recording", "mediaMuxer stop exception: " + e.getMessage());
                onException(16, e, getMuxerState());
            }

            try {
                mediaMuxer.release();
                Log.d("video_recording", "mediaMuxer release");
                onAddLog("mediaMuxer release");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("video_recording", "mediaMuxer release exception: " + e.getMessage());
                onException(17, e, getMuxerState());
            }
            // Clearing the flags and nulling the muxer makes later format and check calls return
            // early; onExit is sent whenever a callback exists, the file size only when the file
            // exists.
            isAudioAdded = false;
            isVideoAdded = false;
            isMediaMuxerStart = false;
            mediaMuxer = null;
            if (callback != null) {
                File file = new File(fileName);
                if (file.exists()) {
                    callback.onVideoFileSize(file.length());
                }
                callback.onExit();
            }
        }
    }

    /**
     * 判断当前音视频通道都是否添加完毕均添加完毕后返回true, 反之
     */
    private boolean isMuxerStart() {
        return isAudioAdded && isVideoAdded;
    }

    /**
     * 启动合成器并唤醒
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void requestStart() {
        // Called after every format registration; the lock makes start and notify atomic against
        // run's wait. Example: video registers first and nothing happens, audio registers second
        // and the muxer starts once.
        synchronized (lock) {
            try {
                if (isMuxerStart() && !isMediaMuxerStart) {
                    mediaMuxer.start();
                    Log.d("video_recording", "mediaMuxer start");
                    onAddLog("mediaMuxer start");
                    isMediaMuxerStart = true;
                    lock.notifyAll();
                }
            } catch (Exception e) {
                onException(9, e, getMuxerState());
            }
        }
    }

    /**
     * Reads MediaMuxer's private mState field by reflection for error reports; Integer.MAX_VALUE
     * means there is no muxer or the field could not be read.
     */
    private int getMuxerState() {
        if (mediaMuxer == null) {
            return Integer.MAX_VALUE;
        }

        try {
            Field field = mediaMuxer.getClass().getDeclaredField("mState");
            field.setAccessible(true);
            return field.getInt(mediaMuxer);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 添加音视频数据
     */
    public void addMuxerData(MuxerData muxerData) {
        // Data offered after run has finished stays in the queue and is never written.
        if (muxerDatas == null) {
            return;
        }

        try {
            muxerDatas.offer(muxerData);
        } catch (Exception e) {
            Log.d("video_recording", "add muxer data exception");
        }
    }

    /**
     * 设置音视频封装格式
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void setMediaFormat(@TrackIndex int trackIndex, MediaFormat format) {
        // Formats are ignored once the muxer has started, since MediaMuxer accepts no new tracks
        // after start.
        if (mediaMuxer == null) {
            return;
        }
        if (isMediaMuxerStart) {
            return;
        }
        // Each kind of track is accepted once; a repeated or unknown label is ignored but still
        // triggers requestStart.
        if (trackIndex == TRACK_VIDEO) {
            if (videoMediaFormat == null) {
                videoMediaFormat = format;
                videoTrackIndex = mediaMuxer.addTrack(videoMediaFormat);
                isVideoAdded = true;
                Log.d("video_recording", "mediaMuxer add video track");
                onAddLog("mediaMuxer add video track");
            }
        } else if (trackIndex == TRACK_AUDIO) {
            if (audioMediaFormat == null) {
                audioMediaFormat = format;
                audioTrackIndex = mediaMuxer.addTrack(audioMediaFormat);
                isAudioAdded = true;
                Log.d("video_recording", "mediaMuxer add audio track");
                onAddLog("mediaMuxer add audio track");
            }
        }
        requestStart();
    }

    /**
     * 检查合成器
     */
    public synchronized void checkMediaMuxer() {
        // Runs on the scheduled pool every 30 seconds. Before start it reports once 60 seconds
        // have passed since startMuxer; after start it reports when either track's last write is
        // at least 60 seconds old. At exactly 60000 ms the handler message is sent, but neither
        // track-specific message is logged, since those use a strict greater-than.
        Log.d("video_recording", "checkMediaMuxer()");
        if (isExit) {
            return;
        }
        if (mediaMuxer == null) {
            return;
        }

        if (!isMediaMuxerStart) {
            if ((System.currentTimeMillis() - mediaMuxerRunnableStartTime) >= 60 * 1000) {
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                }
                Log.e("video_recording", "合成器超过60秒没有启动");
                onException("合成器超过60秒没有启动");
            }
        } else {
            long audioInterval = System.currentTimeMillis() - lastSaveAudioTime;
            long videoInterval = System.currentTimeMillis() - lastSaveVideoTime;
            if (audioInterval >= 60 * 1000 || videoInterval >= 60 * 1000) {
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                }
                if (audioInterval > 60 * 1000) {
                    Log.e("video_recording", "音频超过60s没有数据写入合成器");
                    onException("音频超过60s没有数据写入合成器");
                }
                if (videoInterval > 60 * 1000) {
                    Log.e("video_recording", "视频超过60s没有数据写入合成器");
                    onException("视频超过60s没有数据写入合成器");
                }
            }
        }
    }

    private void startMediaMuxerCheck() {
        Log.d("video_recording", "startMediaMuxerCheck()");
        // Repeat calls do nothing; the first check runs 30 seconds after startMuxer, so a missing
        // start is reported as early as the second check.
        if (scheduledFuture != null) {
            return;
        }
        scheduledFuture = ThreadPoolManager.getScheduledThreadPool().scheduleAtFixedRate(muxerCheckRunnalble, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets a check that is already running finish.
     */
    private void stopMediaMuxerCheck() {
        Log.d("video_recording", "stopMediaMuxerCheck()");
        if (muxerCheckRunnalble != null) {
            muxerCheckRunnalble.exit();
            muxerCheckRunnalble = null;
        }
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void run() {

        // Before start the loop ends on isExit; after start it ignores isExit and ends only on
        // EXIT_FLAG.
        while (!isExit || isMediaMuxerStart) {
            if (!isMediaMuxerStart) {
                synchronized (lock) {
                    try {
                        Log.d("video_recording", "mediaMuxer is not start");
                        onAddLog("mediaMuxer is not start");
                        // The one-second timeout makes run recheck isExit and the start flag even
                        // if no notify arrives.
                        lock.wait(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }

            MuxerData data = null;

            try {
                // Blocks until a sample arrives; at shutdown the EXIT_FLAG queued by stopMuxer is
                // what releases it.
                data = muxerDatas.take();

                if (data.trackIndex != TRACK_EXIT) {
                    // Maps producer labels to muxer track numbers; any label other than
                    // TRACK_VIDEO goes to the audio track.
                    int trackIndex = videoTrackIndex;
                    if (data.trackIndex == TRACK_VIDEO) {
                        trackIndex = videoTrackIndex;
                    } else {
                        trackIndex = audioTrackIndex;
                    }
                    Log.d("video_recording", "mediaMuxer: trackIndex = " + data.trackIndex + "ptsu = " + data.bufferInfo.presentationTimeUs);
                    mediaMuxer.writeSampleData(trackIndex, data.byteBuffer, data.bufferInfo);

                    // These timestamps feed the stall check in checkMediaMuxer.
                    if (data.trackIndex == TRACK_VIDEO) {
                        lastSaveVideoTime = System.currentTimeMillis();
                    } else {
                        lastSaveAudioTime = System.currentTimeMillis();
                    }

                } else {
                    break;
                }
            } catch (Exception e) {
                // A failed write is reported and the loop moves on to the next sample, so one bad
                // sample does not end the recording.
                e.printStackTrace();
                Log.e("video_recording", "write sample data exception");
                onException(5, e, getMuxerState());
                if (e instanceof IllegalStateException && e.getMessage() != null && e.getMessage().contains(ERROR)) {
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                    }
                }
            }
        }

        // Runs whether or not the muxer ever started.
        stopMediaMuxer();
    }

    /**
     * 封装格式的数据实体
     */
    public static class MuxerData {
        /**
         * TRACK_VIDEO, TRACK_AUDIO or TRACK_EXIT; the exit marker carries null buffer and info.
         */
        int trackIndex;
        ByteBuffer byteBuffer;
        MediaCodec.BufferInfo bufferInfo;

        /**
         * The ByteBuffer is stored as given, so callers pass one they will not reuse;
         * ScreenshotRunnable passes a fresh copy.
         */
        public MuxerData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            this.trackIndex = trackIndex;
            this.byteBuffer = byteBuffer;
            // The encoders reuse their BufferInfo for the next frame while this one waits in the
            // queue, so the muxer keeps its own copy.
            if (bufferInfo != null) {
                this.bufferInfo = new MediaCodec.BufferInfo();
                this.bufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
            }
        }
    }
}
