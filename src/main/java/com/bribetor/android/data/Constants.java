package com.bribetor.android.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Constants {
    public static final String NAMESPACE = "urn:x-cast:com.bribetor";
    /**
     * A volume step of 0.05, about twenty steps across a 0 to 1 range.
     */
    public static final double VOLUME_INCREMENT = 0.05;
    public static final String apiVer = "1.0";
    public static final String CAST_APP_ID = "0A59333F";

    public enum ResultText {
        NO_QUERY, NO_RESULTS, NONE
    }

    public enum VoteState {
        DOWNVOTE, NOVOTE;
    }

    private static final String ID_KEY = "android_id";
    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * Reads android_id from the gservices provider and returns it as hex, for example 255 becomes
     * "ff". Returns null if there is no such provider, no row, fewer than two columns, or a value
     * that is not a number.
     */
    public static String getAndroidId(Context ctx) {
        String[] params = {ID_KEY};
        Cursor c = ctx.getContentResolver().query(URI, null, null, params, null);
        if (c == null)
            return null;
        try {
            if (!c.moveToFirst() || c.getColumnCount() < 2)
                return null;
            return Long.toHexString(Long.parseLong(c.getString(1)));
        } catch (NumberFormatException e) {
            return null;
        } finally {
            c.close();
        }
    }
}
