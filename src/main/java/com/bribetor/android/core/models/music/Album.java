/*
 * Serializable Jackson model of an album that skips unknown JSON fields. Equality and hashing use
 * only the id, so two albums with the same id but different names compare equal.
 */
package com.bribetor.android.core.models.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Album implements Serializable {
    private String id, name, artist, artistId, albumArtUrl;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Album album = (Album) o;

        // A null id on this album throws NullPointerException here and in hashCode.
        return id.equals(album.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
