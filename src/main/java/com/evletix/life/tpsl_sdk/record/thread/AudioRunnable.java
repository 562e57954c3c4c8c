/*
 * Captures 16 kHz mono 16-bit PCM from the microphone in a worker loop, encodes it to AAC with a
 * MediaCodec, and hands the encoded samples, as track 1, to a MediaMuxerRunnable held by weak
 * reference. Whenever isStart is false, run() tears down and rebuilds the codec and recorder. It
 * then reads 1024-byte frames and may amplify them in place. It may also send them base64-encoded
 * as JSON over the WebSocket manager, and it feeds them to encode(). Other threads steer the loop
 * only through the volatile flags set by setAmplify, startRecognition, stopRecognition and exit.
 * Once exit ends the loop, run releases the recorder and codec.
 */
package com.evletix.life.tpsl_sdk.record.thread;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.evletix.life.tpsl_sdk.service.WSManager;
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogContent;
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogData;
import com.evletix.life.tpsl_sdk.utils.DateUtils;
import com.evletix.life.tpsl_sdk.utils.StringUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class AudioRunnable implements Runnable {

    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    /**
     * Together with SAMPLES_PER_FRAME this gives the preferred AudioRecord buffer of 25 × 1024 =
     * 25600 bytes.
     */
    private static final int FRAMES_PER_BUFFER = 25;
    private static final int SAMPLE_RATE = 16000;
    /**
     * MediaCodec dequeue timeouts are in microseconds, so each dequeue waits at most 10 ms.
     */
    private static final int TIME_OUT = 10000;
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Used as a byte count: the run buffer and each read are 1024 bytes, which is 512 16-bit mono
     * samples, or 32 ms at 16 kHz.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int BIT_RATE = 256000;

    private MediaCodecInfo codecInfo;
    private MediaFormat mediaFormat;
    private MediaCodec mediaCodec;
    private MediaCodec.BufferInfo bufferInfo;
    private AudioRecord audioRecord;
    private WeakReference<MediaMuxerRunnable> mediaMuxerThread;
    private LogRunnableCallback callback;
    /**
     * Timestamp of the last sample given to the muxer; getPTSUs never returns less than this.
     */
    private long preOutputPTSUs = 0;
    private volatile boolean isExit = false;
    /**
     * While false, run() rebuilds the codec and recorder before reading; stopMediaCodec always
     * clears it.
     */
    private volatile boolean isStart = false;
    private volatile boolean amplify = false;
    private volatile boolean startRecognition = false;
    /**
     * Passed along with every recognition frame for as long as startRecognition is set.
     */
    private volatile boolean isLast = false;

    public AudioRunnable(WeakReference<MediaMuxerRunnable> mediaMuxerThread, LogRunnableCallback callback) {
        this.mediaMuxerThread = mediaMuxerThread;
        this.callback = callback;
        bufferInfo = new MediaCodec.BufferInfo();
        // Only the format is prepared here; the codec and recorder are created later on the run
        // thread.
        init();
    }

    /**
     * From the next frame on, each frame read is also sent for speech recognition, with last
     * attached to it.
     */
    public void startRecognition(Boolean last) {
        this.startRecognition = true;
        this.isLast = last;
    }

    public void stopRecognition() {
        this.startRecognition = false;
        this.isLast = false;
    }

    public void setAmplify(boolean isAmplify) {
        amplify = isAmplify;
    }

    /**
     * The reported text is "<type>_<stack trace>_<date>" with the error flag set; the type codes
     * used here are 3 for start, 4 for encode and 8 for stop.
     */
    private void onException(int type, Exception e) {
        if (callback != null) {
            String exceptionInfoStr = StringUtils.INSTANCE.stacktrace2String(e);
            callback.onException(type + "_" + exceptionInfoStr + "_" + DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis()), true);
        }
    }

    /**
     * Plain log lines go through the same callback method, with the error flag false.
     */
    private void onAddLog(String msg) {
        if (callback != null) {
            String logInfoStr = DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis()) + "_" +msg;
            callback.onException(logInfoStr, false);
        }
    }

    private void init() {

        codecInfo = selectAudioCodec(MIME_TYPE);
        // With no encoder for the MIME type, mediaFormat stays null.
        if (codecInfo == null) {
            return;
        }

        mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
    }

    /**
     * Returns the first encoder in codec-list order whose supported types match
     * case-insensitively, or null.
     */
    private MediaCodecInfo selectAudioCodec(String mimeType) {
        // find the first encoder that supports mime.
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    private void startMediaCodec() throws IOException {

        if (mediaCodec != null) {
            return;
        }

        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        onAddLog("audio codec start");
        Log.d("video_recording", "audio codec start");

        // The recorder starts only after the codec is running, and isStart is set last, so a throw
        // from any step leaves it false and run() tries again.
        prepareAudioRecord();

        isStart = true;
    }

    private void prepareAudioRecord() {
        // A recorder from an earlier start is stopped and released before a new one is opened.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
        // Example: a minimum of 30000 bytes exceeds 25600, giving (29 + 1) × 1024 × 2 = 61440
        // bytes.
        if (bufferSize < minBufferSize) {
            bufferSize = ((minBufferSize / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
        }

        audioRecord = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();

        Log.d("video_recording", "audio record start");

        onAddLog("audio record start");
    }

    private void stopMediaCodec() {

        try {
            if (audioRecord != null) {
                // A recorder that failed to initialize is released without being stopped.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;

                Log.d("video_recording", "audio record stop");

                onAddLog("audio record stop");
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.d("video_recording", "audio record exception");
            }

            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } finally {
                    // The field is nulled in finally even if stop() throws, so startMediaCodec's
                    // null guard lets a fresh codec be built.
                    MediaCodec codec = mediaCodec;
                    mediaCodec = null;
                    codec.release();
                }

                Log.d("video_recording", "audio media codec stop");

                onAddLog("audio media codec stop");
            }
        } catch (Exception e) {
            Log.d("video_recording", "audio stop media codec exception");
            onException(8, e);
        } finally {
            // Clearing isStart in every case makes run() rebuild everything on its next pass
            // unless isExit is set.
            isStart = false;
        }
    }

    public void exit() {
        // The run loop sees this at its next check and releases the codec and recorder itself.
        isExit = true;

        Log.d("video_recording", "audio thread exit");

        onAddLog("audio thread exit");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void encode(ByteBuffer byteBuffer, int length, long presentationTimeUs) {

        if (isExit) {
            return;
        }

        // If no input buffer frees up within 10 ms, this frame is dropped, but pending output is
        // still drained below.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIME_OUT);
        if (inputBufferIndex >= 0) {
            final ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
            if (inputBuffer == null) {
                throw new RuntimeException();
            }
            inputBuffer.clear();
            // Copies the caller buffer from position to limit; run() flips it first, so exactly
            // readBytes bytes go in.
            inputBuffer.put(byteBuffer);

            // A non-positive length queues an empty end-of-stream buffer; run() only calls this
            // with positive reads.
            if (length <= 0) {
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
            }
        }

        MediaMuxerRunnable mediaMuxerRunnable = mediaMuxerThread.get();
        // If the muxer has been collected, encoded output is left in the codec and not drained.
        if (mediaMuxerRunnable == null) {
            return;
        }

        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIME_OUT);

        Log.d("video_recording", "audio start outputBufferIndex = " + outputBufferIndex);

        // The first dequeue result is handled too. Draining continues until a negative code other
        // than a format change is returned, and each call may wait up to 10 ms.
        do {

            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                onAddLog("audio setMediaFormat");

                Log.d("video_recording", "audio info output format changed");

                // Track index 1 tells the muxer that both this format and the later samples are
                // audio.
                mediaMuxerRunnable.setMediaFormat(1, mediaCodec.getOutputFormat());
            } else if (outputBufferIndex >= 0) {

                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                    Log.d("video_recording", "audio buffer flag codec config");

                    // Codec config data gets size 0, so it is released without being written as a
                    // sample.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // The codec's timestamp is replaced by the monotonic clock value from
                    // getPTSUs.
                    bufferInfo.presentationTimeUs = getPTSUs();

                    Log.d("video_recording", "audio add muxerData");

                    // The codec buffer is handed back by releaseOutputBuffer below, so the muxer
                    // gets its own copy of the sample (same offset).
                    ByteBuffer sample = ByteBuffer.allocate(bufferInfo.offset + bufferInfo.size);
                    ((java.nio.Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    ((java.nio.Buffer) outputBuffer).position(bufferInfo.offset);
                    ((java.nio.Buffer) sample).position(bufferInfo.offset);
                    sample.put(outputBuffer);
                    ((java.nio.Buffer) sample).position(bufferInfo.offset);
                    mediaMuxerRunnable.addMuxerData(
                            new MediaMuxerRunnable.MuxerData(1, sample, bufferInfo));
                    preOutputPTSUs = bufferInfo.presentationTimeUs;
                }
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }

            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIME_OUT);
        } while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
    }

    /**
     * Example: if the previous output was at 5000000 µs and nanoTime gives 4999000 µs, 5000000 is
     * returned, so timestamps never go backwards.
     */
    private long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        if (result < preOutputPTSUs) {
            result = preOutputPTSUs;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {

        // AudioRecord.read(ByteBuffer, int) needs a direct buffer.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);

        while (!isExit) {

            if (!isStart) {
                stopMediaCodec();

                try {
                    startMediaCodec();
                } catch (Exception e) {

                    isStart = false;

                    Log.d("video_recording", "audio start codec exception");

                    onException(3, e);
                }
                // Going back to the loop head re-checks isExit before any read; a failed start is
                // retried on the next pass.
                continue;
            }

            if (audioRecord != null) {
                buffer.clear();
                // This read overload leaves the buffer position unchanged at 0, so the position is
                // set explicitly below.
                int readBytes = audioRecord.read(buffer, SAMPLES_PER_FRAME);
                if (readBytes > 0) {

                    //经过处理后在读取一次，这样有效数据就不用都是0
                    if (amplify) {
                        // Takes the whole 1024-byte capacity, not just readBytes.
                        byte[] byteArray = new byte[buffer.limit() - buffer.position()];
                        buffer.get(byteArray);

                        PCMAmplify(byteArray, buffer);
                        // PCMAmplify leaves the position at the end; resetting it lets the
                        // recognition copy and encode see the amplified data.
                        buffer.position(0);
                    }

                    if (startRecognition) {
                        byte[] byteArray = new byte[buffer.limit() - buffer.position()];
                        buffer.get(byteArray);
                        SpeechRecogContent content = new SpeechRecogContent(StringUtils.INSTANCE.decode2Base64(byteArray), isLast);
                        SpeechRecogData recogData = new SpeechRecogData(2, content);
                        String msg = new Gson().toJson(recogData);
                        WSManager.Companion.getInstance().send(msg);
                    }

                    // Setting the position to readBytes and then flipping gives limit = readBytes
                    // and position 0 for encode.
                    buffer.position(readBytes);
                    buffer.flip();

                    try {

                        Log.d("video_recording", "audio encode frame");

                        encode(buffer, readBytes, getPTSUs());
                    } catch (Exception e) {

                        Log.d("video_recording", "audio encode exception");

                        onException(4, e);
                    }
                } else if (readBytes < 0) {
                    // audioThread读取buffer出错
                    if (callback != null) {
                        // Negative read codes are reported as errors, and the loop keeps going.
                        callback.onException("audioThread read buffer error: " + readBytes, true);
                    }
                }
            }
        }

        // Runs once after exit, so the recorder and codec are released on this thread.
        stopMediaCodec();
    }

    /**
     * Treats the bytes as little-endian signed 16-bit samples, multiplies each by 8 and clamps the
     * result. Example: bytes 0x40,0x01 (320) become 2560, written as 0x00,0x0A; 5000 becomes
     * 40000, which clamps to 32767, written as 0xFF,0x7F.
     */
    private void PCMAmplify(byte[] streamBuffer, ByteBuffer buffer) {
        byte bLow, bHig;
        short shValue;
        float fValue;
        int nValue;
        byte[] outBuffer;

        outBuffer = new byte[streamBuffer.length];

        // With an odd byte count, the last output byte stays zero.
        for (int i = 0; i < streamBuffer.length - 1; i = i + 2) {
            bLow = streamBuffer[i];
            bHig = streamBuffer[i + 1];
            shValue = (short) ((bHig << 8) | (bLow & 0xFF));
            fValue = shValue;
            fValue = fValue * 8;

            if (fValue >= 32767.0f) {
                outBuffer[i] = (byte) 0xFF;
                outBuffer[i + 1] = 0x7F;
            } else if (fValue <= -32768.0f) {
                outBuffer[i] = 0x0;
                outBuffer[i + 1] = (byte) 0x80;
            } else {
                nValue = (int) (fValue + 0.5f);             // 四舍五入
                outBuffer[i] = (byte) (nValue & 0xFF);      // 保存小端数据
                outBuffer[i + 1] = (byte) (nValue >> 8 & 0xFF);
            }
        }

        // The result overwrites the buffer from index 0, leaving the position at the end.
        buffer.clear();
        buffer.put(outBuffer);
    }
}
