/*
 * Static helpers that open ResultsActivity in one of five modes, each selected by a QCastIntent
 * action and fed by serializable extras. Every public method packs its model objects and strings
 * into a Bundle and hands it to startResultsActivity. That method builds the explicit Intent and
 * starts it with or without transition options.
 */
package com.bribetor.android;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bribetor.android.activities.music.ResultsActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.models.music.Album;
import com.bribetor.android.core.models.music.Artist;
import com.bribetor.android.core.models.music.Song;

import java.util.ArrayList;

public class Navigation {

    public static void showArtist(Context context, Artist artist, String source, ActivityOptions options) {
        Bundle extras = new Bundle();
        // Key names such as "artist" and "service" are the only link to the receiving activity, so
        // they must stay in step with whatever reads them there.
        extras.putSerializable("artist", artist);
        extras.putString("service", source);
        startResultsActivity(context, QConstants.QCastIntent.SHOW_ARTIST_DETAIL, extras, options);
    }

    public static void showMoreArtists(Context context, ArrayList<Artist> artists, String query, String source) {
        Bundle extras = new Bundle();
        // ArrayList is Serializable, so the whole list travels as one extra; every element must be
        // serializable too, or parcelling the Intent fails when the activity is started.
        extras.putSerializable("artists", artists);
        extras.putString("query", query);
        extras.putString("service", source);
        startResultsActivity(context, QConstants.QCastIntent.SHOW_MORE_ARTISTS, extras, null);
    }

    public static void showAlbum(Context context, Album album, String source, ActivityOptions options) {
        Bundle extras = new Bundle();
        extras.putSerializable("album", album);
        extras.putString("service", source);
        startResultsActivity(context, QConstants.QCastIntent.SHOW_ALBUM_DETAIL, extras, options);
    }

    public static void showMoreAlbums(Context context, ArrayList<Album> albums, String query, String source) {
        Bundle extras = new Bundle();
        extras.putSerializable("albums", albums);
        extras.putString("query", query);
        extras.putString("service", source);
        startResultsActivity(context, QConstants.QCastIntent.SHOW_MORE_ALBUMS, extras, null);
    }

    /**
     * Unlike the other helpers, no "service" extra is stored here, so a lookup of that key in this
     * mode finds nothing.
     */
    public static void showMoreSongs(Context context, ArrayList<Song> songs, String query) {
        Bundle extras = new Bundle();
        extras.putSerializable("songs", songs);
        extras.putString("query", query);
        startResultsActivity(context, QConstants.QCastIntent.SHOW_MORE_SONGS, extras, null);
    }

    private static void startResultsActivity(Context context, QConstants.QCastIntent action, Bundle extras, ActivityOptions options) {
        Intent resultIntent = new Intent(context, ResultsActivity.class);
        // The activity class already routes the Intent, so the action is not needed for delivery;
        // it is carried along as the mode marker.
        resultIntent.setAction(action.toString());
        resultIntent.putExtras(extras);
        // A null options value, which every showMore helper passes, starts the activity without a
        // transition bundle.
        if (options != null) {
            context.startActivity(resultIntent, options.toBundle());
        } else {
            context.startActivity(resultIntent);
        }
    }

}
