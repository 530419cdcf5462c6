package com.bribetor.android.core.models.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist as listed for a user: its id, name and the art of its first albums.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistMeta implements Serializable {
    private String id, name;
    private List<String> albumArt = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getAlbumArt() {
        return albumArt;
    }
}
