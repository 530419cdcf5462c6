/*
 * Serializable Jackson model of an artist that skips unknown JSON fields; equality and hashing
 * compare only the id, ignoring the name and art URL.
 */
package com.bribetor.android.core.models.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Artist implements Serializable {
    private String name, id, artistArtUrl;

    public String getArtistArtUrl() {
        return artistArtUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Artist artist = (Artist) o;

        // A null id on this artist throws NullPointerException here and in hashCode.
        return id.equals(artist.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
