package com.bribetor.android.core.events.playback;

/**
 * Signals that playback began; the flag tells whether it will play or stay paused.
 */
public class SongPlaybackInitiated {
    private boolean isPlaying;

    public SongPlaybackInitiated(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
