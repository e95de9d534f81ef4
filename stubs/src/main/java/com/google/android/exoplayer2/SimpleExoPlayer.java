// Stand-in for ExoPlayer 2.7/2.8 (com.google.android.exoplayer2): plain renderer, plays nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Goes through the player states (buffering, then ready) without decoding anything.
 * Listeners hear of each change on the main thread, after the call that made it.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long position;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Reports ready one main-loop turn after buffering, having loaded nothing, unlike ExoPlayer,
     * which reaches ready only once media has loaded.
     */
    public void prepare(MediaSource mediaSource) {
        setPlaybackState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                setPlaybackState(STATE_READY);
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Only stores the position and tells no listener, unlike ExoPlayer, which reports a seek
     * through onSeekProcessed.
     */
    public void seekTo(long positionMs) {
        position = positionMs;
    }

    /**
     * Stays at the last seek even while playing, unlike ExoPlayer, whose position advances.
     */
    public long getCurrentPosition() {
        return position;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
