/*
 * Wraps a response status with one nested Song, which Jackson builds using the key mappings
 * declared on Song.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bribetor.android.core.models.music.Song;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SongDetailsResponse {
    private String status;
    private Song song;

    public String getStatus() {
        return status;
    }

    public Song getSong() {
        return song;
    }
}
