/*
 * A loop on its own thread brings up the encoder and virtual display whenever isStart is false,
 * and otherwise drains encoded output into the muxer runnable. A failed start is reported with
 * code 20, torn down and retried after a short wait. An encode error is reported with code 19 and
 * the loop carries on with the same codec. exit() sets isExit and wakes any retry wait, so the
 * loop ends and stopMediaCodec releases the codec, display and surface. The muxer is held weakly,
 * and samples are not queued while it is gone.
 */
package com.evletix.life.tpsl_sdk.rtc.record;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.evletix.life.tpsl_sdk.record.model.VideoModel;
import com.evletix.life.tpsl_sdk.record.thread.LogRunnableCallback;
import com.evletix.life.tpsl_sdk.utils.DateUtils;
import com.evletix.life.tpsl_sdk.utils.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encodes the MediaProjection screen (the meeting page) to H.264 through an encoder input Surface
 * and queues the output samples on the meeting muxer runnable. Once the encoder and the virtual
 * display run, the activity handler gets VIDEO_PREPARED (0x102), from which on the mixed meeting
 * audio is fed to the recorder and to speech recognition.
 */
public class MeetingScreenshotRunnable implements Runnable {

    /** MeetingActivity's VIDEO_PREPARED message. */
    private static final int VIDEO_PREPARED = 0x102;
    /**
     * Sent to the handler when the projection stops before exit() was called.
     */
    private static final int EXCEPTION_MSG = 0x101;

    /** Pause before a failed encoder start is tried again. */
    private static final long RESTART_DELAY_MS = 100;

    /**
     * Used both to pick the encoder and to build the output format.
     */
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * Timeout for dequeueOutputBuffer in microseconds, so each wait is at most 10 ms.
     */
    private static final int TIMEOUT = 10000;


    /**
     * Set by init() from the first encoder that lists MIME_TYPE; when there is none, init returns
     * early and mediaFormat stays null.
     */
    private MediaCodecInfo mediaCodecInfo;
    private MediaFormat mediaFormat;
    /**
     * mediaCodec, surface and virtualDisplay are created by startMediaCodec and released and
     * nulled by stopMediaCodec, both on the run thread.
     */
    private MediaCodec mediaCodec;
    private MediaCodec.BufferInfo bufferInfo;
    private Surface surface;
    private VirtualDisplay virtualDisplay;

    /**
     * isStart is set only after a start fully succeeds, and run() rebuilds the pipeline whenever
     * it is false. isExit is written by exit() from another thread.
     */
    private volatile boolean isStart = false;
    private volatile boolean isExit = false;
    private volatile boolean isPause = true;
    /**
     * Monitor for the retry wait in run(); exit() notifies it so a pending wait ends at once.
     */
    private final Object LOCK = new Object();

    /**
     * Never reset, so the muxer gets the video track format once, even across encoder restarts.
     */
    private boolean isAddVideo = false;

    /**
     * Taken from the VideoModel; frameRatio must be non-zero because init divides by it.
     */
    private int width;
    private int height;
    private int frameRatio;
    private int bitRatio;

    private WeakReference<MeetingMuxerRunnable> mediaMuxerThread;

    private MediaProjection projection;

    /**
     * Density in dpi given to the virtual display.
     */
    private int density;

    /**
     * Gets error reports with the flag true and plain log lines with the flag false.
     */
    private LogRunnableCallback logRunnableCallback;

    /**
     * Receives VIDEO_PREPARED and EXCEPTION_MSG, and runs the projection stop callback.
     */
    private Handler handler;

    /**
     * VIDEO_PREPARED is sent once, after the first successful start.
     */
    private boolean preparedSent = false;

    /**
     * Registered once and kept across encoder restarts, so the projection never gets a second
     * registration.
     */
    private MediaProjection.Callback projectionCallback;

