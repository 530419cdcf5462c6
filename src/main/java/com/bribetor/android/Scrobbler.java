/*
 * Sends a play-state broadcast with a song's artist, album, track and duration to any receiver
 * listening for the fixed action string.
 */
package com.bribetor.android;

import android.content.Context;
import android.content.Intent;

import com.bribetor.android.core.models.music.Song;

public class Scrobbler {

    private static final String SLS_BROADCAST_ACTION = "com.adam.aslfms.notify.playstatechanged";

    /**
     * State codes sent in the "state" extra; every caller in this package passes one of these
     * four.
     */
    public static final int START = 0;
    public static final int RESUME = 1;
    public static final int PAUSE = 2;
    public static final int COMPLETE = 3;

    public static void sendBroadcast(Context context, Song song, int state, int duration) {
        // A null song sends nothing, which lets callers pass a previous song that may not exist,
        // such as the first COMPLETE.
        if (song != null) {
            Intent i = new Intent(SLS_BROADCAST_ACTION);
            i.putExtra("state", state);
            i.putExtra("app-name", context.getString(R.string.qcast_app_name));
            i.putExtra("app-package", context.getPackageName());
            i.putExtra("artist", song.getArtist());
            i.putExtra("album", song.getAlbum());
            i.putExtra("track", song.getTitle());
            i.putExtra("duration", duration);
            context.sendBroadcast(i);
        }
    }
}
