package com.bribetor.android.core.models.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's songs; containsLocal tells that some of its songs are local files left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Playlist {
    private List<Song> songs = new ArrayList<>();
    @JsonProperty("containsLocal")
    private boolean containsLocal;

    public List<Song> getSongs() {
        return songs;
    }

    public boolean containsLocal() {
        return containsLocal;
    }
}
