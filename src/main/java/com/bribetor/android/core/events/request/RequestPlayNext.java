/*
 * Asks for a song to be moved up to play next, carrying the position it held before the move.
 */
package com.bribetor.android.core.events.request;

import com.bribetor.android.core.models.music.Song;

public class RequestPlayNext {
    private int oldPosition;
    private Song song;

    public RequestPlayNext(Song s, int oldPosition) {
        this.oldPosition = oldPosition;
        song = s;
    }

    public Song getSong() {
        return song;
    }

    public int getOldPosition() {
        return oldPosition;
    }
}
