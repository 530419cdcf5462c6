/*
 * Wraps a MediaPlayer in a state machine that uses ExoPlayer's state constants. prepare builds the
 * player and starts async preparation (PREPARING); onPrepared moves to READY, onCompletion to
 * ENDED, and release back to IDLE. playWhenReady is stored at once but applied only once READY.
 * Each state change, and each playWhenReady change, is broadcast to the listeners.
 */
package com.bribetor.android.core.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.android.exoplayer.ExoPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio player on Android's MediaPlayer that reports ExoPlayer states and errors to its listeners.
 * The player is made on the calling (main) thread, so its callbacks arrive there too.
 */
public class QCastPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);
    }

    private final ExtractorRendererBuilder rendererBuilder;
    /**
     * Copy-on-write, so a listener can be added while a notification loop is running.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer player;
    private boolean playWhenReady;
    private int state = ExoPlayer.STATE_IDLE;

    public QCastPlayer(ExtractorRendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Register listeners before calling this. The PREPARING notice and any setup failure reach
     * only the listeners already added. A failure leaves the state unchanged.
     */
    public void prepare() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            rendererBuilder.buildRenderers(player);
            player.prepareAsync();
            setState(ExoPlayer.STATE_PREPARING);
        } catch (Exception e) {
            for (Listener listener : listeners) {
                listener.onError(e);
            }
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Before READY the flag is only stored, and onPrepared applies it. The setState call then
        // rebroadcasts the current state so listeners see the new flag.
        if (state == ExoPlayer.STATE_READY) {
            startOrPause();
        }
        setState(state);
    }

    private void startOrPause() {
        if (playWhenReady) {
            player.start();
        } else if (player.isPlaying()) {
            player.pause();
        }
    }

    public long getCurrentPosition() {
        // MediaPlayer positions are read only once prepared, so IDLE and PREPARING give 0.
        return state == ExoPlayer.STATE_READY || state == ExoPlayer.STATE_ENDED ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return state == ExoPlayer.STATE_READY || state == ExoPlayer.STATE_ENDED ? player.getDuration() : 0;
    }

    public void release() {
        // Listeners are cleared first, so no one hears about the teardown. A later prepare builds
        // a fresh MediaPlayer.
        listeners.clear();
        if (player != null) {
            player.release();
            player = null;
        }
        state = ExoPlayer.STATE_IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = ExoPlayer.STATE_READY;
        startOrPause();
        setState(state);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (Listener listener : listeners) {
            listener.onError(new Exception("MediaPlayer error " + what + ", " + extra));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion. The state is left as it was.
        return true;
    }

    private void setState(int state) {
        this.state = state;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }
}
