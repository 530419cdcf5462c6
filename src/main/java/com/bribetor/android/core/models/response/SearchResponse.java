package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.models.music.Artist;
import com.bribetor.android.core.models.music.Song;

import java.util.ArrayList;

/**
 * The results of one service for a query; the query is echoed so that stale answers can be told
 * apart.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse {
    private String query;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();

    public String getQuery() {
        return query;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public ArrayList<Artist> getArtists() {
        return artists;
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }
}
