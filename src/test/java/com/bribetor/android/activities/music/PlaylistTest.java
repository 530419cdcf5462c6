/*
 * Drives the playlists screen under Robolectric against the backend that BackendTest provides.
 * Each test writes sign-in flags into the default shared preferences. openPlaylists then starts
 * QCastService, posts a party start on the application bus, opens the party screen and follows its
 * playlists menu item into PlaylistActivity. readPages waits for every tab's page and files it by
 * tab title in pages, and shown turns a tab into either its playlist names or its single message.
 * The tests then click through pages, the song list and the bus to check queueing, unregistering,
 * retries and recreation.
 */
package com.bribetor.android.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.android.BackendTest;
import com.bribetor.android.R;
import com.bribetor.android.activities.setup.ManageAccountsActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.core.security.RSA;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playlists screen from the party screen's menu: a tab per party service with the playlists
 * of the signed-in account, and songs added from a playlist to the party's queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistTest extends BackendTest {
    /**
     * The application is cast to QCastApplication for its bus, which the tests post requests to
     * and subscribe on.
     */
    private final QCastApplication app = (QCastApplication) RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the playlists screen and read it again through readPages.
     */
    private ActivityController<PlaylistActivity> screen;
    /**
     * Refreshed from screen by readPages, so after a recreate it points at the new activity.
     */
    private PlaylistActivity activity;
    /** The page of each tab, by the tab's title. */
    private final Map<String, View> pages = new HashMap<>();

    /**
     * Opens the playlists screen the way a user reaches it. The party is read from JSON whose
     * shortcode is code and whose code is "gae" followed by it, so PLAYA gives gaePLAYA, with
     * three services listed. QCastService is created and started before RequestStartParty is
     * posted, and the party screen is built only after idle() has run.
     */
    private void openPlaylists(String code) throws Exception {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(QCastService.class).create().startCommand(0, 1);
        app.getBus().post(new RequestStartParty(new ObjectMapper().readValue("{\"shortcode\":\"" + code
                + "\",\"code\":\"gae" + code + "\",\"services\":[\"google\",\"spotify\",\"soundcloud\"]}",
                StartPartyResponse.class), "Kitchen", null, "google", false));
        idle();
        // setup() takes the party screen through create, start and resume, so its menu item can be
        // clicked.
        PartyActivity party = Robolectric.buildActivity(PartyActivity.class).setup().get();
        shadowOf(party).clickMenuItem(R.id.action_playlists);
        // The menu click only records an intent with the shadow application; the playlists screen
        // is built from that intent, so it gets whatever extras the party screen put in.
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(PlaylistActivity.class, intent).setup();
        readPages();
    }

    /** Waits until each tab's page has loaded, and keeps it under the tab's title. */
    private void readPages() throws Exception {
        // Read from the controller on each call, so after recreate() the new instance is used.
        activity = screen.get();
        idle();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // The tab pages are fragments of the child fragment manager of the fragment in
        // fragment_container, not of the activity's own manager.
        FragmentManager pager = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tag follows FragmentPagerAdapter's naming: "android:switcher:", then the pager's
            // view id, then the position. Tab 2 is therefore found under the tag ending in ":2".
            View page = pager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i).getView();
            // A page counts as loaded once its loading layout is GONE, whether it then shows
            // playlists, an error or a sign-in prompt.
            await(() -> page.findViewById(R.id.playlistLoadingLayout).getVisibility() == View.GONE);
            // Keyed by the visible tab title, such as "Google Play", so tests address tabs by
            // title rather than by position; a second tab with the same title would overwrite the
            // first.
            pages.put(tabs.getTabAt(i).getText().toString(), page);
        }
    }

    /** The names of the playlists a tab shows, or its message. */
    private List<String> shown(String tab) {
        // The title must be one that readPages stored; otherwise page is null and the next call
        // throws NullPointerException.
        View page = pages.get(tab);
        List<String> shown = new ArrayList<>();
        // When the no-playlists layout is visible the grid is not read, and the result is a
        // one-element list holding the message, such as the sign-in prompt or the retry text.
        if (page.findViewById(R.id.no_playlists_layout).getVisibility() == View.VISIBLE) {
            shown.add(((TextView) page.findViewById(R.id.playlist_results_text)).getText().toString());
        } else {
            GridView grid = page.findViewById(R.id.playlsits_grid_view);
            // getChildCount counts only the grid cells that are laid out, so the class's h1000dp
            // qualifier bounds how many playlists can appear; a longer list on a shorter screen
            // would be cut.
            for (int i = 0; i < grid.getChildCount(); i++) {
                shown.add(((TextView) grid.getChildAt(i).findViewById(R.id.playlist_text)).getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void addOneSongAndThenAllOfAPlaylist() throws Exception {
        // Google is marked signed in with a plain username, while the Spotify username is stored
        // through RSA.encryptBytesBase64. Nothing is set for SoundCloud, so its tab shows the
        // sign-in prompt checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("google_logged_in_gpsoauth", true).putString("google_username", "alice@example.com")
                .putBoolean("spotify_logged_in", true).putString("spotify username", RSA.encryptBytesBase64(app, "bob"))
                .apply();
        openPlaylists("PLAYA");
        assertEquals(Arrays.asList("Road Trip", "Quiet Evenings"), shown("Google Play"));
        assertEquals(Arrays.asList("Summer Party", "Focus"), shown("Spotify"));
        assertEquals(Arrays.asList("Tap to sign in and\naccess your playlists"), shown("SoundCloud"));

        ((GridView) pages.get("Google Play").findViewById(R.id.playlsits_grid_view)).getChildAt(1).performClick();
        // Lets the click on cell index 1 take effect; shown listed that cell as Quiet Evenings, so
        // its songs are opened in the activity's song list.
        idle();
        ListView songs = activity.findViewById(R.id.songListView);
        // The list's count includes its header rows, so songs have arrived only once getCount
        // exceeds getHeaderViewsCount. The second idle runs any work posted after loading, before
        // the header text is read.
        await(() -> songs.getCount() > songs.getHeaderViewsCount());
        idle();
        assertEquals("2 songs, local songs omitted", ((TextView) activity.findViewById(R.id.playlist_songs)).getText().toString());
        // Child positions are offset by the header rows, so the songs sit at first and first + 1;
        // with one header, Harbour Lights would be child 1.
        int first = songs.getHeaderViewsCount();
        assertEquals("Harbour Lights", ((TextView) songs.getChildAt(first).findViewById(R.id.list_song_name)).getText().toString());
        assertEquals("Owl Song", ((TextView) songs.getChildAt(first + 1).findViewById(R.id.list_song_name)).getText().toString());

        // Holds the song ids of the latest QueueUpdateEvent. The subscriber clears it on each
        // event, so it mirrors the whole queue rather than accumulating ids.
        final List<String> queue = new ArrayList<>();
        // Registered only after the songs have loaded, so queue events from starting the party are
        // not captured.
        app.getBus().register(new Object() {
            @Subscribe public void on(QueueUpdateEvent e) {
                queue.clear();
                for (Song s : e.getQueue()) queue.add(s.getId());
            }
        });
        // Adds only the second row, Owl Song.
        songs.getChildAt(first + 1).findViewById(R.id.add_button).performClick();
        idle();
        assertEquals(Arrays.asList("gT2"), queue);
        activity.findViewById(R.id.add_all).performClick();
        idle();
        // Adding all songs after Owl Song leaves two ids, not three: the already queued gT2
        // appears once and gT6 follows it.
        assertEquals(Arrays.asList("gT2", "gT6"), queue);

        // the sign-in prompt leaves for the accounts screen
        pages.get("SoundCloud").findViewById(R.id.no_playlists_layout).performClick();
        // The sign-in tap must both start ManageAccountsActivity with the guest sign-in action and
        // finish this screen.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageAccountsActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("com.bribetor.android.action.ACTION_GUEST_SIGN_IN", signIn.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlaylistsRowsLeaveTheBusWhenReloadedOrClosed() throws Exception {
        // Only Google is signed in for this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("google_logged_in_gpsoauth", true).putString("google_username", "alice@example.com")
                .apply();
        openPlaylists("PLAYC");
        ((GridView) pages.get("Google Play").findViewById(R.id.playlsits_grid_view)).getChildAt(1).performClick();
        idle();
        ListView songs = activity.findViewById(R.id.songListView);
        await(() -> songs.getCount() > songs.getHeaderViewsCount());
        // The adapter inside the header wrapper is the object on the bus for the current rows, so
        // it is kept to check it later.
        Object first = ((HeaderViewListAdapter) songs.getAdapter()).getWrappedAdapter();

        // adding all reloads the playlist into new rows
        activity.findViewById(R.id.add_all).performClick();
        // Add all is followed by a reload, which shows up as a different wrapped adapter.
        await(() -> ((HeaderViewListAdapter) songs.getAdapter()).getWrappedAdapter() != first);
        // rows off the bus: Otto refuses to unregister them again
        assertThrows(IllegalArgumentException.class, () -> app.getBus().unregister(first));

        // The adapter of the reloaded rows, checked again after leaving the playlist.
        Object second = ((HeaderViewListAdapter) songs.getAdapter()).getWrappedAdapter();
        // back leaves the playlist for the list of playlists (Robolectric's onBackPressed only
        // finishes the screen, so the back stack is popped as Android's back does)
        activity.getFragmentManager().popBackStackImmediate();
        idle();
        // Leaving the playlist through the back stack must also take the second adapter off the
        // bus.
        assertThrows(IllegalArgumentException.class, () -> app.getBus().unregister(second));
    }

    @Test
    public void aFailedFetchOffersARetry() throws Exception {
        // With this SoundCloud username the playlist fetch fails, as the first assertion shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("soundcloud_logged_in", true).putString("soundcloud username", "nobody").apply();
        openPlaylists("PLAYB");
        assertEquals(Arrays.asList("Error fetching playlists.  Tap to retry"), shown("SoundCloud"));

        // Tapping the error layout retries. The loading layout is already visible before any idle,
        // so the retry begins inside the click itself.
        pages.get("SoundCloud").findViewById(R.id.no_playlists_layout).performClick();
        assertEquals(View.VISIBLE, pages.get("SoundCloud").findViewById(R.id.playlistLoadingLayout).getVisibility());
        await(() -> pages.get("SoundCloud").findViewById(R.id.playlistLoadingLayout).getVisibility() == View.GONE);
        // The retry fails the same way and shows the same message again.
        assertEquals(Arrays.asList("Error fetching playlists.  Tap to retry"), shown("SoundCloud"));
    }

    @Test
    public void aRetryThatFindsNoPlaylistsSaysSo() throws Exception {
        // Only Spotify is signed in for this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("spotify_logged_in", true).putString("spotify username", RSA.encryptBytesBase64(app, "frank"))
                .apply();
        // the backend cannot be reached while the tabs load, and is back for the retry
        stopBackend();
        // startBackend in finally restarts the backend even if opening the screen throws, so the
        // retry below finds it running.
        try {
            openPlaylists("PLAYC");
        } finally {
            startBackend();
        }
        assertEquals(Arrays.asList("Error fetching playlists.  Tap to retry"), shown("Spotify"));

        View page = pages.get("Spotify");
        // The same page view is refilled by the retry, so the view kept in pages shows the new
        // result.
        page.findViewById(R.id.no_playlists_layout).performClick();
        await(() -> page.findViewById(R.id.playlistLoadingLayout).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("No playlists found"), shown("Spotify"));
        // The empty answer hides the error image, so only the no-playlists text remains.
        assertEquals(View.GONE, page.findViewById(R.id.playlistsErrorImage).getVisibility());
    }

    @Test
    public void theTabsLoadAgainWhenTheScreenIsRecreated() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("google_logged_in_gpsoauth", true).putString("google_username", "alice@example.com").apply();
        openPlaylists("PLAYD");
        // recreate() builds a new activity from saved state, while pages still holds the old
        // views. It is cleared so that readPages refills it from the new instance.
        screen.recreate();
        pages.clear();
        readPages();
        // The tabs, fetched again, show the same Google playlists; Spotify is not signed in here,
        // so it still prompts.
        assertEquals(Arrays.asList("Road Trip", "Quiet Evenings"), shown("Google Play"));
        assertEquals(Arrays.asList("Tap to sign in and\naccess your playlists"), shown("Spotify"));
    }
}
