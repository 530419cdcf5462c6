/*
 * Carries a list of songs to add at once.
 */
package com.bribetor.android.core.events.request;

import com.bribetor.android.core.models.music.Song;

import java.util.ArrayList;
import java.util.List;

public class RequestBulkAddSongs {
    /**
     * The constructor overwrites this initializer, so the field holds the caller's list itself, or
     * null if null was passed.
     */
    private List<Song> mSongsToAdd = new ArrayList<>();

    public RequestBulkAddSongs(List<Song> songs) {
        mSongsToAdd = songs;
    }

    public List<Song> getSongsToAdd() {
        return mSongsToAdd;
    }
}
