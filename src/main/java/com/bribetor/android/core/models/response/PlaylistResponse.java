/*
 * Jackson wrapper around a single Playlist. The playlist stays null when the JSON lacks it, and
 * other fields are ignored.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bribetor.android.core.models.music.Playlist;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistResponse {
    private Playlist playlist;

    public Playlist getPlaylist() {
        return playlist;
    }
}
