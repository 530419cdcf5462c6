package com.bribetor.android.core.events.playback;

/**
 * Signals that playback began; the flag tells whether it is still preparing.
 */
public class SongPlaybackInitiated {
    private boolean isPreparing;

    public SongPlaybackInitiated(boolean isPreparing) {
        this.isPreparing = isPreparing;
    }

    public boolean isPreparing() {
        return isPreparing;
    }
}
