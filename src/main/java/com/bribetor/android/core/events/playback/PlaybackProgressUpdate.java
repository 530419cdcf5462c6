/*
 * Reports playback progress as a current position and a total duration, both longs in the sender's
 * unit, fixed at construction.
 */
package com.bribetor.android.core.events.playback;

public class PlaybackProgressUpdate {
    private long currentPosition, duration;

    public PlaybackProgressUpdate(long currentPosition, long duration) {
        this.currentPosition = currentPosition;
        this.duration = duration;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public long getDuration() {
        return duration;
    }
}
