/*
 * Bundles a song with whether the vote was a downvote and which of two sources produced it; all
 * three values are set in the constructor and only read afterwards.
 */
package com.bribetor.android.core.events.voting;

import com.bribetor.android.core.models.music.Song;

public class VoteEvent {
    public enum Source {
        Main_Player,
        Notification
    }

    /**
     * The false default is always replaced by the constructor argument.
     */
    private boolean didDownvote = false;
    private Source source;
    private Song song;

    public VoteEvent(Song song, boolean didDownvote, Source src) {
        this.didDownvote = didDownvote;
        this.source = src;
        this.song = song;
    }

    public boolean didDownvote() {
        return didDownvote;
    }

    public Song getSong() {
        return song;
    }

    public Source getSource() {
        return source;
    }
}
