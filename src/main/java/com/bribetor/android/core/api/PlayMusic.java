/*
 * Signs a user in with a Google account and then hosts, joins or verifies a party on the backend,
 * reporting every outcome through a LoginListener. Three entry points lead to loginWithToken: a
 * password is exchanged through exchangePass and then exchangeToken, a device Account gets a token
 * from GoogleAuthUtil in a background task, and signIn reuses the username and token saved in
 * shared preferences. loginWithToken saves the credentials and dispatches by LoginType to a
 * callback that marks the user logged in. Until an import request has succeeded, that callback
 * sends gpImportRequest and reports success only when the import replies. init must run first,
 * because all later methods read the static preferences, device id and error strings it sets.
 */
package com.bribetor.android.core.api;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.bribetor.android.core.EventTracker;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QConstants.LoginType;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.R;
import com.bribetor.android.core.models.response.AllPlaylistsResponse;
import com.bribetor.android.core.models.response.ExchangePassResponse;
import com.bribetor.android.core.models.response.ExchangeTokenResponse;
import com.bribetor.android.core.models.response.JoinPartyResponse;
import com.bribetor.android.core.models.response.MusicImportResponse;
import com.bribetor.android.core.models.response.StartPartyResponse;

import fr.tkeunebr.gravatar.Gravatar;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayMusic {
    private static final String TAG = "PlayMusic";
    /**
     * Localized messages loaded in init; callbacks report authError for a non-2xx backend reply
     * and connectionError for a transport failure.
     */
    private static String authError;
    private static String connectionError;

    private static EventTracker tracker;
    private static SharedPreferences sharedPrefs;
    /**
     * Device id sent with the token exchange, join and host requests.
     */
    private static String androidId;

    public final static String USERNAME = "google_username";
    /**
     * Set to true only by the join and start callbacks after a successful backend reply; it is
     * never cleared here.
     */
    public final static String GOOGLE_LOGGED_IN = "google_logged_in_gpsoauth";
    private static final String TOKEN = "google_token";
    /**
     * Written by MusicImportCallBack only on a successful import reply, so while it is false every
     * successful login sends another import request.
     */
    private static final String IMPORT_REQUEST_SENT = "importRequestSent";

    /**
     * Must be called before any other method here; until then sharedPrefs is null and each
     * accessor throws a NullPointerException.
     */
    public static void init(@NonNull Context context) {
        tracker = EventTracker.getInstance(context);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        androidId = QConstants.getAndroidId(context);
        authError = context.getString(R.string.auth_error);
        connectionError = context.getString(R.string.connection_error);
    }

    /**
     * Returns false when the flag has never been written.
     */
    public static boolean userSignedIn() {
        return sharedPrefs.getBoolean(GOOGLE_LOGGED_IN, false);
    }

    /**
     * Null until a login has stored an account name.
     */
    public static String getGoogleAccountName() {
        return sharedPrefs.getString(USERNAME, null);
    }

    /**
     * Password path: two chained requests, with each step's result feeding the next. Any non-2xx
     * reply or failure calls onError(null), so the listener gets no message text in this path.
     */
    public static void performGoogleLogin(@NonNull String email, @NonNull String password, @NonNull final LoginListener listener, @NonNull final LoginType requestType) {
        Call<ExchangePassResponse> call = QCastAPIMgr.QCastAPI.exchangePass(password);
        call.enqueue(new Callback<ExchangePassResponse>() {
            @Override
            public void onResponse(Call<ExchangePassResponse> call, Response<ExchangePassResponse> response) {
                if (response.isSuccessful()) {
                    // The value returned by the server goes to exchangeToken as the encoded
                    // password; the plain password is not sent again.
                    exchangeToken(email, response.body().getPassword(), listener, requestType);
                } else {
                    listener.onError(null);
                }
            }

            @Override
            public void onFailure(Call<ExchangePassResponse> call, Throwable t) {
                listener.onError(null);
            }
        });
    }

    /**
     * Account path: the token is fetched on a background thread and the login continues in
     * onPostExecute on the main thread.
     */
    public static void performGoogleLogin(Context context, Account account, LoginListener listener, LoginType requestType) {
        new GoogleMusicTask(context, listener, requestType).execute(account);
    }

    /**
     * Sends email, encoded password and device id; on success the returned auth token is handed to
     * loginWithToken.
     */
    private static void exchangeToken(@NonNull  final String email, @NonNull String passwordEnc, @NonNull final LoginListener listener, @NonNull final LoginType requestType) {
        Call<ExchangeTokenResponse> call = QCastAPIMgr.QCastAPI.exchangeToken(email, passwordEnc, androidId);
        call.enqueue(new Callback<ExchangeTokenResponse>() {
            @Override
            public void onResponse(Call<ExchangeTokenResponse> call, Response<ExchangeTokenResponse> response) {
                if (response.isSuccessful()) {
                    loginWithToken(email, response.body().getAuthtoken(), listener, requestType);
                } else {
                    listener.onError(null);
                }
            }

            @Override
            public void onFailure(Call<ExchangeTokenResponse> call, Throwable t) {
                listener.onError(null);
            }
        });
    }

    /**
     * Reuses the saved username and token without asking Google again; if either is missing it
     * fails at once with a fixed English message rather than the localized strings.
     */
    public static void signIn(LoginType requestType, LoginListener listener) {
        String username = sharedPrefs.getString(USERNAME, null);
        String authToken = sharedPrefs.getString(TOKEN, null);
        if (username != null && authToken != null) {
            loginWithToken(username, authToken, listener, requestType);
        } else {
            listener.onError("Account name invalid");
        }
    }

    /**
     * Credentials are saved before the backend call, so a later signIn will retry with them even
     * if this request fails.
     */
    private static void loginWithToken(final @NonNull String email, @NonNull final String authToken, final @NonNull LoginListener listener, final @NonNull LoginType requestType) {
        sharedPrefs.edit().putString(USERNAME, email).apply();
        sharedPrefs.edit().putString(TOKEN, authToken).apply();
        String gravatarUrl = Gravatar.init().with(email).defaultImage(4).size(128).build();
        sharedPrefs.edit().putString("gravatar", gravatarUrl).apply();

        // The JOIN branch sends the party id saved under gaePartyId, which is null if none was
        // saved. A LoginType other than JOIN, VERIFY or HOST sends nothing, and the listener is
        // never called.
        if (requestType.equals(LoginType.JOIN)) {
            String gaePartyID = sharedPrefs.getString("gaePartyId", null);
            Call<JoinPartyResponse> call = QCastAPIMgr.QCastAPI.joinPartyGoogle(email, authToken, androidId, gaePartyID);
            call.enqueue(new JoinPartyCallback(email, listener));
        } else if (requestType.equals(LoginType.VERIFY)) {
            // Verify replies share JoinPartyResponse, so they reuse JoinPartyCallback.
            Call<JoinPartyResponse> call = QCastAPIMgr.QCastAPI.verifyLoginGoogle(email, authToken, "google");
            call.enqueue(new JoinPartyCallback(email, listener));
        } else if (requestType.equals(LoginType.HOST)) {
            Call<StartPartyResponse> call = QCastAPIMgr.QCastAPI.startPartyGoogle(email, authToken, androidId, "google");
            call.enqueue(new StartPartyCallback(email, listener));
        }
    }

    /**
     * Returns the token, or null; on null, error holds a message for an auth or IO failure and
     * stays null when the user must grant access first.
     */
    private static class GoogleMusicTask extends AsyncTask<Account, Void, String> {
        private Context context;
        private Account mAccount;
        private LoginListener listener;
        private LoginType requestType;
        private String error;

        public GoogleMusicTask(Context context, LoginListener listener, LoginType requestType) {
            this.context = context;
            this.listener = listener;
            this.requestType = requestType;
        }

        @Override
        protected String doInBackground(Account... account) {
            mAccount = account[0];
            String token = null;
            try {
                // Blocking call, which is why it runs in doInBackground; it requests an OAuth2
                // token for the scope named in the string.
                token = GoogleAuthUtil.getToken(context, mAccount, "oauth2:https://www.googleapis.com/auth/skyjam");
            } catch (UserRecoverableAuthException userAuthEx) {
                sharedPrefs.edit().putString(USERNAME, mAccount.name).apply();
                listener.onPermissionsIntent(userAuthEx.getIntent());
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
                // An IOException maps to connectionError; any other GoogleAuthException maps to
                // authError.
                error = e instanceof IOException ? connectionError : authError;
            }
            return token;
        }

        @Override
        protected void onPostExecute(String auth) {
            // A token continues the login and an error is reported; when both are null (the
            // consent case) the listener has already received the intent and nothing more happens.
            if (auth != null) {
                loginWithToken(mAccount.name, auth, listener, requestType);
            } else if (error != null) {
                listener.onError(error);
            }
        }
    }

    /**
     * Requests the saved user's playlists; the result is not passed to any listener.
     */
    private static void loadPlaylists() {
        Call<AllPlaylistsResponse> call = QCastAPIMgr.QCastAPI.getAllUserPlayLists(sharedPrefs.getString(USERNAME, null), "google", null);
        call.enqueue(new Callback<AllPlaylistsResponse>() {
            @Override
            public void onResponse(Call<AllPlaylistsResponse> call, Response<AllPlaylistsResponse> response) {
                if (response.isSuccessful()) {
                    sendEvent("Playlists", "GoogePlaylistsRequest");
                }

            }

            @Override
            public void onFailure(Call<AllPlaylistsResponse> call, Throwable t) {
                QLog.d(TAG, "retrofit error: " + call.request().url());
                sendEvent("Playlists", "GooglePlaylistsError");
            }
        });
    }

    /**
     * Handles join and verify replies; these carry no StartPartyResponse, so success is always
     * reported with null.
     */
    private static class JoinPartyCallback implements Callback<JoinPartyResponse> {
        private String email;
        private LoginListener listener;

        JoinPartyCallback(String email, LoginListener listener) {
            this.email = email;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<JoinPartyResponse> call, Response<JoinPartyResponse> response) {
            if (response.isSuccessful()) {
                sharedPrefs.edit().putBoolean(GOOGLE_LOGGED_IN, true).apply();
                //for join and verify only import is needed
                boolean sent = sharedPrefs.getBoolean(IMPORT_REQUEST_SENT,false);
                // On the first pass, success or failure is decided by the import reply through
                // MusicImportCallBack, not by this join reply.
                if (!sent) {
                    QLog.d(TAG, "sending gpImportRequest");
                    Call<MusicImportResponse> call2 = QCastAPIMgr.QCastAPI.gpImportRequest(email);
                    call2.enqueue(new MusicImportCallBack(listener));
                    loadPlaylists();
                } else {
                    listener.onSuccess(null);
                }
            } else {
                listener.onError(authError);
            }
        }

        @Override
        public void onFailure(Call<JoinPartyResponse> call, Throwable t) {
            listener.onError(connectionError);
        }
    }

    /**
     * Same flow as JoinPartyCallback, but it forwards the party response body either directly or
     * through MusicImportCallBack.
     */
    private static class StartPartyCallback implements Callback<StartPartyResponse> {
        private String email;
        private LoginListener listener;

        StartPartyCallback(String email, LoginListener listener) {
            this.email = email;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<StartPartyResponse> call, Response<StartPartyResponse> response) {
            if (response.isSuccessful()) {
                sharedPrefs.edit().putBoolean(GOOGLE_LOGGED_IN, true).apply();
                boolean importSent = sharedPrefs.getBoolean(IMPORT_REQUEST_SENT, false);
                if (!importSent) {
                    QLog.d(TAG, "sending import request");
                    Call<MusicImportResponse> callImport = QCastAPIMgr.QCastAPI.gpImportRequest(email);
                    // The body is stored in the import callback so the listener still receives it
                    // after the import reply.
                    callImport.enqueue(new MusicImportCallBack(response.body(), listener));
                    loadPlaylists();
                } else {
                    listener.onSuccess(response.body());
                }
            } else {
                listener.onError(authError);
            }
        }

        @Override
        public void onFailure(Call<StartPartyResponse> call, Throwable t) {
            listener.onError(connectionError);
        }
    }

    private static void sendEvent(String category, String action) {
        //no op
    }

    /**
     * startPartyResponse stays null when the one-argument constructor is used, which happens for
     * join and verify.
     */
    private static class MusicImportCallBack implements Callback<MusicImportResponse> {

        LoginListener listener;
        StartPartyResponse startPartyResponse;

        MusicImportCallBack(LoginListener listener) {
            this.listener = listener;
        }

        MusicImportCallBack(StartPartyResponse startPartyResponse, LoginListener listener) {
            this.startPartyResponse = startPartyResponse;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<MusicImportResponse> call, Response<MusicImportResponse> response) {
            if (response.isSuccessful()) {
                // Set only here, so a failed import is tried again on the next successful login.
                sharedPrefs.edit().putBoolean(IMPORT_REQUEST_SENT, true).apply();
                QLog.d(TAG, "got import sent response " + response.body().getStatus());

                // Forwards the stored party response, or null in the join and verify flows.
                listener.onSuccess(startPartyResponse);
            } else {
                listener.onError(authError);
            }
        }

        @Override
        public void onFailure(Call<MusicImportResponse> call, Throwable t) {
            listener.onError(connectionError);
        }
    }
}