    /**
     * The format is built here, but the codec and virtual display are only created once run()
     * starts.
     */
    public MeetingScreenshotRunnable(Handler handler, VideoModel model, WeakReference<MeetingMuxerRunnable> mediaMuxerThread, int density, MediaProjection projection, LogRunnableCallback logRunnableCallback) {
        this.mediaMuxerThread = mediaMuxerThread;
        this.width = model.getWidth();
        this.height = model.getHeight();
        this.frameRatio = model.getFrameRatio();
        this.bitRatio = model.getBitRatio();
        this.projection = projection;
        this.density = density;
        this.logRunnableCallback = logRunnableCallback;
        this.handler = handler;
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void init() {
        bufferInfo = new MediaCodec.BufferInfo();
        mediaCodecInfo = selectCodec(MIME_TYPE);
        if (mediaCodecInfo == null) {
            return;
        }

        // COLOR_FormatSurface means frames arrive through the input Surface, so no input buffers
        // are ever queued.
        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRatio);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRatio);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // One key frame per second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRatio);
        // Time in microseconds after which the last frame is repeated, e.g. 1000000 / 25 fps =
        // 40000 µs, so a still screen keeps producing frames.
        mediaFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / frameRatio);
    }

    /**
     * Only raises flags; the run loop notices isExit after its current step and releases
     * everything itself.
     */
    void exit() {
        isExit = true;
        Log.d("video_recording", "screenshotThread exit");
        synchronized (LOCK) {
            try {
                LOCK.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message is "type_stacktrace_time", e.g. 20 for a failed start, 19 for an encode error, 21
     * for a failed stop.
     */
    private void onException(int type, Exception e) {
        if (logRunnableCallback != null) {
            String error = StringUtils.INSTANCE.stacktrace2String(e);
            String errorMessage = type + "_" + error + "_" + DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis());
            logRunnableCallback.onException(errorMessage, true);
        }
    }

    private void onAddLog(String message) {
        if (logRunnableCallback != null) {
            String errorMesage = DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis()) + "_" + message;
            logRunnableCallback.onException(errorMesage, false);
        }
    }

    /**
     * The order matters: createInputSurface must follow configure and come before start, and the
     * virtual display needs that surface. isStart is set last, so any throw leaves it false for
     * run() to retry.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startMediaCodec() throws IOException {
        mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = mediaCodec.createInputSurface();
        mediaCodec.start();
        prepareVirtualDisplay();
        isStart = true;
        Log.d("video_recording", "screenshotThread: video codec start");
        if (!preparedSent && handler != null) {
            preparedSent = true;
            handler.sendEmptyMessage(VIDEO_PREPARED);
        }
    }

    /**
     * 查找支持当前类型的编码器
     */
    private MediaCodecInfo selectCodec(String mimeType) {
        // Returns the first encoder in the codec list whose supported types match, ignoring case;
        // null if none does.
        int codeInfoCount = MediaCodecList.getCodecCount();

        for (int i = 0; i < codeInfoCount; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }

            String[] types = mediaCodecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return mediaCodecInfo;
                }
            }
        }
        return null;
    }

    /**
     * 准备编码器接收数据的Surface
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void prepareVirtualDisplay() {
        // Capture must have a stop callback registered first (Android 14+); a projection the system or the
        // user stops ends the recording like any other capture failure.
        if (projectionCallback == null) {
            // onStop is ignored once isExit is set, so a normal shutdown is not reported as an
            // error.
            projectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    if (!isExit && handler != null) handler.sendEmptyMessage(EXCEPTION_MSG);
                }
            };
            // The callback runs on the handler's thread.
            projection.registerCallback(projectionCallback, handler);
        }
        // Mirrors the screen into the encoder's surface at width × height and the given density.
        virtualDisplay = projection.createVirtualDisplay("screen_record", width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void stopMediaCodec() {
        try {
            if (mediaCodec != null) {
                Log.d("video_recording", "screenshotThread: video codec stop");
                try {
                    mediaCodec.stop();
                } finally {
                    mediaCodec.release();
                    mediaCodec = null;
                }
            }
        } catch (Exception e) {
            Log.d("video_recording", "screenshotThread: video codec stop exception");
            onException(21, e);
        } finally {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Makes run() rebuild the pipeline on its next pass unless it is exiting.
            isStart = false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void encodeFrame() {
        // Waits up to 10 ms for the first buffer. The loop then continues only while the next
        // index is a real buffer, so "try again later" or a format change ends this drain pass.
        int outpurBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
        Log.d("video_recording", "screenshotThread: outpurBufferIndex = " + outpurBufferIndex);
        do {
            // Ignored because each buffer is fetched by index with getOutputBuffer.
            if (outpurBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            } else if (outpurBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                MeetingMuxerRunnable mediaMuxerRunnable = mediaMuxerThread.get();
                if (mediaMuxerRunnable != null && !isAddVideo) {
                    mediaMuxerRunnable.setMediaFormat(MeetingMuxerRunnable.TRACK_VIDEO, newFormat);
                    isAddVideo = true;
                    Log.d("video_recording", "screenshotThread info output format changed");
                    onAddLog("screenshotThread setMediaFormat");
                }
            } else if (outpurBufferIndex < 0) {
                //无效
            } else {
                // A null buffer throws, which run() reports as code 19.
                ByteBuffer outBuffer = mediaCodec.getOutputBuffer(outpurBufferIndex);
                if (outBuffer == null) {
                    Log.d("video_recording", "screenshotThread: video output buffer exception");
                    throw new RuntimeException();
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d("video_recording", "screenshotThread buffer flag codec config");
                    onAddLog("screenshotThread buffer flag codec config");
                    // Codec config data is not written as a sample; it is part of the output
                    // format handed to setMediaFormat.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // The codec's time is replaced by the monotonic clock in µs, e.g. 5000000000
                    // ns gives 5000000 µs.
                    bufferInfo.presentationTimeUs = System.nanoTime() / 1000;
                    // Masking the flags keeps only the codec's key frame mark and clears
                    // END_OF_STREAM. The check below therefore only sees end of stream on buffers
                    // of size 0.
                    bufferInfo.flags &= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    // Covers a first sample that arrives while the track format is still unset,
                    // e.g. if the muxer was missing at the format change.
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    MeetingMuxerRunnable mediaMuxerRunnable = mediaMuxerThread.get();
                    if (mediaMuxerRunnable != null && !isAddVideo) {
                        mediaMuxerRunnable.setMediaFormat(MeetingMuxerRunnable.TRACK_VIDEO, newFormat);
                        isAddVideo = true;
                        Log.d("video_recording", "screenshotThread info output format changed");
                        onAddLog("screenshotThread encodeFrame setMediaFormat");
                    }

                    ((Buffer) outBuffer).position(bufferInfo.offset);
                    ((Buffer) outBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    // Without a muxer the sample is dropped, but its buffer is still released.
                    if (mediaMuxerRunnable != null) {
                        Log.d("video_recording", "screenshotThread: video add muxerData");
                        // Copied because the codec reuses this buffer after releaseOutputBuffer,
                        // while the muxer reads the data later.
                        ByteBuffer tempBuffer = copyBuffer(outBuffer);
                        mediaMuxerRunnable.addMuxerData(new MeetingMuxerRunnable.MuxerData(MeetingMuxerRunnable.TRACK_VIDEO,
                            tempBuffer, bufferInfo));
                    }
                }

                // Every dequeued buffer must go back, or the codec runs out of output buffers and
                // stalls.
                mediaCodec.releaseOutputBuffer(outpurBufferIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("video_recording", "screenshot end of stream");
                    onAddLog("screenshotThread buffer flag end of stream");
                    break;      // out of while
                }
            }
            outpurBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
        }
        while (outpurBufferIndex >= 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void run() {
        while (!isExit) {
            if (!isStart) {
                // Clears any half-built state before starting again.
                stopMediaCodec();
                try {
                    startMediaCodec();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("video_recording", "screenshotThread: video codec start exception");
                    onException(20, e);
                    isStart = false;
                    // Releases whatever the failed start had created.
                    stopMediaCodec();
                    // Waits in real time (exit() wakes it); SystemClock.sleep would not pause on a test clock.
                    synchronized (LOCK) {
                        try {
                            // isExit is checked inside the lock, so an exit() that came just
                            // before is not missed; the wait is at most 100 ms.
                            if (!isExit) LOCK.wait(RESTART_DELAY_MS);
                        } catch (InterruptedException ie) {
                            // An interrupt leaves the loop, and stopMediaCodec below still runs.
                            break;
                        }
                    }
                }
            } else {
                try {
                    Log.d("video_recording", "screenshotThread: video encode frame");
                    // Errors here leave isStart true, so the next pass keeps draining the same
                    // codec.
                    encodeFrame();
                } catch (Exception e) {
                    Log.d("video_recording", "screenshotThread: video encode exception " + e.getMessage());
                    onException(19, e);
                }
            }
        }

        // Final release once isExit is set or the thread was interrupted.
        stopMediaCodec();
    }

    /**
     * Copies only the bytes between position and limit into a buffer of the same capacity at the
     * same offsets, then restores position, limit and byte order. E.g. offset 0, size 1200 in a
     * 65536-byte buffer gives a copy with position 0 and limit 1200. The duplicate leaves src's
     * position unchanged.
     */
    private ByteBuffer copyBuffer(ByteBuffer src) {
        ByteBuffer target = ByteBuffer.allocate(src.capacity());
        ((Buffer) target).position(src.position());
        target.put(src.duplicate());
        ((Buffer) target).flip();
        ((Buffer) target).position(src.position());
        ((Buffer) target).limit(src.limit());
        target.order(src.order());
        return target;
    }
}
