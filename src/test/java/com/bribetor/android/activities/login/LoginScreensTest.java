/*
 * Sign-in tests for Google, Spotify and SoundCloud, starting from ManageAccountsActivity in host,
 * guest and settings modes, against the backend and seeded device accounts. Each test chains
 * screens by taking the activity intent the previous step recorded and building that screen from
 * it. open and next do this and assert the expected class first. deviceAccount seeds
 * AccountManager, with or without a stored token, and that decides whether Google asks for
 * consent. Host flows end when awaitNewParty finds NewPartyActivity started with the service's
 * type and a five-letter party code. Guest and settings flows end with the sign-in screen
 * finishing and the service's card checked.
 */
package com.bribetor.android.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.bribetor.android.BackendTest;
import com.bribetor.android.R;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.activities.music.PlaylistActivity;
import com.bribetor.android.activities.music.SearchActivity;
import com.bribetor.android.activities.music.SearchTest;
import com.bribetor.android.activities.setup.JoinPartyActivity;
import com.bribetor.android.activities.setup.ManageAccountsActivity;
import com.bribetor.android.activities.setup.NewPartyActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.api.SoundCloud;
import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.request.RequestJoinParty;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.squareup.otto.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * Signing in to each service from the accounts screen, as a host, a guest and from the settings,
 * against the backend and the device's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest extends BackendTest {
    /**
     * Token type the Google sign-in looks for; storing a token under it in advance lets the
     * account sign in without a consent screen.
     */
    private static final String SKYJAM = "oauth2:https://www.googleapis.com/auth/skyjam";
    private final Application app = RuntimeEnvironment.getApplication();

    private Account deviceAccount(String name, String type, String tokenType, String token) {
        Account account = new Account(name, type);
        shadowOf(AccountManager.get(app)).addAccount(account);
        // With a null token the account exists but has no token, and tokenType goes unused, as in
        // the consent test.
        if (token != null) AccountManager.get(app).setAuthToken(account, tokenType, token);
        return account;
    }

    /** The accounts screen as "Start a party" on the first screen opens it. */
    private ManageAccountsActivity hostAccounts() {
        // The host action makes the accounts screen finish its flow by starting the new party
        // setup.
        return Robolectric.buildActivity(ManageAccountsActivity.class,
                new Intent(app, ManageAccountsActivity.class).setAction(QConstants.ACTION_HOST_SIGN_IN)).setup().get();
    }

    /** The screen the app started last, opened from the app's intent. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started screens in order; a null here means nothing was started and fails on the
        // component lookup.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    public static <T extends Activity> T next(Class<T> screen) {
        return open(screen).get();
    }

    /** The party setup screen opens with the party the backend started for the service. */
    public static void awaitNewParty(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The backend call finishes asynchronously, so this waits for a recorded start; peeking
        // leaves the intent in place for the next line to take.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewPartyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        StartPartyResponse party = (StartPartyResponse) intent.getSerializableExtra("startPartyResponse");
        // The backend's party code must be exactly five capital letters.
        assertTrue(party.getShortcode().matches("[A-Z]{5}"));
    }

    /** Cards in order: Google Play, Spotify, SoundCloud. */
    static View card(ManageAccountsActivity accounts, int i) {
        // Cards are found by child position, so reordering the service list changes which service
        // each index clicks.
        return ((ViewGroup) accounts.findViewById(R.id.serviceListLayout)).getChildAt(i);
    }

    static boolean checked(ManageAccountsActivity accounts, int i) {
        // A signed-in service shows its check mark; any other visibility counts as not signed in.
        return card(accounts, i).findViewById(R.id.checkMark).getVisibility() == View.VISIBLE;
    }

    public static void typeAndLogIn(SpotifyLoginActivity spotify, String user, String password) {
        ((EditText) spotify.findViewById(R.id.login_user)).setText(user);
        ((EditText) spotify.findViewById(R.id.login_password)).setText(password);
        // Clicking submits the typed credentials; idle runs the posted work so the result can be
        // awaited.
        spotify.findViewById(R.id.login_button).performClick();
        idle();
    }

    @Test
    public void hostsWithTheDevicesGoogleAccount() throws Exception {
        deviceAccount("alice@example.com", "com.google", SKYJAM, "ya29.alice-token");
        // Starts from the first screen as the launcher would and presses its new party button.
        Robolectric.buildActivity(JoinPartyActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get()
                .findViewById(R.id.new_party).performClick();
        idle();
        card(next(ManageAccountsActivity.class), 0).performClick();
        GoogleLoginActivity google = next(GoogleLoginActivity.class);

        // Picks the first device account; with its token already stored, sign-in goes straight to
        // the backend.
        shadowOf((ListView) google.findViewById(R.id.google_accounts_list)).performItemClick(0);

        awaitNewParty("google");
        // The Google screen finishes once the party setup is opened.
        assertTrue(google.isFinishing());
    }

    @Test
    public void googleConsentIsAskedThenTheSavedAccountSignsIn() throws Exception {
        Account erin = deviceAccount("erin@example.com", "com.google", null, null);
        card(hostAccounts(), 0).performClick();
        GoogleLoginActivity google = next(GoogleLoginActivity.class);

        shadowOf((ListView) google.findViewById(R.id.google_accounts_list)).performItemClick(0);
        // Without a stored token, picking the account starts a consent screen, which is taken
        // here.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent consent = shadowOf(app).getNextStartedActivity();
        // The token is stored before the consent result comes back, so the retried request finds
        // it.
        AccountManager.get(app).setAuthToken(erin, SKYJAM, "ya29.erin-token");
        shadowOf(google).receiveResult(consent, Activity.RESULT_OK, null);

        awaitNewParty("google");
    }

    @Test
    public void hostsWithSpotifyUsernameAndPassword() throws Exception {
        card(hostAccounts(), 1).performClick();
        typeAndLogIn(next(SpotifyLoginActivity.class), "bob", "bob-pass");
        awaitNewParty("spotify");
    }

    @Test
    public void wrongSpotifyPasswordShowsTheError() throws Exception {
        card(hostAccounts(), 1).performClick();
        SpotifyLoginActivity spotify = next(SpotifyLoginActivity.class);
        typeAndLogIn(spotify, "bob", "not-bobs");

        TextInputLayout user = spotify.findViewById(R.id.username_wrapper);
        await(() -> user.getError() != null);
        assertEquals("Incorrect username and/or password", user.getError().toString());
        // After the error no further screen is started, so nothing was recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hostsWithSpotifyThroughFacebook() throws Exception {
        // A Facebook account whose token is stored under the account type itself; the Facebook
        // button on the Spotify screen uses it.
        deviceAccount("100001", "com.facebook.auth.login", "com.facebook.auth.login", "fb-token-carol");
        card(hostAccounts(), 1).performClick();
        next(SpotifyLoginActivity.class).findViewById(R.id.facebook_login).performClick();
        idle();
        awaitNewParty("spotify");
    }

    @Test
    public void hostsWithSoundCloud() throws Exception {
        // In host mode the SoundCloud card opens no login screen here: the next recorded start is
        // already the party setup.
        card(hostAccounts(), 2).performClick();
        awaitNewParty("soundcloud");
    }

    @Test
    public void guestSignsInToSoundCloudFromThePartyScreen() throws Exception {
        // Marks this device as a guest of party GSTSC hosted by someone else, so the party screen
        // opens in guest mode and offers sign-in in its snackbar.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.firebase_party_name), "GSTSC").putString("hostId", "someoneElse")
                .putBoolean("has_seen_guest_queue_swipe", true).apply();
        PartyActivity party = Robolectric.buildActivity(PartyActivity.class).setup().get();
        idle();
        // The snackbar's action opens the accounts screen in guest mode, as the next line asserts.
        party.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ActivityController<ManageAccountsActivity> accounts = open(ManageAccountsActivity.class);
        assertEquals(QConstants.ACTION_GUEST_SIGN_IN, accounts.getIntent().getAction());

        card(accounts.get(), 2).performClick();
        SoundCloudLoginActivity soundCloud = next(SoundCloudLoginActivity.class);
        // The SoundCloud screen's content is a WebView, its first child.
        WebView connectPage = (WebView) ((ViewGroup) soundCloud.findViewById(android.R.id.content)).getChildAt(0);
        // Feeds the page's client the app's callback address carrying a code, as SoundCloud's
        // redirect would after the user approves.
        shadowOf(connectPage).getWebViewClient().shouldOverrideUrlLoading(connectPage, "qcast://soundcloud?code=sc-code-dave");

        await(soundCloud::isFinishing);
        assertEquals(app.getString(R.string.import_toast), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming makes the accounts screen redraw its cards, so the new check mark
        // shows.
        accounts.pause().resume();
        assertTrue(checked(accounts.get(), 2));
        assertEquals("dave-sounds", SoundCloud.getSoundCloudAccountName());
    }

    @Test
    public void settingsAccountsEntryVerifiesGoogle() throws Exception {
        deviceAccount("alice@example.com", "com.google", SKYJAM, "ya29.alice-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Item 1 of the settings list opens the accounts screen with the settings action.
        shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(1);
        ActivityController<ManageAccountsActivity> accounts = open(ManageAccountsActivity.class);
        assertEquals(QConstants.SETTINGS_SIGN_IN, accounts.getIntent().getAction());

        card(accounts.get(), 0).performClick();
        GoogleLoginActivity google = next(GoogleLoginActivity.class);
        shadowOf((ListView) google.findViewById(R.id.google_accounts_list)).performItemClick(0);

        // In settings mode the Google screen only finishes; it starts no party setup.
        await(google::isFinishing);
        accounts.pause().resume();
        assertTrue(checked(accounts.get(), 0));
        assertTrue(PlayMusic.userSignedIn());
    }

    @Test
    public void aGuestsSpotifySignInAddsSpotifyToTheirSearchAndPlaylists() throws Exception {
        // a party that host2 started with Google, joined by its code
        StartPartyResponse google = QCastAPIMgr.QCastAPI.startPartyGoogle("alice@example.com", "ya29.alice-token", "host2", "google").execute().body();
        Bus bus = ((QCastApplication) app).getBus();
        // The device id is switched before each service is created, so one service starts the
        // party as host2 and, after it stops, a second one joins it by code as device1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host2");
        Robolectric.buildService(QCastService.class).create();
        bus.post(new RequestStartParty(google, "Garden", null, "google", false));
        idle();
        bus.post(new RequestStopQCast(RequestStopQCast.Source.Automatic, false));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        Robolectric.buildService(QCastService.class).create();
        bus.post(new RequestJoinParty(google.getShortcode(), JoinParty.Source.Code));
        idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_seen_guest_queue_swipe", true).apply();
        PartyActivity party = Robolectric.buildActivity(PartyActivity.class).setup().get();
        idle();

        party.findViewById(android.support.design.R.id.snackbar_action).performClick();
        card(next(ManageAccountsActivity.class), 1).performClick();
        typeAndLogIn(next(SpotifyLoginActivity.class), "bob", "bob-pass");
        // Signing in adds Spotify beside the party's Google service, making two supported
        // services.
        await(() -> QConstants.getSupportedServices(app).size() == 2);

        shadowOf(party).clickMenuItem(R.id.action_open_search);
        SearchActivity search = next(SearchActivity.class);
        ((EditText) search.findViewById(R.id.search_src_text)).setText("comet");
        // Lets 500 ms pass after typing so the search for the query runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View spotifySearch = spotifyPage(search);
        // Only the Spotify page is checked, and it must show exactly the one match.
        await(() -> SearchTest.texts(spotifySearch, R.id.list_song_name).equals(Arrays.asList("Comet Tail")));

        shadowOf(party).clickMenuItem(R.id.action_playlists);
        View spotifyPlaylists = spotifyPage(next(PlaylistActivity.class));
        await(() -> SearchTest.texts(spotifyPlaylists, R.id.playlist_text).equals(Arrays.asList("Summer Party", "Focus")));
    }

    /** The page of the Spotify tab, beside the Google Play one. */
    private static View spotifyPage(AppCompatActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        // Tab order is not fixed, so the Spotify page's index is read from the tab titles.
        int i = "Spotify".contentEquals(tabs.getTabAt(0).getText()) ? 0 : 1;
        assertEquals("Spotify", tabs.getTabAt(i).getText());
        // the playlists' pager is inside the screen's tabs fragment, the search pager in the screen
        FragmentManager pages = screen instanceof PlaylistActivity
                ? screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager()
                : screen.getSupportFragmentManager();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; a page not
        // yet created is missing and fails with a null pointer.
        return pages.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i).getView();
    }
}
