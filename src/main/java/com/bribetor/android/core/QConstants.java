/*
 * Holds shared constants and static helpers that read the default shared preferences.
 * getSupportedServices and partyHasGoogle read the stored service set. isHost and getUserId
 * compare sanitized account names from Spotify, PlayMusic and SoundCloud, in that order, falling
 * back to the device id. dpToPx depends on density, which QCastApplication sets at startup.
 */
package com.bribetor.android.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.api.SoundCloud;
import com.bribetor.android.core.api.Spotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QConstants {

    private static final String TAG = "QConstants";

    public static final String NAMESPACE = "urn:x-cast:com.bribetor";

    public static final String SUPPORTED_SERVICES_KEY = "supportedServices";

    public static final String SERVICE_NAME_SPOTIFY = "Spotify";
    public static final String SERVICE_NAME_GOOGLE = "Google Play";
    public static final String SERVICE_NAME_SOUNDCLOUD = "SoundCloud";

    /**
     * Maps service ids to display names and is filled once in the static block below.
     */
    public static final Map<String, String> serviceNames;

    static {
        serviceNames = new HashMap<String, String>();
        // The ID_* fields are constant strings, so using them above their declarations still
        // yields their values.
        serviceNames.put(QConstants.ID_GOOGLE, SERVICE_NAME_GOOGLE);
        serviceNames.put(QConstants.ID_SPOTIFY, SERVICE_NAME_SPOTIFY);
        serviceNames.put(QConstants.ID_SOUNDCLOUD, SERVICE_NAME_SOUNDCLOUD);
    }

    // Service ids, used as keys in serviceNames and the supported services set
    public static final String ID_SPOTIFY = "spotify";
    public static final String ID_GOOGLE = "google";
    public static final String ID_SOUNDCLOUD = "soundcloud";

    public static final String SETTINGS_SIGN_IN = "com.bribetor.android.action.SETTINGS_SIGN_IN";
    public static final String ACTION_GUEST_SIGN_IN = "com.bribetor.android.action.ACTION_GUEST_SIGN_IN";
    public static final String ACTION_HOST_SIGN_IN = "com.bribetor.android.action.ACTION_HOST_SIGN_IN";

    public static final String ACTION_UNVOTE = "com.bribetor.android.action.UNVOTE";
    public static final String ACTION_VOTE = "com.bribetor.android.action.DOWNVOTE";

    public static final String ACTION_PLAY = "com.bribetor.android.action.PLAY";
    public static final String ACTION_PAUSE = "com.bribetor.android.action.PAUSE";
    public static final String ACTION_SKIP = "com.bribetor.android.action.SKIP";
    public static final String ACTION_LEAVE_PARTY = "com.bribetor.android.action.ACTION_LEAVE_PARTY";

    public static final String LEAVE_PARTY = "leave party action";
    public static final String NOTIFICATION_LAUNCH = "com.bribetor.android.action.NOTIFICATION_LAUNCH";
    public static final int NOTIFICATION_ID = 452341;

    /**
     * This stays 0 until QCastApplication.onCreate sets it, and dpToPx returns 0 before then.
     */
    public static float density;

    public static enum ResultText {
        NO_QUERY, NO_RESULTS, NONE, NETWORK_ERROR
    }

    public static enum LoginType {
        VERIFY, JOIN, HOST
    }

    public static enum QCastIntent {
        SHOW_ALBUM_DETAIL, SHOW_ARTIST_DETAIL, SHOW_MORE_ALBUMS, SHOW_MORE_SONGS, SHOW_MORE_ARTISTS
    }

    public static List<String> getSupportedServices(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null default tells an absent set apart from an empty one.
        Set<String> stringSet = sharedPrefs.getStringSet(SUPPORTED_SERVICES_KEY, null);
        List<String> supportedServices = new ArrayList<>(3);
        if (stringSet == null) {
            // We're running with old-style server settings, use the "type" value
            supportedServices.add(sharedPrefs.getString("type", null));
        } else { // Now we're supporting multiple services
            supportedServices.addAll(stringSet);
            // SoundCloud is moved to the end, and the other ids keep the set's iteration order.
            // For example, {soundcloud, spotify} gives [spotify, soundcloud].
            if (supportedServices.contains(ID_SOUNDCLOUD)) {
                supportedServices.remove(ID_SOUNDCLOUD);
                supportedServices.add(ID_SOUNDCLOUD);
            }
        }

        return supportedServices;
    }

    public static boolean partyHasGoogle(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If the set is absent, the empty default makes this false.
        Set<String> stringSet = sharedPrefs.getStringSet(SUPPORTED_SERVICES_KEY, new HashSet<String>());
        return stringSet.contains(ID_GOOGLE);
    }

    public static boolean isHost(Context context) {

        // TV device is the host
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A TV-mode device is treated as host without any stored hostId.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;

        // We get the hostId from storage in the preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String hostId = preferences.getString("hostId", null);
        // Without a stored hostId, only a TV can be host.
        if (hostId == null)
            return false;
        // We're logged in through Spotify and it matches
        if (Spotify.userSignedIn() && Spotify.getSpotifyAccountName() != null &&
                hostId.equals(firebaseSanitize(Spotify.getSpotifyAccountName())))
            return true;
            // The user is signed in to Google Play Music and the hostId matches
        else if (PlayMusic.userSignedIn() && PlayMusic.getGoogleAccountName() != null &&
                hostId.equals(firebaseSanitize(PlayMusic.getGoogleAccountName())))
            return true;
            // The user is signed in to SoundCloud and the hostId matches
        else if (SoundCloud.userSignedIn() && SoundCloud.getSoundCloudAccountName() != null &&
                hostId.equals(firebaseSanitize(SoundCloud.getSoundCloudAccountName())))
            return true;
            // The hostId matches our android_id
        else
            return hostId.equals(getAndroidId(context));
    }

    public static String getPartyUrlSimple(Context context, SharedPreferences prefs) {
        String castApp = prefs.getString(context.getString(R.string.cast_app_id), null);
        String partyUrl = null;
        // The stored cast app id picks the dev or prod short URL; any other id, or none, returns
        // null.
        if (context.getString(R.string.dev_cast_app).equals(castApp))
            partyUrl = "dev.qca.st/p/";
        else if (context.getString(R.string.prod_cast_app).equals(castApp))
            partyUrl = "qca.st/p/";
        return partyUrl;
    }

    private static final String ID_KEY = "android_id";

    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * Reads android_id from the Google services content provider and turns its decimal value into
     * hex, so "12345" becomes "3039". Any exception, such as a null cursor, a missing column or a
     * number that will not parse, falls back to Settings.Secure.ANDROID_ID.
     */
    public static String getAndroidId(Context ctx) {
        try {
            String[] params = {ID_KEY};
            Cursor c = ctx.getContentResolver().query(URI, null, null, params, null);
            if (!c.moveToFirst() || c.getColumnCount() < 2) {
                c.close();
            }
            String gsfId = Long.toHexString(Long.parseLong(c.getString(1)));
            c.close();
            return gsfId;
        } catch (Exception e) {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * Uses the same service order as isHost, so a host's stored hostId matches what isHost
     * compares.
     */
    public static String getUserId(Context ctx) {
        // Try Spotify first
        if (Spotify.userSignedIn() && Spotify.getSpotifyAccountName() != null)
            return firebaseSanitize(Spotify.getSpotifyAccountName());
            // Then Google
        else if (PlayMusic.userSignedIn() && PlayMusic.getGoogleAccountName() != null)
            return firebaseSanitize(PlayMusic.getGoogleAccountName());
        else if (SoundCloud.userSignedIn() && SoundCloud.getSoundCloudAccountName() != null)
            return firebaseSanitize(SoundCloud.getSoundCloudAccountName());
        else
            return getAndroidId(ctx);
    }

    private static String firebaseSanitize(String string) {
        // Firebase keys can't contain certain characters; keep only plain alphanumerics.
        return string.replaceAll("[^a-zA-Z0-9]", "");
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
        return Math.round(dp * density);
    }
}
