/*
 * Jackson model of a response carrying a status string and a list of playlist metadata, with
 * unknown keys skipped.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.bribetor.android.core.models.music.PlaylistMeta;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AllPlaylistsResponse {

    @JsonProperty("status")
    private String status;

    /**
     * Starts as an empty list, so a response without the playlists key yields an empty list rather
     * than null; the setter replaces the list as a whole.
     */
    @JsonProperty("playlists")
    private List<PlaylistMeta> playlists = new ArrayList<>();

    public List<PlaylistMeta> getPlaylistMetas() {
        return playlists;
    }

    public void setPlaylistMetas(List<PlaylistMeta> playlistMetas) {
        this.playlists = playlistMetas;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
