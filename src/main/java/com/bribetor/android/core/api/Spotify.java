/*
 * Signs a user into a music streaming account to host, join or verify a party, using either stored
 * credentials or a Facebook access token, and records the result in the default SharedPreferences.
 * init must run first, because the other methods read the static preferences and context it sets.
 * signIn reads the stored login flags and either calls a credential request method or calls
 * performFacebookLogin, which fetches the Graph "me" node and then calls one of three private
 * Facebook request methods. Each successful request writes a login flag and identity back to
 * preferences, notifies the listener and then calls loadPlaylists, which chooses its identity from
 * those same flags. All results arrive asynchronously through Retrofit and Graph callbacks.
 */
package com.bribetor.android.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.bribetor.android.core.EventTracker;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.models.response.AllPlaylistsResponse;
import com.bribetor.android.core.models.response.JoinPartyResponse;
import com.bribetor.android.core.models.response.StartPartyResponse;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Spotify {

    /**
     * Preference keys for the credential flow: SPOTIFY_USERNAME stores the value passed in as
     * usernameEnc, and SPOTIFY_USERNAME_PLAIN stores the one getSpotifyAccountName returns.
     */
    public static final String SPOTIFY_LOGGED_IN = "spotify_logged_in";
    public static final String SPOTIFY_USERNAME = "spotify username";
    public static final String SPOTIFY_USERNAME_PLAIN = "spotify username_plain";
    public static final String SPOTIFY_PASSWORD = "spotify_password";


    /**
     * Preference keys for the Facebook flow; SPOTIFY_FBUID stores the user id taken from the
     * access token.
     */
    public static final String SPOTIFY_FACEBOOK_LOGGED_IN = "spotify_facebook_logged_in";
    public static final String SPOTIFY_FBUID = "spotify_fbuid";

    private static final String TAG = "Spotify";

    /**
     * Static state shared by every method and set only in init; until init runs, sharedPrefs is
     * null and any method that reads it throws NullPointerException.
     */
    private static Context context;
    private static EventTracker tracker;

    private static SharedPreferences sharedPrefs;


    /**
     * The given context is kept as is, but the Facebook SDK is initialised with its application
     * context.
     */
    public static void init(Context ctx) {
        context = ctx;
        tracker = EventTracker.getInstance(ctx);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }


    /**
     * Either flag counts. A Facebook login does not clear the credential flag, nor the reverse, so
     * both can be true at once.
     */
    public static boolean userSignedIn() {
        return sharedPrefs.getBoolean(SPOTIFY_LOGGED_IN, false) || sharedPrefs.getBoolean(SPOTIFY_FACEBOOK_LOGGED_IN, false);
    }


    /**
     * The credential flag is checked first, so when both flags are set the plain username is
     * returned, not the Facebook id; the result is null when neither flag is set.
     */
    public static String getSpotifyAccountName(){
        if (sharedPrefs.getBoolean(SPOTIFY_LOGGED_IN, false)) {
            return sharedPrefs.getString(SPOTIFY_USERNAME_PLAIN, null);
        }else if (sharedPrefs.getBoolean(SPOTIFY_FACEBOOK_LOGGED_IN, false)) {
            return sharedPrefs.getString(SPOTIFY_FBUID, null);
        }
        return null;
    }














    /**
     * The credential flag wins over the Facebook flag, as in getSpotifyAccountName. With
     * credentials stored, a type other than HOST, VERIFY or JOIN sends no request and never calls
     * the listener.
     */
    public static void signIn(Context context, QConstants.LoginType type, LoginListener listener) {

        if (sharedPrefs.getBoolean(SPOTIFY_LOGGED_IN, false)) {

            if (type.equals(QConstants.LoginType.HOST)) {
                makeLoginRequest(sharedPrefs.getString(SPOTIFY_USERNAME_PLAIN, null),
                        sharedPrefs.getString(SPOTIFY_USERNAME, null),
                        sharedPrefs.getString(SPOTIFY_PASSWORD, null),
                        listener);
            } else if (type.equals(QConstants.LoginType.VERIFY)) {
                makeVerifyRequest(sharedPrefs.getString(SPOTIFY_USERNAME_PLAIN, null),
                        sharedPrefs.getString(SPOTIFY_USERNAME, null),
                        sharedPrefs.getString(SPOTIFY_PASSWORD, null),
                        listener);
            } else if (type.equals(QConstants.LoginType.JOIN)) {
                makeJoinRequest(sharedPrefs.getString(SPOTIFY_USERNAME_PLAIN, null),
                        sharedPrefs.getString(SPOTIFY_USERNAME, null),
                        sharedPrefs.getString(SPOTIFY_PASSWORD, null),
                        listener);
            }
        } else if (sharedPrefs.getBoolean(SPOTIFY_FACEBOOK_LOGGED_IN, false)) {
            // Without a current SDK token the listener gets an error at once and no network
            // request is made.
            if (AccessToken.getCurrentAccessToken() != null) {

                performFacebookLogin(type, listener, AccessToken.getCurrentAccessToken());
            } else {
                listener.onError("Unable to log in. Please try again.");
            }
        } else {
            listener.onError("Unable to log in. Please try again.");
        }
    }


    /**
     * Sends the stored identifiers with the fixed values "spotify" and "credentials"; on success
     * the listener receives null rather than the response body. A 404 is reported as wrong
     * credentials and, unlike other failures, sends no error event.
     */
    public static void makeVerifyRequest(final String usernamePlain, final String usernameEnc, String passwordEnc, final LoginListener listener) {
        listener.onStartNetworkRequest();
        Call<JoinPartyResponse> call = QCastAPIMgr.QCastAPI.verifyLoginSpotify(usernameEnc, passwordEnc, "spotify", "credentials");

        call.enqueue(new Callback<JoinPartyResponse>() {

            @Override
            public void onResponse(Call<JoinPartyResponse> call, Response<JoinPartyResponse> response) {

                if (response.isSuccessful()) {
                    QLog.d(TAG, "usernameEnc: " + usernameEnc);
                    // apply() updates the in-memory preferences before it returns, so the flag and
                    // username are already visible when loadPlaylists reads them a few lines
                    // later.
                    sharedPrefs.edit().putBoolean(SPOTIFY_LOGGED_IN, true).apply();
                    sharedPrefs.edit().putString(SPOTIFY_USERNAME_PLAIN, usernamePlain).apply();
                    sharedPrefs.edit().putString(SPOTIFY_USERNAME, usernameEnc).apply();
                    sharedPrefs.edit().putString(SPOTIFY_PASSWORD, passwordEnc).apply();
                    Spotify.sendEvent("Login", "SpotifyLogin");
                    listener.onSuccess(null);

                    // Playlists are requested only after the listener has been told of success, so
                    // the caller's success handling does not wait on them.
                    Spotify.loadPlaylists();

                } else {
                    if (response.code() == 404) {
                        listener.onError("Incorrect username and/or password");
                    } else {
                        listener.onError("Unable to log in");
                        Spotify.sendEvent("Login", "SpotifyLoginError");
                    }
                }
            }

            @Override
            public void onFailure(Call<JoinPartyResponse> call, Throwable t) {
                listener.onError("Unable to login");
                Spotify.sendEvent("Login", "SpotifyLoginError");
            }
        });
    }


    /**
     * Host login also sends the device's Android id. It is the credential path that hands the
     * StartPartyResponse body to the listener, so a host caller can read the new party from it.
     */
    public static void makeLoginRequest(final String usernamePlain, final String usernameEnc, final String passwordEnc, final LoginListener listener) {
        listener.onStartNetworkRequest();
        Call<StartPartyResponse> call = QCastAPIMgr.QCastAPI.startPartySpotify(usernameEnc, passwordEnc, QConstants.getAndroidId(context), "spotify");

        call.enqueue(new Callback<StartPartyResponse>() {

            @Override
            public void onResponse(Call<StartPartyResponse> call, Response<StartPartyResponse> response) {
                if (response.isSuccessful()) {

                    sharedPrefs.edit().putBoolean(SPOTIFY_LOGGED_IN, true).apply();
                    sharedPrefs.edit().putString(SPOTIFY_USERNAME_PLAIN, usernamePlain).apply();
                    sharedPrefs.edit().putString(SPOTIFY_USERNAME, usernameEnc).apply();
                    sharedPrefs.edit().putString(SPOTIFY_PASSWORD, passwordEnc).apply();
                    Spotify.sendEvent("Login", "SpotifyLogin");
                    listener.onSuccess(response.body());

                    Spotify.loadPlaylists();
                } else {
                    if (response.code() == 404) {
                        listener.onError("Incorrect username and/or password");
                    } else {
                        listener.onError("Unable to login");
                        Spotify.sendEvent("Login", "SpotifyLoginError");
                    }

                }

            }

            @Override
            public void onFailure(Call<StartPartyResponse> call, Throwable t) {
                listener.onError("Unable to log in");
                Spotify.sendEvent("Login", "SpotifyLoginError");
            }
        });
    }














    /**
     * The party id comes from the "gaePartyId" preference, which is written outside this class; if
     * it is missing, null is sent as is.
     */
    public static void makeJoinRequest(final String usernamePlain, final String usernameEnc, final String passwordEnc, final LoginListener listener) {
        listener.onStartNetworkRequest();
        String gaePartyID = sharedPrefs.getString("gaePartyId", null);
        Call<JoinPartyResponse> call = QCastAPIMgr.QCastAPI.joinPartySpotify(usernameEnc, passwordEnc, QConstants.getAndroidId(context), gaePartyID, "credentials");

        call.enqueue(new Callback<JoinPartyResponse>() {

            @Override
            public void onResponse(Call<JoinPartyResponse> call, Response<JoinPartyResponse> response) {

                if (response.isSuccessful()) {
                    sharedPrefs.edit().putBoolean(SPOTIFY_LOGGED_IN, true).apply();
                    QLog.d(TAG, "set SPOTIFY_LOGGED_IN to true");
                    sharedPrefs.edit().putString(SPOTIFY_USERNAME_PLAIN, usernamePlain).apply();
                    sharedPrefs.edit().putString(SPOTIFY_USERNAME, usernameEnc).apply();
                    sharedPrefs.edit().putString(SPOTIFY_PASSWORD, passwordEnc).apply();
                    Spotify.sendEvent("Login", "SpotifyLogin");
                    listener.onSuccess(null);

                    Spotify.loadPlaylists();

                } else {
                    if (response.code() == 404) {
                        listener.onError("Incorrect username and/or password");
                    } else {
                        listener.onError("Unable to login");
                        Spotify.sendEvent("Login", "SpotifyLoginError");
                    }

                }

            }

            @Override
            public void onFailure(Call<JoinPartyResponse> call, Throwable t) {
                listener.onError("Unable to login");
                Spotify.sendEvent("Login", "SpotifyLoginError");
            }
        });
    }















    /**
     * Asks Graph for the user's id and a 128 by 128 picture. The backend request is only enqueued
     * from the Graph callback, so it waits for that round trip, yet it uses the id and token from
     * the access token itself, not from the Graph reply. onStartNetworkRequest is called here,
     * which is why the three private Facebook methods do not call it.
     */
    public static void performFacebookLogin(@NonNull final QConstants.LoginType loginType, @NonNull final LoginListener listener, @NonNull final AccessToken accessToken) {
        listener.onStartNetworkRequest();
        Bundle params = new Bundle();
        params.putString("fields", "id,picture.width(128).height(128)");
        GraphRequest request = new GraphRequest(accessToken, "me", params, HttpMethod.GET, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                // Dispatch depends only on the response object being non-null, not on whether it
                // carries a Graph error.
                if (response != null) {
                    if (loginType.equals(QConstants.LoginType.HOST)) {
                        makeFacebookLoginRequest(accessToken.getUserId(), accessToken.getToken(), listener);
                    } else if (loginType.equals(QConstants.LoginType.VERIFY)) {
                        makeFacebookVerifyRequest(accessToken.getUserId(), accessToken.getToken(), listener);
                    } else if (loginType.equals(QConstants.LoginType.JOIN)) {
                        makeFacebookJoinRequest(accessToken.getUserId(), accessToken.getToken(), listener);
                    }
                    // The picture URL is read from picture.data.url and stored under "gravatar". A
                    // null JSON object or a missing nested key throws inside this block and is
                    // caught, so a picture failure never affects the login, which has already been
                    // enqueued.
                    try {
                        JSONObject data = response.getJSONObject();
                        if (data.has("picture")) {
                            String profilePicUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");
                            sharedPrefs.edit().putString("gravatar", profilePicUrl).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        request.executeAsync();
    }


    /**
     * The Facebook id and token take the place of username and password, with "fb" as the login
     * type. Every unsuccessful status, 404 included, gives the same generic error.
     */
    private static void makeFacebookJoinRequest(final String fbuid, final String accessToken, final LoginListener listener) {
        String gaePartyID = sharedPrefs.getString("gaePartyId", null);

        Call<JoinPartyResponse> call = QCastAPIMgr.QCastAPI.joinPartySpotify(fbuid, accessToken, QConstants.getAndroidId(context), gaePartyID, "fb");

        call.enqueue(new Callback<JoinPartyResponse>() {

            @Override
            public void onResponse(Call<JoinPartyResponse> call, Response<JoinPartyResponse> response) {

                if (response.isSuccessful()) {
                    // Only the Facebook flag and id are written; no plain username is stored, so
                    // getSpotifyAccountName falls back to the id.
                    sharedPrefs.edit().putBoolean(SPOTIFY_FACEBOOK_LOGGED_IN, true).apply();
                    sharedPrefs.edit().putString(SPOTIFY_FBUID, fbuid).apply();

                    QLog.d(TAG, "fb spotify join successfull");
                    Spotify.sendEvent("Login", "SpotifyFacebookLogin");
                    listener.onSuccess(null);

                    Spotify.loadPlaylists();

                } else {
                    listener.onError("Unable to login");
                    Spotify.sendEvent("Login", "SpotifyFacebookLoginError");
                }

            }

            @Override
            public void onFailure(Call<JoinPartyResponse> call, Throwable t) {
                listener.onError("Unable to login");
                Spotify.sendEvent("Login", "SpotifyFacebookLoginError");
            }
        });

    }


    /**
     * Same endpoint as the credential verify call, but with "fb" as the login type; the listener
     * receives null on success.
     */
    private static void makeFacebookVerifyRequest(final String fbuid, final String accessToken, final LoginListener listener) {

        Call<JoinPartyResponse> call = QCastAPIMgr.QCastAPI.verifyLoginSpotify(fbuid, accessToken, "spotify", "fb");


        call.enqueue(new Callback<JoinPartyResponse>() {

            @Override
            public void onResponse(Call<JoinPartyResponse> call, Response<JoinPartyResponse> response) {

                if (response.isSuccessful()) {
                    sharedPrefs.edit().putBoolean(SPOTIFY_FACEBOOK_LOGGED_IN, true).apply();
                    sharedPrefs.edit().putString(SPOTIFY_FBUID, fbuid).apply();
                    Spotify.sendEvent("Login", "SpotifyFacebookLogin");
                    listener.onSuccess(null);

                    Spotify.loadPlaylists();

                } else {
                    listener.onError("Unable to login");
                    Spotify.sendEvent("Login", "SpotifyFacebookLoginError");
                }

            }

            @Override
            public void onFailure(Call<JoinPartyResponse> call, Throwable t) {
                listener.onError("Unable to login");
                Spotify.sendEvent("Login", "SpotifyFacebookLoginError");
            }
        });
    }


    /**
     * Hosting through Facebook uses its own endpoint, startPartySpotifyFacebook, and passes the
     * StartPartyResponse body to the listener, as makeLoginRequest does.
     */
    private static void makeFacebookLoginRequest(final String fbuid, final String accessToken, final LoginListener listener) {

        Call<StartPartyResponse> call = QCastAPIMgr.QCastAPI.startPartySpotifyFacebook(fbuid, accessToken, QConstants.getAndroidId(context), "spotify", "fb");


        call.enqueue(new Callback<StartPartyResponse>() {

            @Override
            public void onResponse(Call<StartPartyResponse> call, Response<StartPartyResponse> response) {

                if (response.isSuccessful()) {
                    sharedPrefs.edit().putBoolean(SPOTIFY_FACEBOOK_LOGGED_IN, true).apply();
                    sharedPrefs.edit().putString(SPOTIFY_FBUID, fbuid).apply();
                    Spotify.sendEvent("Login", "SpotifyFacebookLogin");
                    listener.onSuccess(response.body());

                    Spotify.loadPlaylists();

                } else {
                    listener.onError("Unable to log in");
                    Spotify.sendEvent("Login", "SpotifyFacebookLoginError");
                }

            }

            @Override
            public void onFailure(Call<StartPartyResponse> call, Throwable t) {
                listener.onError("Unable to log in");
                Spotify.sendEvent("Login", "SpotifyFacebookLoginError");
            }
        });
    }


    /**
     * Chooses the identity with the same precedence as getSpotifyAccountName, but for credentials
     * it sends the SPOTIFY_USERNAME value, not the plain name. If neither flag is set, the
     * username and login type are both sent as null.
     */
    private static void loadPlaylists() {
        String username = null;
        String loginType = null;
        if (sharedPrefs.getBoolean(SPOTIFY_LOGGED_IN, false)) {
            username = sharedPrefs.getString(SPOTIFY_USERNAME, null);
            loginType = "credentials";
        } else if (sharedPrefs.getBoolean(SPOTIFY_FACEBOOK_LOGGED_IN, false)) {
            username = sharedPrefs.getString(SPOTIFY_FBUID, null);
            loginType = "fb";
        }

        // The playlist result is not stored here: a successful reply only logs how many playlists
        // came back and sends an event, and a failure is ignored.
        Call<AllPlaylistsResponse> call = QCastAPIMgr.QCastAPI.getAllUserPlayLists(username, "spotify", loginType);
        call.enqueue(new Callback<AllPlaylistsResponse>() {

            @Override
            public void onResponse(Call<AllPlaylistsResponse> call, Response<AllPlaylistsResponse> response) {
                if (response.isSuccessful()) {
                    QLog.d(TAG, "loaded: " + response.body().getPlaylistMetas().size() + " playlists");

                    Spotify.sendEvent("Playlists", "SpotifyPlaylistsRequest");
                }
            }

            @Override
            public void onFailure(Call<AllPlaylistsResponse> call, Throwable t) {

            }
        });
    }
    public static void sendEvent(String category, String action) {
    }
}
