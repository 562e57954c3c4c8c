// Stand-in for the Tencent TRTC SDK's background-music player: plays a local audio file with
// android.media.MediaPlayer and reports start / progress / completion to the music observer on the
// main thread. A file the player cannot open is reported as started and completed with an error
// code, so callers waiting for completion go on. (The stand-in has no audio engine, so a
// "published" clip is played locally only, not mixed into the outgoing stream.)
package com.tencent.liteav.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TXAudioEffectManager {

    /** One clip to play. */
    public static class AudioMusicParam {
        public int id;
        public String path;
        public int loopCount;
        public boolean publish;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    /** errCode reported when the file cannot be opened or played. */
    public static final int ERR_MUSIC_OPEN_FAILED = -4001;

    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, TXMusicPlayObserver> observers = new HashMap<>();
    private final Map<Integer, MediaPlayer> players = new HashMap<>();

    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        synchronized (observers) {
            if (observer == null) observers.remove(id);
            else observers.put(id, observer);
        }
    }

    private TXMusicPlayObserver observer(int id) {
        synchronized (observers) {
            return observers.get(id);
        }
    }

    public boolean startPlayMusic(final AudioMusicParam param) {
        if (param == null) return false;
        final int id = param.id;
        stopPlayMusic(id);
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(param.path);
            player.setLooping(false);
            player.setOnCompletionListener(mp -> {
                if (param.loopCount > 0) {
                    // The repeat count is taken down on the caller's own AudioMusicParam, so
                    // passing the same object again plays fewer repeats; the SDK reads the param
                    // and leaves its fields as they were.
                    param.loopCount--;
                    mp.seekTo(0);
                    mp.start();
                    return;
                }
                release(id, mp);
                TXMusicPlayObserver o = observer(id);
                if (o != null) o.onComplete(id, 0);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                release(id, mp);
                TXMusicPlayObserver o = observer(id);
                if (o != null) o.onComplete(id, what == 0 ? ERR_MUSIC_OPEN_FAILED : -Math.abs(what));
                return true;
            });
            player.setOnPreparedListener(mp -> {
                mp.start();
                TXMusicPlayObserver o = observer(id);
                if (o != null) o.onStart(id, 0);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (players.get(id) != mp) return;
                        TXMusicPlayObserver ob = observer(id);
                        try {
                            if (ob != null && mp.isPlaying()) {
                                ob.onPlayProgress(id, mp.getCurrentPosition(), mp.getDuration());
                            }
                        } catch (IllegalStateException ignored) {
                            return;
                        }
                        mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
                    }
                }, PROGRESS_INTERVAL_MS);
            });
            players.put(id, player);
            player.prepareAsync();
            return true;
        } catch (Exception e) {
            players.remove(id);
            player.release();
            mainHandler.post(() -> {
                TXMusicPlayObserver o = observer(id);
                if (o != null) {
                    o.onStart(id, ERR_MUSIC_OPEN_FAILED);
                    o.onComplete(id, ERR_MUSIC_OPEN_FAILED);
                }
            });
            return false;
        }
    }

    public void stopPlayMusic(int id) {
        MediaPlayer player = players.remove(id);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
    }

    private void release(int id, MediaPlayer mp) {
        if (players.get(id) == mp) players.remove(id);
        mp.release();
    }
}
