/*
 * Asks for a song to leave playback, giving the reason as a Type (error, skip, finish or voted
 * out) together with the Source that raised it.
 */
package com.bribetor.android.core.events.request;

import com.bribetor.android.core.models.music.Song;

public class RequestSkip {
    private Source source;
    private Song song;
    private Type type;

    public Source getSource() {
        return source;
    }

    public Song getSong() {
        return song;
    }

    public Type getType() {
        return type;
    }

    public RequestSkip(Song s, Type type, Source source) {
        this.source = source;
        this.song = s;
        this.type = type;
    }

    public enum Source {
        Overflow, Notification, Main_Player, Player_Internal
    }

    /**
     * Type is kept apart from Source, so any source can be paired with any reason.
     */
    public enum Type {
        Error, Skip, Finish, Voted_Out
    }

}
