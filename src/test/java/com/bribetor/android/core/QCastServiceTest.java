package com.bribetor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bribetor.android.BackendTest.read;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.parties.PartyCreated;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestDeleteSong;
import com.bribetor.android.core.events.request.RequestJoinParty;
import com.bribetor.android.core.events.request.RequestPlayNext;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.events.request.RequestVote;
import com.bribetor.android.core.events.voting.VoteEvent;
import com.bribetor.android.core.models.music.Party;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.api.Status;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The party engine as the screens drive it: QCastService on the application's bus.
 */
@RunWith(RobolectricTestRunner.class)
public class QCastServiceTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    private QCastApplication app;
    private Bus bus;
    private SharedPreferences prefs;
    private final List<Object> events = new ArrayList<>();
    private List<Song> queue;

    @Before
    public void setUp() {
        app = (QCastApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        bus = app.getBus();
        Robolectric.buildService(QCastService.class).create().startCommand(0, 1);
        bus.register(new Object() {
            @Subscribe public void on(PartyCreated e) { events.add(e); }
            @Subscribe public void on(JoinParty e) { events.add(e); }
            @Subscribe public void on(VoteEvent e) { events.add(e); }
            @Subscribe public void on(QueueUpdateEvent e) { queue = e.getQueue(); }
        });
    }

    static Song song(String id) throws Exception {
        return JSON.readValue("{\"id\":\"" + id + "\",\"title\":\"Song " + id + "\",\"source\":\"google\"}", Song.class);
    }

    private void startParty(String code) throws Exception {
        startParty(code, new GeoLocation(52.52, 13.40));
    }

    private void startParty(String code, GeoLocation location) throws Exception {
        StartPartyResponse response = JSON.readValue("{\"status\":\"ok\",\"shortcode\":\"" + code
                + "\",\"code\":\"gae" + code + "\",\"services\":[\"soundcloud\",\"spotify\",\"google\"]}", StartPartyResponse.class);
        bus.post(new RequestStartParty(response, "Kitchen " + code, location, "google", false));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> queueIds() {
        List<String> ids = new ArrayList<>();
        for (Song s : queue) ids.add(s.getId());
        return ids;
    }

    @Test
    public void hostStartsAParty() throws Exception {
        startParty("HOSTA");

        PartyCreated created = (PartyCreated) events.get(0);
        assertTrue(created.isSuccessful());
        assertEquals("Kitchen HOSTA", read("parties/HOSTA/title"));
        assertEquals("gaeHOSTA", read("states/HOSTA/gaePartyId"));
        assertEquals("device1", read("states/HOSTA/hostId"));
        assertEquals("present", read("states/HOSTA/participants/device1"));
        assertEquals(Arrays.asList(52.52, 13.40), read("geofire/HOSTA/l"));
        assertEquals("HOSTA", prefs.getString(app.getString(R.string.firebase_party_name), null));
        assertTrue(QConstants.isHost(app));

        bus.post(new RequestAddSong(song("s1"), RequestAddSong.Source.Search_Main));
        idle();
        assertEquals("device1", read("queues/HOSTA/s1/addedBy"));
    }

    @Test
    public void partyWithoutShortcodeFails() throws Exception {
        bus.post(new RequestStartParty(JSON.readValue("{\"status\":\"error\"}", StartPartyResponse.class),
                "Kitchen", null, "google", false));
        idle();
        assertFalse(((PartyCreated) events.get(0)).isSuccessful());
    }

    @Test
    public void guestJoinsByCode() throws Exception {
        Firebase root = new Firebase("https://qcast-local.firebaseio.com/");
        root.child("parties/GUEST/title").setValue("Garden");
        root.child("states/GUEST/hostId").setValue("someoneElse");
        root.child("states/GUEST/gaePartyId").setValue("gaeGUEST");
        root.child("states/GUEST/playing").setValue(true);

        bus.post(new RequestJoinParty("GUEST", JoinParty.Source.Code));
        idle();

        JoinParty joined = (JoinParty) events.get(0);
        assertTrue(joined.isSuccessful());
        assertEquals(JoinParty.Source.Code, joined.getSource());
        assertEquals("Garden", prefs.getString(app.getString(R.string.party_title), null));
        assertEquals("gaeGUEST", prefs.getString("gaePartyId", null));
        assertFalse(QConstants.isHost(app));
    }

    @Test
    public void joiningAnUnknownCodeFails() {
        bus.post(new RequestJoinParty("NOSUCH", JoinParty.Source.Code));
        idle();
        assertFalse(((JoinParty) events.get(0)).isSuccessful());
    }

    @Test
    public void queueEditsReachTheQueueInOrder() throws Exception {
        startParty("QUEUE");
        for (String id : new String[]{"a", "b", "c", "d"}) {
            bus.post(new RequestAddSong(song(id), (double) id.charAt(0), RequestAddSong.Source.Search_Main));
        }
        idle();
        assertEquals(Arrays.asList("a", "b", "c", "d"), queueIds());

        // play next moves a song between the first two
        bus.post(new RequestPlayNext(queue.get(3), 3));
        idle();
        assertEquals(Arrays.asList("a", "d", "b", "c"), queueIds());

        // a vote toggles on the head of the queue
        bus.post(new RequestVote(VoteEvent.Source.Main_Player));
        idle();
        assertEquals(1, queue.get(0).getVotes().size());
        assertTrue(((VoteEvent) events.get(events.size() - 1)).didDownvote());
        bus.post(new RequestVote(VoteEvent.Source.Main_Player));
        idle();
        assertEquals(0, queue.get(0).getVotes().size());
        assertFalse(((VoteEvent) events.get(events.size() - 1)).didDownvote());

        // a skip removes the song it names only while that song is the head
        bus.post(new RequestSkip(song("a"), RequestSkip.Type.Skip, RequestSkip.Source.Main_Player));
        idle();
        bus.post(new RequestSkip(song("a"), RequestSkip.Type.Finish, RequestSkip.Source.Player_Internal));
        idle();
        assertEquals(Arrays.asList("d", "b", "c"), queueIds());

        bus.post(new RequestDeleteSong(song("b"), RequestDeleteSong.Source.Swipe));
        idle();
        assertEquals(Arrays.asList("d", "c"), queueIds());
        assertNull(read("queues/QUEUE/b"));

        // undo puts the song back at its place
        bus.post(new RequestAddSong(song("b"), (double) 'b', RequestAddSong.Source.Undo));
        idle();
        assertEquals(Arrays.asList("d", "b", "c"), queueIds());
    }

    @Test
    public void userIdAndHostFollowTheSignedInServices() {
        assertEquals("device1", QConstants.getUserId(app));
        prefs.edit().putBoolean("soundcloud_logged_in", true).putString("soundcloud username", "dave-sounds").apply();
        assertEquals("davesounds", QConstants.getUserId(app));
        prefs.edit().putBoolean("google_logged_in_gpsoauth", true).putString("google_username", "alice@example.com").apply();
        assertEquals("aliceexamplecom", QConstants.getUserId(app));
        prefs.edit().putBoolean("spotify_logged_in", true).putString("spotify username_plain", "bob").apply();
        assertEquals("bob", QConstants.getUserId(app));

        // the host may be known under any of its signed-in services, or its device
        prefs.edit().putString("hostId", "aliceexamplecom").apply();
        assertTrue(QConstants.isHost(app));
        prefs.edit().putString("hostId", "device1").apply();
        assertTrue(QConstants.isHost(app));
        prefs.edit().putString("hostId", "someoneElse").apply();
        assertFalse(QConstants.isHost(app));
    }

    @Test
    public void nearbyPartiesAreThoseWithinOneKilometre() throws Exception {
        startParty("NEARA", new GeoLocation(48.1372, 11.5756));
        startParty("NEARB", new GeoLocation(48.1400, 11.5800)); // 0.4 km away
        startParty("FARAW", new GeoLocation(48.1600, 11.5756)); // 2.5 km away
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1372);
        here.setLongitude(11.5756);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        final List<String> found = new ArrayList<>();
        final boolean[] ready = new boolean[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new NearbyPartiesWorker(activity, new NearbyPartiesWorker.PartyDiscoveryCallbacks() {
            @Override public void onNearbyPartiesFound(boolean success) { ready[0] = success; }
            @Override public void onPermissionsNeeded() { }
            @Override public void onNewPartyFound(Party party) { found.add(party.getFirebaseId() + " " + party.getTitle()); }
            @Override public void onResolveLocationSettings(Status status) { }
        }).requestNearbyParties();
        idle();

        assertTrue(ready[0]);
        Collections.sort(found);
        assertEquals(Arrays.asList("NEARA Kitchen NEARA", "NEARB Kitchen NEARB"), found);
    }
}
