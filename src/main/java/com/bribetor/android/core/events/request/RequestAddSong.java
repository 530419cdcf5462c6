/*
 * Asks for a song to be added, naming the screen or action that triggered it and an optional
 * priority of unspecified type.
 */
package com.bribetor.android.core.events.request;

import com.bribetor.android.core.models.music.Song;

public class RequestAddSong {
    private Source source;
    private Song song;
    private Object priority;

    public Source getSource() {
        return source;
    }

    /**
     * Delegates with a null priority, so getPriority returns null when none was given.
     */
    public RequestAddSong(Song song, Source source) {
        this(song, null, source);
    }

    public RequestAddSong(Song song, Object priority, Source source) {
        this.song = song;
        this.source = source;
        this.priority = priority;
    }

    public Song getSong() {
        return song;
    }

    public Object getPriority() {
        return priority;
    }

    public enum Source {
        Search_Main, More_Songs, Artist_Detail, Album_Detail, Playlist, Intent, Undo
    }
}
