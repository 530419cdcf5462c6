/*
 * Tests of QCastService driven only through the application's Otto bus. setUp stores device1 as
 * the Android id, starts the service and registers a subscriber. That subscriber records each
 * PartyCreated event and keeps the latest queue from QueueUpdateEvent. Tests post request events,
 * run the main looper with idle(), then check the recorded events, the queue's ids in order, or
 * preferences. The last test calls QConstants directly to see how the user id and the host match
 * follow the signed-in services.
 */
package com.bribetor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bribetor.android.core.events.parties.PartyCreated;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestBulkAddSongs;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.geofire.GeoLocation;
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
        // device1 becomes the Android id, which is also the user id while no service is signed in,
        // as the last test shows.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        bus = app.getBus();
        // The service is created and started before any request is posted.
        Robolectric.buildService(QCastService.class).create().startCommand(0, 1);
        bus.register(new Object() {
            @Subscribe public void on(PartyCreated e) { events.add(e); }
            // Only the latest update's queue is kept, and queueIds reads it.
            @Subscribe public void on(QueueUpdateEvent e) { queue = e.getQueue(); }
        });
    }

    static Song song(String id) throws Exception {
        // A Song is parsed from JSON with the given id, a title derived from it and google as its
        // source.
        return JSON.readValue("{\"id\":\"" + id + "\",\"title\":\"Song " + id + "\",\"source\":\"google\"}", Song.class);
    }

    private void startParty(String code) throws Exception {
        // The response carries the shortcode, a code made by prefixing gae to it, and three
        // services.
        StartPartyResponse response = JSON.readValue("{\"status\":\"ok\",\"shortcode\":\"" + code
                + "\",\"code\":\"gae" + code + "\",\"services\":[\"soundcloud\",\"spotify\",\"google\"]}", StartPartyResponse.class);
        bus.post(new RequestStartParty(response, "Kitchen " + code, new GeoLocation(52.52, 13.40), "google", false));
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
    public void partyWithoutShortcodeFails() throws Exception {
        // An error status with no shortcode; the first PartyCreated recorded must report failure.
        bus.post(new RequestStartParty(JSON.readValue("{\"status\":\"error\"}", StartPartyResponse.class),
                "Kitchen", null, "google", false));
        idle();
        assertFalse(((PartyCreated) events.get(0)).isSuccessful());
    }

    @Test
    public void aSkipRemovesTheSongItNamesOnlyWhileItIsTheHead() throws Exception {
        startParty("QUEUE");
        for (String id : new String[]{"a", "b"}) {
            // Each song's priority is its id's character code: 97 for a and 98 for b.
            bus.post(new RequestAddSong(song(id), (double) id.charAt(0), RequestAddSong.Source.Search_Main));
        }
        idle();

        // A Skip for a is followed by a Finish that still names a. After the first request a is no
        // longer the head, so b is left as the only song.
        bus.post(new RequestSkip(song("a"), RequestSkip.Type.Skip, RequestSkip.Source.Main_Player));
        idle();
        bus.post(new RequestSkip(song("a"), RequestSkip.Type.Finish, RequestSkip.Source.Player_Internal));
        idle();
        assertEquals(Arrays.asList("b"), queueIds());
    }

    @Test
    public void aBulkAddKeepsWhatAnotherGuestChangedMeanwhile() throws Exception {
        startParty("BULKY");
        for (String id : new String[]{"a", "b"}) {
            bus.post(new RequestAddSong(song(id), (double) id.charAt(0), RequestAddSong.Source.Search_Main));
        }
        idle();

        // another guest adds a song and removes one; this device has not heard of it yet
        Firebase others = new Firebase("https://qcast-local.firebaseio.com/queues/BULKY");
        Song r = song("r");
        r.setPriority((double) 'r');
        others.child("r").setValue(r);
        others.child("a").removeValue();
        // The bulk add names b, already queued, and c. The expected b, r, c keeps r, keeps a
        // removed, holds b once and puts c last.
        bus.post(new RequestBulkAddSongs(Arrays.asList(song("b"), song("c"))));
        idle();
        assertEquals(Arrays.asList("b", "r", "c"), queueIds());
    }

    @Test
    public void aPartyStartsBeforeTheSoundCloudNameIsKnown() throws Exception {
        // SoundCloud is marked signed in, but no username is stored yet.
        prefs.edit().putBoolean("soundcloud_logged_in", true).apply();
        startParty("NONAM");
        assertTrue(((PartyCreated) events.get(0)).isSuccessful());
        // With no SoundCloud name, hostId is set to the device id.
        assertEquals("device1", prefs.getString("hostId", null));
    }

    @Test
    public void userIdAndHostFollowTheSignedInServices() {
        assertEquals("device1", QConstants.getUserId(app));
        prefs.edit().putBoolean("soundcloud_logged_in", true).putString("soundcloud username", "dave-sounds").apply();
        // The hyphen is dropped from the SoundCloud name.
        assertEquals("davesounds", QConstants.getUserId(app));
        prefs.edit().putBoolean("google_logged_in_gpsoauth", true).putString("google_username", "alice@example.com").apply();
        // With Google also signed in, its account name wins, with the at sign and dot removed.
        assertEquals("aliceexamplecom", QConstants.getUserId(app));
        prefs.edit().putBoolean("spotify_logged_in", true).putString("spotify username_plain", "bob").apply();
        // With all three signed in, the Spotify name wins, so these cases give Spotify over Google
        // over SoundCloud.
        assertEquals("bob", QConstants.getUserId(app));

        // the host may be known under any of its signed-in services, or its device
        prefs.edit().putString("hostId", "aliceexamplecom").apply();
        // The Google-derived id still counts as the host even though the user id is now the
        // Spotify one.
        assertTrue(QConstants.isHost(app));
        prefs.edit().putString("hostId", "device1").apply();
        assertTrue(QConstants.isHost(app));
        prefs.edit().putString("hostId", "someoneElse").apply();
        assertFalse(QConstants.isHost(app));
    }
}
