/*
 * Encodes mixed PCM audio chunks into AAC on its own thread and passes the encoded frames to a
 * MeetingMuxerRunnable. Producer threads hand in chunks through addMixedAudioData. run() lazily
 * starts a MediaCodec built from the format prepared in init, then takes chunks from the queue one
 * at a time. Each chunk goes to encode(), which queues it as codec input and drains every ready
 * output. It reports the output format to the muxer through setMediaFormat and queues each encoded
 * frame as MuxerData. exit() sets a shared volatile flag and enqueues a sentinel, so a run()
 * blocked in take() wakes up and releases the codec.
 */
package com.evletix.life.tpsl_sdk.rtc.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.evletix.life.tpsl_sdk.record.thread.LogRunnableCallback;
import com.evletix.life.tpsl_sdk.utils.DateUtils;
import com.evletix.life.tpsl_sdk.utils.MESSAGE;
import com.evletix.life.tpsl_sdk.utils.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

 class MeetingAudioRunnable implements Runnable {

    /**
     * Compared by reference in run, so only this instance ends the loop; a caller's own empty
     * array is instead skipped by encode.
     */
    private static final byte[] EXIT = new byte[0];

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

    private static final int SAMPLE_RATE = 48000;
    private static final int BIT_RATE = 768000;
    private static final int CHANNEL_COUNT = 1;
    /**
     * Both dequeue calls take microseconds, so each wait lasts at most 10 ms.
     */
    private static final int TIME_OUT = 1000 * 10;

    private MediaCodecInfo codecInfo;
    private MediaCodec mediaCodec;
    private MediaFormat mediaFormat;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Held weakly; encode returns before draining output once the muxer has been collected.
     */
    private WeakReference<MeetingMuxerRunnable> mediaMuxerThread;

    private BlockingQueue<byte[]> mixedAudioQueue = new LinkedBlockingQueue<>();

    /**
     * PTS of the last frame handed to the muxer, used by getPTSUs as a floor.
     */
    private long preOutputPTSUs = 0;

    private volatile boolean isExit = false;
    private volatile boolean isStart = false;

    private LogRunnableCallback callback;

    private Handler handler;

    public MeetingAudioRunnable(Handler handler,
            WeakReference<MeetingMuxerRunnable> mediaMuxerThread, LogRunnableCallback callback) {
        this.mediaMuxerThread = mediaMuxerThread;
        bufferInfo = new MediaCodec.BufferInfo();
        this.callback = callback;
        this.handler = handler;
        init();
    }

    /**
     * Builds the text from the numeric type, the stack trace and a formatted current time, and
     * passes true to the callback, whereas onAddLog passes false.
     */
    private void onException(int type, Exception e) {
        if (callback != null) {
            StringUtils utils = StringUtils.INSTANCE;
            String stackTrace = utils.stacktrace2String(e);
            callback.onException(type + "_" + stackTrace + "_" + DateUtils.INSTANCE.timestamp2Date(
                    System.currentTimeMillis()), true);
        }
    }

    private void onAddLog(String log) {
        if (callback != null) {
            callback.onException(DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis())
                    + "_" + log, false);
        }
    }

    /**
     * Null chunks are dropped; the queue is unbounded, so offer accepts every other chunk for run
     * to take.
     */
    public void addMixedAudioData(byte[] audioData) {
        if (audioData == null) {
            return;
        }
        try {
            mixedAudioQueue.offer(audioData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first encoder in the platform list that advertises the MIME type, compared
     * case-insensitively, or null if none does.
     */
    private MediaCodecInfo selectAudioCodec(String mimeType) {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    private void init() {
        // The selected info only decides whether a format is built; startMediaCodec creates the
        // encoder by type on its own.
        codecInfo = selectAudioCodec(MIME_TYPE);
        if (codecInfo == null) {
            return;
        }
        mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, getProfile());
    }

    /**
     * Does nothing while a codec exists. isStart is set only after start succeeds, so a throw from
     * create, configure or start leaves it false, and run tries again.
     */
    private void startMediaCodec() throws IOException {
        if (mediaCodec != null) {
            return;
        }
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        onAddLog("audio codec start");
        Log.d("video_recording", "audio codec start");
        isStart = true;
    }

    private void stopMediaCodec() {
        try {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } finally {
                    MediaCodec codec = mediaCodec;
                    mediaCodec = null;
                    codec.release();
                }
                onAddLog("audio media codec stop");
                Log.d("video_recording", "audio media codec stop");
            }
        } catch (Exception e) {
            onException(8, e);
            Log.d("video_recording", "audio stop media codec exception");
        } finally {
            // Cleared in every case, so the next pass of run starts a new codec.
            isStart = false;
        }
    }

    /**
     * Setting the flag first makes a pending encode return early; the sentinel wakes run if it is
     * blocked in take.
     */
    public void exit() {
        isExit = true;
        addMixedAudioData(EXIT);
        onAddLog("audio thread exit");
        Log.d("video_recording", "audio thread exit");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void encode(byte[] input, long ptsUs) {
        if (isExit) {
            return;
        }
        if (input == null || input.length == 0) {
            return;
        }
        // If no input buffer frees up within 10 ms, the chunk is skipped unencoded, but pending
        // output is still drained below.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIME_OUT);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
            if (inputBuffer == null) {
                throw new RuntimeException();
            }
            inputBuffer.clear();
            inputBuffer.put(input);
            inputBuffer.limit(input.length);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, ptsUs, 0);
        }
        MeetingMuxerRunnable muxerRunnable = mediaMuxerThread.get();
        if (muxerRunnable == null) {
            return;
        }
        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIME_OUT);
        // Drains every ready output buffer and stops at the first negative status other than a
        // format change returned by the repeated dequeue.
        while (true) {
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d("video_recording", "audio info output format changed");
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                // Passing the codec's output format to the muxer is what adds the audio track
                // there.
                muxerRunnable.setMediaFormat(MeetingMuxerRunnable.TRACK_AUDIO, newFormat);
            } else if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d("video_recording", "audio buffer flag codec config");
                    // Codec config data is not written as a sample; the muxer gets it through the
                    // output format instead.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // The muxer receives a fresh getPTSUs value, not the PTS given to
                    // queueInputBuffer.
                    bufferInfo.presentationTimeUs = getPTSUs();
                    Log.d("video_recording", "audio add muxerData");
                    muxerRunnable.addMuxerData(
                            new MeetingMuxerRunnable.MuxerData(MeetingMuxerRunnable.TRACK_AUDIO,
                                    outputBuffer, bufferInfo));
                    preOutputPTSUs = bufferInfo.presentationTimeUs;
                }
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIME_OUT);
            if (outputBufferIndex < 0
                    && outputBufferIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                break;
            }
        }
    }

    /**
     * Converts System.nanoTime to microseconds but never returns less than the last written PTS,
     * so muxed audio timestamps never go backwards: with a last PTS of 5,000,000 and nanoTime
     * 4,999,000,000 ns (4,999,000 µs), it returns 5,000,000.
     */
    private long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        if (result < preOutputPTSUs) {
            result = preOutputPTSUs;
        }
        return result;
    }

    private int getProfile() {
        return MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    }

    /**
     * Walks mic in 2-byte steps, reading media at twice the index, so media needs 2*mic.length-2
     * bytes: a 4-byte mic reads media[0], [1], [4] and [5].
     */
    private void mixMicAndMedia(byte[] mic, byte[] media, byte[] result) {
        for (int i = 0; i < mic.length - 1; i += 2) {
            byte micLeftChannel = mic[i];
            byte micRightChannel = mic[i + 1];

            byte mediaLeftChannel = media[2 * i];
            byte mediaRightChannel = media[2 * i + 1];

            byte leftChannel = sumMix(micLeftChannel, mediaLeftChannel);
            byte rightChannel = sumMix(micRightChannel, mediaRightChannel);

            result[i] = leftChannel;
            result[i + 1] = rightChannel;
        }
    }

    /**
     * Uses the same index in all three arrays, so media and result need at least mic's length; an
     * odd trailing mic byte is left unmixed.
     */
    private void mixMicAndMediaSingleChannel(byte[] mic, byte[] media, byte[] result) {
        for (int i = 0; i < mic.length - 1; i += 2) {
            byte micLeftChannel = mic[i];
            byte micRightChannel = mic[i + 1];

            byte mediaLeftChannel = media[i];
            byte mediaRightChannel = media[i + 1];

            byte leftChannel = sumMix(micLeftChannel, mediaLeftChannel);
            byte rightChannel = sumMix(micRightChannel, mediaRightChannel);

            result[i] = leftChannel;
            result[i + 1] = rightChannel;
        }
    }

    /**
     * Halves each byte with an arithmetic shift before adding, so the sum stays in byte range: 127
     * and 127 give 126, and -128 and -128 give -128.
     */
    private byte sumMix(byte a, byte b) {
        return (byte) ((a >> 1) + (b >> 1));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        while (!isExit) {
            if (!isStart) {
                // Clears any leftover codec first, so each start attempt begins with a new
                // encoder.
                stopMediaCodec();
                try {
                    startMediaCodec();
                    continue;
                } catch (Exception e) {
                    isStart = false;
                    // Each failed start reports VIDEO_EXCEPTION, and the loop retries at once
                    // until exit is set.
                    handler.sendEmptyMessage(MESSAGE.VIDEO_EXCEPTION);
                    onException(3,e);
                    Log.d("video_recording", "audio start codec exception");
                    continue;
                }
            }
            try {
                byte[] audio = mixedAudioQueue.take();
                if (audio == EXIT) {
                    break;
                }
                // The input PTS is the time the chunk leaves the queue.
                encode(audio, getPTSUs());
            } catch (Exception e) {
                // An encode failure leaves isStart true, so the loop moves on to the next chunk
                // without restarting the codec.
                onException(4,e);
                e.printStackTrace();
            }
        }
        // Chunks still queued at this point are never encoded.
        stopMediaCodec();
    }
}
