/*
 * Jackson model of an artist response holding action and status strings, the artist's name and art
 * URL, and the artist's albums and songs. No key names are declared, so JSON keys match the field
 * names, and unknown keys are skipped.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.models.music.Song;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtistResponse {
    private String action, status, name, artistArtUrl;
    /**
     * Both lists start empty, so missing keys give empty lists rather than null.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public String getAction() {
        return action;
    }

    public String getStatus() {
        return status;
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public String getArtistArtUrl() {
        return artistArtUrl;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

}
