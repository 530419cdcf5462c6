/*
 * Handles SoundCloud sign-in and party hosting against the backend, reporting through
 * LoginListener. init must run first to set the static context and preferences. signIn sends the
 * authorization code and device id to verifyLogin and, on success, stores the logged-in flag, the
 * permalink as the username and the avatar under the same "gravatar" key PlayMusic uses.
 * startParty asks the backend to start a SoundCloud party with only the device id. Both methods
 * call onStartNetworkRequest before enqueuing.
 */
package com.bribetor.android.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bribetor.android.core.EventTracker;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QConstants.LoginType;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.models.response.SoundCloudVerifyResponse;
import com.bribetor.android.core.models.response.StartPartyResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SoundCloud {
    private static final String TAG = "SoundCloud";
    private static Context context;
    private static EventTracker tracker;
    private static SharedPreferences sharedPrefs;
    public final static String SOUNDCLOUD_USERNAME = "soundcloud username";
    public final static String SOUNDCLOUD_LOGGED_IN = "soundcloud_logged_in";

    public static void init(Context c) {
        context = c;
        tracker = EventTracker.getInstance(context);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean userSignedIn() {
        return sharedPrefs.getBoolean(SOUNDCLOUD_LOGGED_IN, false);
    }

    public static String getSoundCloudAccountName() {
        return sharedPrefs.getString(SOUNDCLOUD_USERNAME, null);
    }

    /**
     * A non-2xx reply reports the HTTP reason phrase and a failure reports the exception message,
     * and either may be null or empty.
     */
    public static void startParty(LoginType loginType, final LoginListener listener) {
        listener.onStartNetworkRequest();
        Call<StartPartyResponse> call = QCastAPIMgr.QCastAPI.startPartySoundCloud(QConstants.getAndroidId(context), "soundcloud");
        call.enqueue(new Callback<StartPartyResponse>() {
            @Override
            public void onResponse(Call<StartPartyResponse> call, Response<StartPartyResponse> response) {
                if(response.isSuccessful()) {
                    listener.onSuccess(response.body());
                } else {
                    listener.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<StartPartyResponse> call, Throwable t) {
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * code is the authorization code sent to verifyLogin together with the device id.
     */
    public static void signIn(String code, LoginType loginType, final LoginListener listener) {
        QLog.d(TAG, "signIn");
        listener.onStartNetworkRequest();
        Call<SoundCloudVerifyResponse> call = QCastAPIMgr.QCastAPI.verifyLoginSoundCloud(code, QConstants.getAndroidId(context), "soundcloud");

        call.enqueue(new Callback<SoundCloudVerifyResponse>() {
            @Override
            public void onResponse(Call<SoundCloudVerifyResponse> call, Response<SoundCloudVerifyResponse> response) {
                if (response.isSuccessful()) {
                    sharedPrefs.edit().putBoolean(SOUNDCLOUD_LOGGED_IN, true).apply();
                    // The permalink becomes the account name returned by getSoundCloudAccountName.
                    sharedPrefs.edit().putString(SOUNDCLOUD_USERNAME, response.body().getPermalink()).apply();
                    sharedPrefs.edit().putString("gravatar", response.body().getAvatar()).apply();
                    // Success carries null because verification starts no party.
                    listener.onSuccess(null);
                } else {
                    listener.onError("SoundCloud login failed");
                }
            }

            @Override
            public void onFailure(Call<SoundCloudVerifyResponse> call, Throwable t) {
                listener.onError("SoundCloud login failed - network");
            }
        });
    }
}
