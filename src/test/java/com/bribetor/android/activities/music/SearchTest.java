/*
 * Exercises search, the drill-down result screens and shared links in a party hosted with a Google
 * account. startGoogleParty adds that account to the shadow AccountManager and signs it in as host
 * through PlayMusic.performGoogleLogin. It keeps the short code and the backend party id, starts
 * QCastService, posts the party start and waits until supportedServices is stored. Tests type into
 * SearchActivity and let the half-second pause pass. texts reads the results, collecting visible
 * TextViews by id depth first, and click with openScreen follows a tap into the ResultsActivity it
 * starts. Queue contents are read from the backend under the party code and song id.
 */
package com.bribetor.android.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bribetor.android.BackendTest;
import com.bribetor.android.R;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.QConstants.LoginType;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.models.response.SearchResponse;
import com.bribetor.android.core.models.response.StartPartyResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Search, its results and the shared Play Music link, in a party a Google host started through
 * QCastService against the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends BackendTest {
    /**
     * The application is cast to QCastApplication for its bus.
     */
    private final QCastApplication app = (QCastApplication) RuntimeEnvironment.getApplication();
    /**
     * code is the party's short code used in backend paths, and gaePartyId is the id the search
     * API takes; startGoogleParty sets both before each test.
     */
    private String code, gaePartyId;

    @Before
    public void startGoogleParty() throws Exception {
        // The account exists only in Robolectric's shadow AccountManager, with an auth token
        // stored for the skyjam scope.
        Account account = new Account("alice@example.com", "com.google");
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/skyjam", "ya29.alice-token");
        // The anonymous listener stores the response through a one-element array, because captured
        // locals must be effectively final.
        final StartPartyResponse[] party = new StartPartyResponse[1];
        // Only onSuccess records anything; on an error party[0] stays null and the await below
        // never sees it set.
        PlayMusic.performGoogleLogin(app, account, new LoginListener() {
            @Override public void onStartNetworkRequest() { }
            @Override public void onSuccess(StartPartyResponse response) { party[0] = response; }
            @Override public void onPermissionsIntent(Intent intent) { }
            @Override public void onError(String error) { }
        }, LoginType.HOST);
        await(() -> party[0] != null);
        code = party[0].getShortcode();
        gaePartyId = party[0].getGaePartyId();

        // Started with an explicit intent; startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(QCastService.class, new Intent(app, QCastService.class)).create().startCommand(0, 1);
        app.getBus().post(new RequestStartParty(party[0], "Search party", null, "google", false));
        // The party start counts as done once the supportedServices preference key exists, and
        // searching begins only after this.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("supportedServices"));
    }

    /** The search screen as the party screen's search item opens it. */
    private SearchActivity searchScreen() {
        // setup() runs create, start and resume, leaving the search field ready for text.
        return Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
    }

    /**
     * Opens a fresh search screen and types query into it; the results arrive after the pause that
     * type lets pass.
     */
    private SearchActivity search(String query) {
        SearchActivity activity = searchScreen();
        type(activity, query);
        return activity;
    }

    /** Types into the search field and lets the half-second pause pass. */
    private static void type(SearchActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.search_src_text)).setText(query);
        // Only the main looper is advanced by 500 ms, so delayed work posted by the text change
        // runs; results fetched from the backend are still waited for with await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Texts of the visible views with this id under view. */
    public static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // An invisible view ends the walk for its whole subtree, so pages or sections that are
        // GONE or INVISIBLE add nothing even if their children are visible.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // A view with a matching id is cast to TextView; any other view type with that id throws
        // ClassCastException.
        if (view.getId() == id) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited in order and depth first, so the list follows layout order. A
            // song section above an album section yields the song names before the album names.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    /** Clicks the visible view with this id and text, and builds the screen it opens. */
    private static ResultsActivity open(View root, int id, String text) {
        return openScreen(root, id, text).get();
    }

    private static ActivityController<ResultsActivity> openScreen(View root, int id, String text) {
        click(root, id, text);
        // The screen is built from whatever intent the shadow application recorded next, so the
        // click must have started a ResultsActivity. The controller is returned so callers can
        // recreate it.
        return Robolectric.buildActivity(ResultsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    private static boolean click(View view, int id, String text) {
        // The same visibility rule as texts applies, so hidden subtrees are never searched.
        if (view.getVisibility() != View.VISIBLE) return false;
        // Both the id and the exact text must match, so "1 MORE" on the songs button is told apart
        // by id from the same text on the albums button.
        if (view.getId() == id && ((TextView) view).getText().toString().equals(text)) {
            // a card's click listener is on the card around its text
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            // The result of performClick stops the search at the first match found depth first.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), id, text)) return true;
            }
        }
        return false;
    }

    @Test
    public void searchFillsTheServicesTab() throws Exception {
        SearchActivity activity = search("night");
        View pager = activity.findViewById(R.id.viewPager);
        // Waits until at least one song row is visible before the whole page is read.
        await(() -> !texts(pager, R.id.list_song_name).isEmpty());

        // The first tab is titled Google Play, the party's service.
        assertEquals("Google Play", ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(0).getText());
        assertEquals(Arrays.asList("Night Flight", "Owl Song", "Neon Rain", "Last Train Home"), texts(pager, R.id.list_song_name));
        assertEquals(Arrays.asList("The Midnight Owls"), texts(pager, R.id.artist_text));
        assertEquals(Arrays.asList("Night Flight", "City Lights"), texts(pager, R.id.album_name_text));

        // A new query replaces the results in the same pager.
        type(activity, "no such tune");
        await(() -> !texts(pager, R.id.search_results_text).isEmpty());
        assertEquals(Arrays.asList("No results found"), texts(pager, R.id.search_results_text));
        // The no-results text takes the place of the song rows rather than appearing beside them.
        assertTrue(texts(pager, R.id.list_song_name).isEmpty());
    }

    @Test
    public void songAddedFromTheResultsIsQueued() throws Exception {
        View pager = search("neon").findViewById(R.id.viewPager);
        // Waits for exactly one visible song, so the add button found next belongs to it.
        await(() -> texts(pager, R.id.list_song_name).equals(Arrays.asList("Neon Rain")));

        // findViewById returns the first add button in the pager, which here is the only song's.
        pager.findViewById(R.id.add_button).performClick();
        idle();
        // The song id gT3 is the key under the party's queue in the backend.
        assertEquals("Neon Rain", read("queues/" + code + "/gT3/title"));
    }

    @Test
    public void artistAlbumAndMoreListsShowTheirSongs() throws Exception {
        View pager = search("echo").findViewById(R.id.viewPager);
        await(() -> !texts(pager, R.id.list_song_name).isEmpty());
        // Six songs match, and the results page shows five of them. The songs button therefore
        // reads "1 MORE" for the sixth: 6 - 5 = 1.
        List<String> ripples = Arrays.asList("Ripple One", "Ripple Two", "Ripple Three", "Ripple Four", "Ripple Five", "Ripple Six");
        assertEquals(ripples.subList(0, 5), texts(pager, R.id.list_song_name));

        // Each more button opens a ResultsActivity whose fragment_container holds the full list.
        // The search screen's pager stays usable for the next click.
        View songs = open(pager, R.id.songs_more_button, "1 MORE").findViewById(R.id.fragment_container);
        assertEquals(ripples, texts(songs, R.id.list_song_name));
        View albums = open(pager, R.id.albums_more_button, "1 MORE").findViewById(R.id.fragment_container);
        assertEquals(Arrays.asList("Ripples", "Shallows", "Reeds", "Ice", "Shore"), texts(albums, R.id.album_name_text));
        View artists = open(pager, R.id.artists_more_button, "1 MORE").findViewById(R.id.fragment_container);
        assertEquals(Arrays.asList("Echo Lake", "Echo Park", "Echo Hill", "Echo Bay", "Echo Road"), texts(artists, R.id.artist_text));

        // The artist screen is opened from the more-artists screen, not from the search page, and
        // loads its songs with a fetch, hence the await.
        View artist = open(artists, R.id.artist_text, "Echo Lake").findViewById(R.id.fragment_container);
        await(() -> !texts(artist, R.id.list_song_name).isEmpty());
        assertEquals(ripples.subList(0, 5), texts(artist, R.id.list_song_name));
        // The artist's page lists five songs and four albums.
        assertEquals(Arrays.asList("Ripples", "Shallows", "Reeds", "Ice"), texts(artist, R.id.album_name_text));

        // The album opened from the artist screen fetches all six songs.
        View album = open(artist, R.id.album_name_text, "Ripples").findViewById(R.id.fragment_container);
        await(() -> texts(album, R.id.list_song_name).equals(ripples));
    }

    @Test
    public void resultScreensComeBackWhenTheDeviceTurns() throws Exception {
        View pager = search("echo").findViewById(R.id.viewPager);
        await(() -> !texts(pager, R.id.list_song_name).isEmpty());
        List<String> ripples = Arrays.asList("Ripple One", "Ripple Two", "Ripple Three", "Ripple Four", "Ripple Five", "Ripple Six");

        // Each screen is recreated right after it opens, so its content must come back from saved
        // state and a new fetch.
        ActivityController<ResultsActivity> artist = openScreen(pager, R.id.artist_text, "Echo Lake");
        artist.recreate();
        View artistView = artist.get().findViewById(R.id.fragment_container);
        await(() -> texts(artistView, R.id.list_song_name).equals(ripples.subList(0, 5)));

        // the screen is built again from its saved state, with nothing under the result: Back first
        // pops the fragment back stack, as Android's Activity does (Robolectric's Back only
        // finishes), and finds nothing to pop, so it leaves
        ActivityController<ResultsActivity> songs = openScreen(pager, R.id.songs_more_button, "1 MORE");
        songs.recreate();
        assertFalse(songs.get().getFragmentManager().popBackStackImmediate());
        View songsView = songs.get().findViewById(R.id.fragment_container);
        await(() -> texts(songsView, R.id.list_song_name).equals(ripples));

        ActivityController<ResultsActivity> album = openScreen(pager, R.id.album_name_text, "Ripples");
        album.recreate();
        assertFalse(album.get().getFragmentManager().popBackStackImmediate());
        View albumView = album.get().findViewById(R.id.fragment_container);
        await(() -> texts(albumView, R.id.list_song_name).equals(ripples));
    }

    @Test
    public void anAlbumThatCannotBeFetchedSaysSo() throws Exception {
        View pager = search("echo").findViewById(R.id.viewPager);
        // Waits for album names so the search itself has finished while the backend was up; only
        // the album fetch meets the stopped backend.
        await(() -> !texts(pager, R.id.album_name_text).isEmpty());
        stopBackend();
        try {
            View album = open(pager, R.id.album_name_text, "Ripples").findViewById(R.id.fragment_container);
            await(() -> album.findViewById(R.id.songsLoadingWheel).getVisibility() == View.GONE);
        } finally {
            // Restarted in finally, so the backend runs again even if opening or waiting fails.
            startBackend();
        }
        // Once the loading wheel is hidden, the latest toast reports the connection failure.
        assertEquals("Could not connect, please check your connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedSearchScreenKeepsItsTipAndShowsResults() throws Exception {
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup();
        // The tip card shows on a fresh screen and is still shown by the instance that recreate
        // builds.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tip_card).getVisibility());
        screen.recreate();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tip_card).getVisibility());
        // screen.get() after recreate() returns the new activity, so the text goes into the
        // rebuilt search field.
        type(screen.get(), "neon");
        View pager = screen.get().findViewById(R.id.viewPager);
        await(() -> texts(pager, R.id.list_song_name).equals(Arrays.asList("Neon Rain")));
    }

    /** Shares text into the app as another app's share sheet does. */
    private IntentFilterActivity share(String text) {
        // ACTION_SEND with text/plain and EXTRA_TEXT is the shape of intent a share sheet
        // delivers; IntentFilterActivity receives it directly through setup().
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(IntentFilterActivity.class, send).setup().get();
    }

    @Test
    public void sharedPlayMusicLinkIsQueued() throws Exception {
        // The link comes straight from the backend's search API, through a synchronous execute()
        // on the test thread. It is taken from the first song for "neon", which the tests above
        // show is Neon Rain with id gT3.
        String link = QCastAPIMgr.QCastAPI.search("google", gaePartyId, "neon").execute().body().getSongs().get(0).getShareUrl();

        IntentFilterActivity activity = share(link);
        // The screen finishes once it has looked the song up and queued it, so the test waits for
        // that.
        await(() -> activity.isFinishing());
        assertEquals("Added Neon Rain", ShadowToast.getTextOfLatestToast());
        assertEquals("Neon Rain", read("queues/" + code + "/gT3/title"));
    }

    @Test
    public void sharesThatAreNoCatalogueSongGiveAToast() throws Exception {
        // Plain text is rejected during setup itself: isFinishing is already true with no waiting.
        assertTrue(share("Listen to this!").isFinishing());
        assertEquals("Could not add song", ShadowToast.getTextOfLatestToast());

        // A link with a song id the catalogue lacks is looked up first, so the screen finishes
        // only later and with a different toast.
        IntentFilterActivity activity = share("https://play.google.com/music/m/gT99");
        await(() -> activity.isFinishing());
        assertEquals("Could not find song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchAnsweredWithBadGatewayIsSentAgain() throws Exception {
        SearchActivity activity = searchScreen();
        View pager = activity.findViewById(R.id.viewPager);
        // typed, but the half-second pause has not passed: only the retry below reaches the backend
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("neon");
        // Reads the private mSearchListeners map, keyed by service name. Renaming or retyping that
        // field breaks this test with NoSuchFieldException or ClassCastException.
        Field listeners = SearchActivity.class.getDeclaredField("mSearchListeners");
        listeners.setAccessible(true);
        Callback<SearchResponse> google = ((Map<String, Callback<SearchResponse>>) listeners.get(activity)).get("google");
        // The Call handed over is a new search call for the same query and is never executed here.
        // The Response is a 502 with an empty body and no media type.
        google.onResponse(QCastAPIMgr.QCastAPI.search("google", gaePartyId, "neon"), Response.error(502, ResponseBody.create(null, "")));
        await(() -> texts(pager, R.id.list_song_name).equals(Arrays.asList("Neon Rain")));
    }
}
