// Stand-in for the Tencent TRTC SDK's TRTCCloud (its native audio/video engine cannot run here).
// What it does for real, in this process:
//  - room membership: every TRTCCloud that entered a room is kept in a process-wide table; the
//    others in the room are told when a user enters or leaves (onRemoteUserEnterRoom /
//    onRemoteUserLeaveRoom) and whether its audio/camera is on;
//  - local audio: startLocalAudio records the host's microphone with android.media.AudioRecord
//    (48 kHz mono, 20 ms blocks, paced in real time) and hands every block to the audio-frame
//    listener in the formats set for it; the mic volume is reported by onUserVoiceVolume;
//  - video: no camera engine; the bound render view only shows whose picture it is.
// A second participant in the same process is made with createSubCloud().
package com.tencent.trtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TRTCCloud {

    /** Error codes reported by the stand-in. */
    public static final int ERR_ENTER_ROOM_PARAM_NULL = -3316;
    public static final int ERR_USER_ID_INVALID = -3319;
    public static final int ERR_MIC_START_FAIL = -1302;

    /** Native capture format of the stand-in's microphone. */
    private static final int CAPTURE_RATE = 48000;
    private static final int BLOCK_MS = 20;

    /** roomId -> (userId -> cloud), in entering order. */
    private static final Map<Integer, LinkedHashMap<String, TRTCCloud>> ROOMS = new HashMap<>();

    private static TRTCCloud shared;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TXAudioEffectManager audioEffectManager = new TXAudioEffectManager();

    private volatile TRTCCloudListener listener;
    private volatile TRTCCloudListener.TRTCAudioFrameListener audioFrameListener;
    private volatile TRTCCloudDef.TRTCAudioFrameCallbackFormat capturedRawFormat;
    private volatile TRTCCloudDef.TRTCAudioFrameCallbackFormat localProcessedFormat;
    private volatile TRTCCloudDef.TRTCAudioFrameCallbackFormat mixedPlayFormat;

    private String userId;
    private int roomId = -1;
    private boolean audioOn;
    private boolean videoOn;
    private int audioRoute = TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER;
    private volatile int volumeIntervalMs;
    private volatile Thread captureThread;

    protected TRTCCloud(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (shared == null) shared = new TRTCCloud(context);
        return shared;
    }

    public static synchronized void destroySharedInstance() {
        if (shared != null) {
            shared.exitRoom();
            shared.listener = null;
            shared.audioFrameListener = null;
            shared = null;
        }
    }

    /** Another participant of this process (e.g. a second user in the same room). */
    public TRTCCloud createSubCloud() {
        return new TRTCCloud(context);
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    // ------------------------------------------------------------------ room

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        final long start = SystemClock.elapsedRealtime();
        if (params == null) {
            postEnterResult(ERR_ENTER_ROOM_PARAM_NULL);
            return;
        }
        // Only a null or empty userId is rejected here. sdkAppId and userSig are never checked and
        // the scene argument is ignored, whereas the SDK refuses to enter a room when the
        // signature does not verify.
        if (params.userId == null || params.userId.isEmpty()) {
            postEnterResult(ERR_USER_ID_INVALID);
            return;
        }
        if (roomId != -1) exitRoom();
        ArrayList<TRTCCloud> others;
        TRTCCloud replaced;
        synchronized (ROOMS) {
            LinkedHashMap<String, TRTCCloud> room = ROOMS.get(params.roomId);
            if (room == null) {
                room = new LinkedHashMap<>();
                ROOMS.put(params.roomId, room);
            }
            // The same userId entering again replaces its older connection.
            replaced = room.remove(params.userId);
            others = new ArrayList<>(room.values());
            room.put(params.userId, this);
            userId = params.userId;
            roomId = params.roomId;
        }
        if (replaced != null && replaced != this) replaced.kicked();
        for (TRTCCloud other : others) {
            other.onPeerEntered(this);
            this.onPeerEntered(other);
        }
        long cost = Math.max(1, SystemClock.elapsedRealtime() - start);
        postEnterResult(cost);
    }

    public void exitRoom() {
        final int oldRoom;
        ArrayList<TRTCCloud> others = new ArrayList<>();
        synchronized (ROOMS) {
            oldRoom = roomId;
            if (oldRoom != -1) {
                LinkedHashMap<String, TRTCCloud> room = ROOMS.get(oldRoom);
                if (room != null) {
                    if (room.get(userId) == this) room.remove(userId);
                    others.addAll(room.values());
                    if (room.isEmpty()) ROOMS.remove(oldRoom);
                }
            }
            roomId = -1;
        }
        stopLocalAudio();
        stopLocalPreview();
        if (oldRoom == -1) {
            post(l -> l.onExitRoom(0));
            return;
        }
        final String me = userId;
        for (TRTCCloud other : others) other.post(l -> l.onRemoteUserLeaveRoom(me, 0));
        post(l -> l.onExitRoom(0));
    }

    /** Users currently in roomId, in entering order (stand-in helper for the room table). */
    public static ArrayList<String> getRoomUsers(int roomId) {
        synchronized (ROOMS) {
            LinkedHashMap<String, TRTCCloud> room = ROOMS.get(roomId);
            return room == null ? new ArrayList<>() : new ArrayList<>(room.keySet());
        }
    }

    private void kicked() {
        synchronized (ROOMS) {
            roomId = -1;
        }
        stopLocalAudio();
        post(l -> l.onExitRoom(1));
    }

    private void onPeerEntered(TRTCCloud peer) {
        final String peerId = peer.userId;
        final boolean peerAudio = peer.audioOn;
        final boolean peerVideo = peer.videoOn;
        post(l -> {
            l.onRemoteUserEnterRoom(peerId);
            if (peerAudio) l.onUserAudioAvailable(peerId, true);
            if (peerVideo) l.onUserVideoAvailable(peerId, true);
        });
    }

    private ArrayList<TRTCCloud> peers() {
        synchronized (ROOMS) {
            ArrayList<TRTCCloud> list = new ArrayList<>();
            LinkedHashMap<String, TRTCCloud> room = ROOMS.get(roomId);
            if (room != null) {
                for (TRTCCloud c : room.values()) if (c != this) list.add(c);
            }
            return list;
        }
    }

    private void postEnterResult(final long result) {
        post(l -> l.onEnterRoom(result));
    }

    private interface Call {
        void on(TRTCCloudListener l);
    }

    /** Room callbacks go to the main thread, like the SDK's. */
    private void post(final Call call) {
        mainHandler.post(() -> {
            TRTCCloudListener l = listener;
            if (l != null) call.on(l);
        });
    }

    // ------------------------------------------------------------------ video

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        // frontCamera is ignored here, where the SDK opens the front or rear camera by it.
        if (view != null) view.bindStream(userId, true);
        setVideoOn(true);
    }

    public void stopLocalPreview() {
        setVideoOn(false);
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        // streamType is ignored here, while the SDK uses it to pick that user's big, small or
        // substream picture.
        if (view != null) view.bindStream(userId, false);
    }

    /**
     * Empty in this stub, so the view keeps its label and binding, whereas the SDK stops rendering
     * and pulling that user's video.
     */
    public void stopRemoteView(String userId, int streamType) {
    }

    private void setVideoOn(boolean on) {
        if (videoOn == on) return;
        videoOn = on;
        final String me = userId;
        for (TRTCCloud peer : peers()) peer.post(l -> l.onUserVideoAvailable(me, on));
    }

    // ------------------------------------------------------------------ audio

    /** Speaker or earpiece, through the host's AudioManager. */
    public void setAudioRoute(int route) {
        audioRoute = route;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setSpeakerphoneOn(route == TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
        volumeIntervalMs = Math.max(0, intervalMs);
    }

    public void setAudioFrameListener(TRTCCloudListener.TRTCAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    public int setCapturedRawAudioFrameCallbackFormat(TRTCCloudDef.TRTCAudioFrameCallbackFormat format) {
        if (!valid(format)) return -1;
        capturedRawFormat = format;
        return 0;
    }

    public int setLocalProcessedAudioFrameCallbackFormat(TRTCCloudDef.TRTCAudioFrameCallbackFormat format) {
        if (!valid(format)) return -1;
        localProcessedFormat = format;
        return 0;
    }

    public int setMixedPlayAudioFrameCallbackFormat(TRTCCloudDef.TRTCAudioFrameCallbackFormat format) {
        if (!valid(format)) return -1;
        mixedPlayFormat = format;
        return 0;
    }

    private static boolean valid(TRTCCloudDef.TRTCAudioFrameCallbackFormat f) {
        return f != null && f.sampleRate > 0 && f.sampleRate <= 48000 && (f.channel == 1 || f.channel == 2)
                && f.samplesPerCall >= 0;
    }

    /**
     * quality is ignored and capture is always 48 kHz mono, while the SDK sets its capture and
     * encoding quality (speech, default or music) from this value.
     */
    public void startLocalAudio(int quality) {
        if (captureThread != null) return;
        final AudioRecord record;
        try {
            int min = AudioRecord.getMinBufferSize(CAPTURE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int bytes = Math.max(min, CAPTURE_RATE * 2 * BLOCK_MS / 1000 * 4);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, CAPTURE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bytes);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IllegalStateException("AudioRecord not initialized");
            }
            record.startRecording();
        } catch (Exception | LinkageError e) {
            post(l -> l.onError(ERR_MIC_START_FAIL, "打开麦克风失败: " + e.getMessage(), null));
            return;
        }
        audioOn = true;
        final String me = userId;
        for (TRTCCloud peer : peers()) peer.post(l -> l.onUserAudioAvailable(me, true));
        Thread t = new Thread(() -> captureLoop(record), "trtc-standin-mic");
        captureThread = t;
        t.start();
    }

    public void stopLocalAudio() {
        Thread t = captureThread;
        captureThread = null;
        if (t != null) {
            t.interrupt();
            if (t != Thread.currentThread()) {
                try {
                    t.join(500);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (audioOn) {
            audioOn = false;
            final String me = userId;
            for (TRTCCloud peer : peers()) peer.post(l -> l.onUserAudioAvailable(me, false));
        }
    }

    private void captureLoop(AudioRecord record) {
        final int blockSamples = CAPTURE_RATE * BLOCK_MS / 1000;
        final byte[] block = new byte[blockSamples * 2];
        final Chunker raw = new Chunker();
        final Chunker processed = new Chunker();
        final Chunker play = new Chunker();
        long started = SystemClock.elapsedRealtime();
        long blocks = 0;
        long volumeSum = 0;
        int volumeCount = 0;
        long lastVolume = started;
        try {
            while (captureThread == Thread.currentThread()) {
                int off = 0;
                while (off < block.length) {
                    int n = record.read(block, off, block.length - off);
                    if (n <= 0) break;
                    off += n;
                }
                if (off <= 0) {
                    Thread.sleep(BLOCK_MS);
                    continue;
                }
                if (off < block.length) java.util.Arrays.fill(block, off, block.length, (byte) 0);
                long ts = started + blocks * BLOCK_MS;
                blocks++;

                TRTCCloudListener.TRTCAudioFrameListener fl = audioFrameListener;
                if (fl != null) {
                    for (TRTCCloudDef.TRTCAudioFrame f : raw.feed(block, capturedRawFormat, ts)) fl.onCapturedRawAudioFrame(f);
                    // Processed frames carry the same samples as the raw ones here, whereas the
                    // SDK hands over audio after its own processing, such as echo cancellation and
                    // noise suppression.
                    for (TRTCCloudDef.TRTCAudioFrame f : processed.feed(block, localProcessedFormat, ts)) fl.onLocalProcessedAudioFrame(f);
                    // No remote audio or decoded music reaches the stand-in, so what is played back is silence.
                    byte[] silence = new byte[block.length];
                    for (TRTCCloudDef.TRTCAudioFrame f : play.feed(silence, mixedPlayFormat, ts)) fl.onMixedPlayAudioFrame(f);
                    // Mix of local capture and playback, at the capture format (48 kHz mono).
                    TRTCCloudDef.TRTCAudioFrame all = new TRTCCloudDef.TRTCAudioFrame();
                    all.data = block.clone();
                    all.sampleRate = CAPTURE_RATE;
                    all.channel = 1;
                    all.timestamp = ts;
                    fl.onMixedAllAudioFrame(all);
                }

                if (volumeIntervalMs > 0) {
                    volumeSum += volumeOf(block);
                    volumeCount++;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastVolume >= volumeIntervalMs) {
                        final int volume = (int) (volumeSum / Math.max(1, volumeCount));
                        volumeSum = 0;
                        volumeCount = 0;
                        lastVolume = now;
                        final String me = userId;
                        // Only the local microphone is reported, and totalVolume is that same
                        // value, whereas the SDK lists every user who is speaking, remote ones
                        // included.
                        post(l -> {
                            ArrayList<TRTCCloudDef.TRTCVolumeInfo> list = new ArrayList<>();
                            TRTCCloudDef.TRTCVolumeInfo info = new TRTCCloudDef.TRTCVolumeInfo();
                            info.userId = me;
                            info.volume = volume;
                            list.add(info);
                            l.onUserVoiceVolume(list, volume);
                        });
                    }
                }

                // Paced in real time even where read() returns at once.
                long due = started + blocks * BLOCK_MS - SystemClock.elapsedRealtime();
                if (due > 0) Thread.sleep(due);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            post(l -> l.onError(ERR_MIC_START_FAIL, "麦克风采集异常: " + e.getMessage(), null));
        } finally {
            try {
                record.stop();
            } catch (Exception ignored) {
            }
            record.release();
        }
    }

    /** Volume 0..100 from the RMS of a 16-bit LE mono block. */
    private static int volumeOf(byte[] pcm) {
        int n = pcm.length / 2;
        if (n == 0) return 0;
        double sum = 0;
        for (int i = 0; i < n; i++) {
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / n);
        if (rms < 1) return 0;
        double db = 20 * Math.log10(rms / 32768.0); // -90..0 dBFS
        return (int) Math.max(0, Math.min(100, (db + 60) * 100 / 60));
    }

    /**
     * Converts 48 kHz mono capture blocks to a callback format (linear resampling, channel
     * duplication) and cuts them into frames of samplesPerCall samples.
     */
    private static final class Chunker {
        private short[] pending = new short[0];
        private double pos; // fractional read position into the 48 kHz stream

        ArrayList<TRTCCloudDef.TRTCAudioFrame> feed(byte[] block, TRTCCloudDef.TRTCAudioFrameCallbackFormat fmt, long ts) {
            ArrayList<TRTCCloudDef.TRTCAudioFrame> out = new ArrayList<>();
            int rate = fmt != null ? fmt.sampleRate : CAPTURE_RATE;
            int channels = fmt != null ? fmt.channel : 1;
            int n = block.length / 2;
            short[] in = new short[n];
            for (int i = 0; i < n; i++) in[i] = (short) ((block[2 * i] & 0xff) | (block[2 * i + 1] << 8));
            // resample
            double step = (double) CAPTURE_RATE / rate;
            ArrayList<Short> res = new ArrayList<>();
            while (pos < n) {
                int i0 = (int) pos;
                double frac = pos - i0;
                int s0 = in[i0];
                int s1 = i0 + 1 < n ? in[i0 + 1] : s0;
                res.add((short) Math.round(s0 + (s1 - s0) * frac));
                pos += step;
            }
            pos -= n;
            short[] merged = new short[pending.length + res.size()];
            System.arraycopy(pending, 0, merged, 0, pending.length);
            for (int i = 0; i < res.size(); i++) merged[pending.length + i] = res.get(i);
            int perCall = fmt != null && fmt.samplesPerCall > 0 ? fmt.samplesPerCall : rate * BLOCK_MS / 1000;
            int used = 0;
            while (merged.length - used >= perCall) {
                byte[] data = new byte[perCall * channels * 2];
                for (int i = 0; i < perCall; i++) {
                    short s = merged[used + i];
                    for (int c = 0; c < channels; c++) {
                        int k = (i * channels + c) * 2;
                        data[k] = (byte) (s & 0xff);
                        data[k + 1] = (byte) ((s >> 8) & 0xff);
                    }
                }
                TRTCCloudDef.TRTCAudioFrame f = new TRTCCloudDef.TRTCAudioFrame();
                f.data = data;
                f.sampleRate = rate;
                f.channel = channels;
                f.timestamp = ts;
                out.add(f);
                used += perCall;
            }
            pending = java.util.Arrays.copyOfRange(merged, used, merged.length);
            return out;
        }
    }
}
