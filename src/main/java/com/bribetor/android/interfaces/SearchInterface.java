/*
 * Callbacks a search screen calls on its host: set action bar and status bar opacity by an int
 * percent, open an artist or album with its on-screen image view, or show fuller song, artist and
 * album lists.
 */
package com.bribetor.android.interfaces;

import android.widget.ImageView;

import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.models.music.Artist;
import com.bribetor.android.core.models.music.Song;

import java.util.ArrayList;

public interface SearchInterface
{
    void setActionBarOpacity(int percent);

    void setStatusBarOpacity(int percent);

    void showArtist(Artist artist, ImageView profile);

    void showAlbum(Album album, ImageView albumArt);

    void showMoreSongs(ArrayList<Song> songs);

    void showMoreArtists(ArrayList<Artist> artists);

    void showMoreAlbums(ArrayList<Album> albums);
}
