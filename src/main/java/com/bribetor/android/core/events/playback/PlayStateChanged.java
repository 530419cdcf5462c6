/*
 * Reports the play state as one flag; isPaused is its negation, so exactly one of the two is true.
 */
package com.bribetor.android.core.events.playback;

public class PlayStateChanged {
    private boolean isPlaying;

    public PlayStateChanged(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isPaused() {
        return !isPlaying;
    }
}
