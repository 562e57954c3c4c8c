package com.evletix.life.tpsl_sdk.rtc.record;

import android.util.Log;

import com.evletix.life.tpsl_sdk.service.WSManager;
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogContent;
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogData;
import com.evletix.life.tpsl_sdk.utils.StringUtils;
import com.google.gson.Gson;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 实时语音识别数据发送：mixes the meeting's microphone frames with the played-back frames (both
 * 16 kHz mono 16-bit PCM, as set with setAudioFrameCallbackFormat) and streams the mix over the
 * websocket as SpeechRecogData(type 2) until stopSpeechRecognition. Frames added after that
 * (the next answer) are streamed again; exit ends the thread.
 */
public class SpeechRecognitionRunnable implements Runnable {

    private static final String TAG = "speech_recognition";

    /** Marker that wakes run() for exit; compared by identity. */
    private static final byte[] EXIT = new byte[0];

    private final BlockingQueue<byte[]> micQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> mediaQueue = new LinkedBlockingQueue<>();

    private volatile boolean isExit = false;
    private volatile boolean recognizing = true;

    private final Gson gson = new Gson();

    public void addMicAudioData(byte[] data) {
        if (data == null || isExit) return;
        recognizing = true;
        micQueue.offer(data);
    }

    public void addMediaAudioData(byte[] data) {
        if (data == null || isExit) return;
        mediaQueue.offer(data);
    }

    /**
     * Ends the current answer: queued audio is dropped and nothing is sent until new frames come.
     */
    public void stopSpeechRecognition() {
        recognizing = false;
        micQueue.clear();
        mediaQueue.clear();
    }

    public void exit() {
        isExit = true;
        recognizing = false;
        micQueue.clear();
        mediaQueue.clear();
        micQueue.offer(EXIT);
    }

    @Override
    public void run() {
        while (!isExit) {
            byte[] mic;
            try {
                mic = micQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (mic == null || mic == EXIT || isExit) continue;
            byte[] media = mediaQueue.poll();
            byte[] pcm = media == null ? mic : mix(mic, media);
            if (!recognizing) continue;
            try {
                SpeechRecogContent content = new SpeechRecogContent(StringUtils.INSTANCE.decode2Base64(pcm), false);
                WSManager.Companion.getInstance().send(gson.toJson(new SpeechRecogData(2, content)));
            } catch (Exception e) {
                Log.d(TAG, "send speech data exception: " + e.getMessage());
            }
        }
        Log.d(TAG, "speech recognition thread exit");
    }

    /**
     * Sums two 16-bit little-endian mono blocks sample by sample, each halved so the sum cannot
     * overflow; the longer block's tail is kept as it is.
     */
    private static byte[] mix(byte[] mic, byte[] media) {
        byte[] result = mic.length >= media.length ? mic.clone() : media.clone();
        int n = Math.min(mic.length, media.length) / 2;
        for (int i = 0; i < n; i++) {
            short a = (short) ((mic[2 * i] & 0xff) | (mic[2 * i + 1] << 8));
            short b = (short) ((media[2 * i] & 0xff) | (media[2 * i + 1] << 8));
            int s = (a >> 1) + (b >> 1);
            result[2 * i] = (byte) (s & 0xff);
            result[2 * i + 1] = (byte) ((s >> 8) & 0xff);
        }
        return result;
    }
}
