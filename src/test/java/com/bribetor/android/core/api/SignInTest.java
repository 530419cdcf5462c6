/*
 * Tests of PlayMusic sign-in against the backend that BackendTest provides. Each test passes a
 * LoginListener that sets done on any outcome and sets succeeded only in onSuccess. It then waits
 * with await until done is set before checking succeeded.
 */
package com.bribetor.android.core.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bribetor.android.BackendTest;
import com.bribetor.android.core.QConstants.LoginType;
import com.bribetor.android.core.models.response.StartPartyResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends BackendTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written from the listener callbacks and read through await; both start false for each test.
     */
    private boolean done, succeeded;

    @Test
    public void googleGuestSignInAfterTheLibraryImportWasSent() throws Exception {
        // A real party is created on the backend so its gae id can be stored as this guest's
        // party.
        StartPartyResponse party = QCastAPIMgr.QCastAPI.startPartySoundCloud("device1", "soundcloud").execute().body();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("gaePartyId", party.getGaePartyId()).putBoolean("importRequestSent", true)
                .putString(PlayMusic.USERNAME, "alice@example.com").putString("google_token", "ya29.alice-token").apply();

        PlayMusic.signIn(LoginType.JOIN, new LoginListener() {
            @Override public void onStartNetworkRequest() { }
            @Override public void onSuccess(StartPartyResponse response) { succeeded = done = true; }
            @Override public void onPermissionsIntent(Intent intent) { }
            @Override public void onError(String message) { done = true; }
        });
        await(() -> done);
        assertTrue(succeeded);
    }

    @Test
    public void aGoogleAccountNoLongerOnTheDeviceIsAnsweredWithAnError() throws Exception {
        // The account is built here and is not registered on the device. onPermissionsIntent or
        // onError ends the wait, and only onSuccess would fail the test.
        PlayMusic.performGoogleLogin(context, new Account("gone@example.com", "com.google"), new LoginListener() {
            @Override public void onStartNetworkRequest() { }
            @Override public void onSuccess(StartPartyResponse response) { succeeded = done = true; }
            @Override public void onPermissionsIntent(Intent intent) { done = true; }
            @Override public void onError(String message) { done = true; }
        }, LoginType.VERIFY);
        await(() -> done);
        assertFalse(succeeded);
    }
}
