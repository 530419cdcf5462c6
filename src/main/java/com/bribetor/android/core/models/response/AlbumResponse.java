/*
 * Jackson model of an album's songs. Unknown fields are skipped, and songs stays an empty list
 * when the field is missing.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bribetor.android.core.models.music.Song;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlbumResponse {
    private ArrayList<Song> songs = new ArrayList<>();

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
