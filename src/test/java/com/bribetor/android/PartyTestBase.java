package com.bribetor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.events.parties.JoinParty;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestJoinParty;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.DataSnapshot;
import com.firebase.geofire.GeoLocation;
import com.squareup.otto.Bus;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Parties as the join and party screens find them: started by this device's or another device's
 * QCastService, with the screens and services the app starts built the way Android would.
 */
public abstract class PartyTestBase extends BackendTest {
    protected static final ObjectMapper JSON = new ObjectMapper();

    protected QCastApplication app;
    protected Bus bus;
    protected SharedPreferences prefs;

    @Before
    public void setUpParty() {
        app = (QCastApplication) RuntimeEnvironment.getApplication();
        bus = app.getBus();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A party the device "host2" started at a place; its app has since gone to the background. */
    protected void othersParty(String code, GeoLocation at) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host2");
        hostParty(code, at);
        bus.post(new RequestStopQCast(RequestStopQCast.Source.Automatic, false));
        idle();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
    }

    /** Starts a party from this device through QCastService, as the new-party screen does. */
    protected QCastService hostParty(String code, GeoLocation at) throws Exception {
        QCastService service = Robolectric.buildService(QCastService.class).create().get();
        StartPartyResponse response = JSON.readValue("{\"status\":\"ok\",\"shortcode\":\"" + code
                + "\",\"code\":\"gae" + code + "\",\"services\":[\"google\"]}", StartPartyResponse.class);
        bus.post(new RequestStartParty(response, "Party " + code, at, "google", false));
        idle();
        return service;
    }

    /** Joins the party by its code through QCastService, as the code screen does. */
    protected QCastService joinParty(String code) {
        QCastService service = Robolectric.buildService(QCastService.class).create().get();
        bus.post(new RequestJoinParty(code, JoinParty.Source.Code));
        idle();
        return service;
    }

    /** Queues a song as the search screen does; the priority sets its place. */
    protected void addSong(String id, double priority) throws Exception {
        bus.post(new RequestAddSong(song(id), priority, RequestAddSong.Source.Search_Main));
        idle();
    }

    protected static Song song(String id) throws Exception {
        return JSON.readValue("{\"id\":\"" + id + "\",\"title\":\"Song " + id + "\",\"artist\":\"Artist " + id
                + "\",\"albumArtUrl\":\"http://127.0.0.1:18080/art/" + id + ".png\",\"source\":\"google\"}", Song.class);
    }

    /** Builds the service the app has just asked Android to start and delivers its start. */
    protected <T extends Service> T startedService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Builds the screen the app has just started. */
    protected <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The ids of the party's queue in its order. */
    protected static List<String> partyQueue(String code) {
        List<String> ids = new ArrayList<>();
        for (DataSnapshot song : snapshot("queues/" + code).getChildren()) ids.add(song.getKey());
        return ids;
    }
}
