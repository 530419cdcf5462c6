package com.bribetor.android.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bribetor.android.BackendTest;
import com.bribetor.android.core.QConstants.LoginType;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.SearchResponse;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.core.security.RSA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host sign-in with each service against the backend, and a search of the party it made.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends BackendTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StartPartyResponse party;
    private String error;
    private boolean done, succeeded;

    private final LoginListener listener = new LoginListener() {
        @Override public void onStartNetworkRequest() { }
        @Override public void onSuccess(StartPartyResponse response) { party = response; succeeded = done = true; }
        @Override public void onPermissionsIntent(Intent intent) { }
        @Override public void onError(String message) { error = message; done = true; }
    };

    private void assertPartyFor(String service) throws Exception {
        await(() -> done);
        assertNull(error);
        assertTrue(party.getShortcode().matches("[A-Z]{5}"));
        assertEquals(Arrays.asList(service), party.getServices());
    }

    @Test
    public void googleHostWithTheDevicesAccount() throws Exception {
        Account account = new Account("alice@example.com", "com.google");
        AccountManager am = AccountManager.get(context);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/skyjam", "ya29.alice-token");

        PlayMusic.performGoogleLogin(context, account, listener, LoginType.HOST);

        assertPartyFor("google");
        assertTrue(PlayMusic.userSignedIn());

        // as a guest of that party, once the library import was asked for
        done = succeeded = false;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gaePartyId", party.getGaePartyId()).apply();
        PlayMusic.signIn(LoginType.JOIN, listener);
        await(() -> done);
        assertTrue(succeeded);
    }

    @Test
    public void spotifyHostWithUsernameAndPassword() throws Exception {
        Spotify.makeLoginRequest("bob", RSA.encryptBytesBase64(context, "bob"),
                RSA.encryptBytesBase64(context, "bob-pass"), listener);
        assertPartyFor("spotify");
        assertEquals("bob", Spotify.getSpotifyAccountName());
    }

    @Test
    public void wrongSpotifyPasswordIsRefused() throws Exception {
        Spotify.makeLoginRequest("bob", RSA.encryptBytesBase64(context, "bob"),
                RSA.encryptBytesBase64(context, "wrong"), listener);
        await(() -> done);
        assertEquals("Incorrect username and/or password", error);
        assertTrue(!Spotify.userSignedIn());
    }

    @Test
    public void soundCloudHostAndSearch() throws Exception {
        SoundCloud.startParty(LoginType.HOST, listener);
        assertPartyFor("soundcloud");

        SearchResponse found = QCastAPIMgr.QCastAPI.search("soundcloud", party.getGaePartyId(), "night").execute().body();
        assertEquals("night", found.getQuery());
        List<String> titles = new ArrayList<>();
        for (Song s : found.getSongs()) titles.add(s.getTitle());
        assertEquals(Arrays.asList("Late Night Drive"), titles);
    }
}
