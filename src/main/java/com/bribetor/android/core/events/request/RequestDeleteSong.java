/*
 * Asks for one song to be removed, tagged with what triggered it; Swipe is the enum's only source.
 */
package com.bribetor.android.core.events.request;

import com.bribetor.android.core.models.music.Song;

public class RequestDeleteSong {
    private Source source;
    private Song song;

    public Source getSource() {
        return source;
    }

    public RequestDeleteSong(Song s, Source source) {
        this.source = source;
        this.song = s;
    }

    public Song getSong() {
        return song;
    }

    public enum Source {
        Swipe
    }
}
