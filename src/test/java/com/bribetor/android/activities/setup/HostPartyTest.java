/*
 * Follows a host from sign-in to the party screen. setUp registers a bus subscriber that records
 * every PartyCreated, and fetches a SoundCloud party response from the backend. The new-party
 * screen is opened with that response, and runStartedService runs the QCastService the screen
 * asked for. Naming and creating the party then leads to PlaybackSelectionActivity, and the title,
 * location and state are read back from the backend. playbackScreen posts a start for a party
 * named Patio directly on the bus so the playback choices and the quality setting can be tested.
 * The service picker is checked through the login helpers of LoginScreensTest.
 */
package com.bribetor.android.activities.setup;

import static com.bribetor.android.activities.login.LoginScreensTest.awaitNewParty;
import static com.bribetor.android.activities.login.LoginScreensTest.next;
import static com.bribetor.android.activities.login.LoginScreensTest.typeAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.android.BackendTest;
import com.bribetor.android.R;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.login.SpotifyLoginActivity;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.events.parties.PartyCreated;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.core.playback.PlaybackService;
import com.google.android.gms.cast.CastStandIn;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A host's way from a sign-in to the party screen: naming and creating the party, then choosing
 * where the music plays; and the service picker.
 */
@RunWith(RobolectricTestRunner.class)
public class HostPartyTest extends BackendTest {
    private final QCastApplication app = (QCastApplication) RuntimeEnvironment.getApplication();
    /**
     * Every PartyCreated seen on the bus during a test, in order; it is used to check that a party
     * is created only once.
     */
    private final List<PartyCreated> created = new ArrayList<>();
    /**
     * The one service instance of a test, built when first needed and reused so repeated starts
     * reach the same object.
     */
    private ServiceController<QCastService> service;
    /**
     * The backend's answer to a SoundCloud party start, handed to screens and bus posts as their
     * party.
     */
    private StartPartyResponse party;

    @Before
    public void setUp() throws Exception {
        // Registered before any screen or service exists, so no creation event is missed.
        app.getBus().register(new Object() {
            @Subscribe public void on(PartyCreated e) { created.add(e); }
        });
        // A synchronous backend call for device1 and soundcloud, made before each test so every
        // test has a fresh response.
        party = QCastAPIMgr.QCastAPI.startPartySoundCloud("device1", "soundcloud").execute().body();
    }

    /** The screen a SoundCloud host sign-in opens. */
    private NewPartyActivity newPartyScreen() {
        // The response travels as the startPartyResponse extra, and type names the service.
        return Robolectric.buildActivity(NewPartyActivity.class, new Intent(app, NewPartyActivity.class)
                .putExtra("startPartyResponse", party).putExtra("type", "soundcloud")).setup().get();
    }

    /** Android runs the service a screen asked for. */
    private void runStartedService() {
        // getNextStartedService takes the oldest recorded start, so each call handles one request
        // from a screen, in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(QCastService.class.getName(), intent.getComponent().getClassName());
        // Built only on the first call; later calls reuse the instance and deliver another start
        // with id 1.
        if (service == null) service = Robolectric.buildService(QCastService.class, intent).create();
        service.startCommand(0, 1);
        idle();
    }

    private void nameAndCreate(NewPartyActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.partyName)).setText(name);
        // The field error or the next screen appears only after the idle inside click.
        click(screen.findViewById(R.id.createPartyButton));
    }

    /** A tap; the next one is taken once the looper has run (ButterKnife drops taps until then). */
    private static void click(View view) {
        view.performClick();
        idle();
    }

    private void assertNextScreen(Class<?> screen) {
        // Takes the next recorded activity start, so it checks the screen that the latest action
        // opened, provided earlier starts were already taken.
        assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createsThePartyAtTheDevicesLocation() throws Exception {
        // Both location permissions are granted up front, so the screen can read a location
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // The party is expected at this last known GPS fix, as the geofire check below shows.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        NewPartyActivity screen = newPartyScreen();
        // Building the screen asks for QCastService, which is run here before any name is typed.
        runStartedService();

        nameAndCreate(screen, "abc");
        // Three characters fail the length check, so the error is set on the field and no second
        // service start is recorded.
        assertEquals("Enter at least 4 characters", ((EditText) screen.findViewById(R.id.partyName)).getError().toString());
        nameAndCreate(screen, "Rooftop");
        // The valid name triggers a second service start, which is delivered to the same service
        // instance.
        runStartedService();

        assertNextScreen(PlaybackSelectionActivity.class);
        String code = party.getShortcode();
        assertEquals("Rooftop", read("parties/" + code + "/title"));
        // The geofire entry keeps the location as a list of latitude then longitude, here 48.85
        // then 2.35.
        assertEquals(Arrays.asList(48.85, 2.35), read("geofire/" + code + "/l"));
        assertEquals("soundcloud", read("states/" + code + "/type"));
        // A later start of the service does not start the party again
        service.startCommand(0, 2);
        idle();
        assertEquals(1, created.size());
    }

    @Test
    public void createsThePartyAtTheLocationTurnedOnWhenAsked() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider turned off the screen has no location and asks for it to be turned
        // on.
        for (String provider : locationManager.getAllProviders()) shadowOf(locationManager).setProviderEnabled(provider, false);
        ActivityController<NewPartyActivity> controller = Robolectric.buildActivity(NewPartyActivity.class, new Intent(app, NewPartyActivity.class)
                .putExtra("startPartyResponse", party).putExtra("type", "soundcloud")).setup();
        NewPartyActivity screen = controller.get();
        runStartedService();
        // The screen asked through an IntentSender with this request code, and the result below
        // must carry the same code.
        assertEquals(3309, shadowOf(screen).getLastIntentSenderRequest().requestCode);

        // the user turns location on in the screen the app opened, and comes back
        controller.pause();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // RESULT_OK with no data is delivered before resume, the order Android uses when coming
        // back.
        shadowOf(screen).callOnActivityResult(3309, Activity.RESULT_OK, null);
        controller.resume();
        idle();

        nameAndCreate(screen, "Garden");
        runStartedService();
        assertNextScreen(PlaybackSelectionActivity.class);
        // The party is placed at the fix set after the screen opened.
        assertEquals(Arrays.asList(52.52, 13.40), read("geofire/" + party.getShortcode() + "/l"));
    }

    @Test
    public void createsThePartyWithoutLocationAfterTheWarning() throws Exception {
        // No permission is granted, so the screen requests location permission as it starts.
        NewPartyActivity screen = newPartyScreen();
        runStartedService();
        // The request code is checked here and passed back with the answer, as the framework would
        // do.
        assertEquals(254, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(254, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        nameAndCreate(screen, "Basement");
        // Creating without a location first shows a warning whose message is the
        // new_party_no_location string.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.new_party_no_location), shadowOf(warning).getMessage().toString());
        // The negative button goes ahead without a location, as the created party below shows.
        click(warning.getButton(AlertDialog.BUTTON_NEGATIVE));
        runStartedService();

        assertNextScreen(PlaybackSelectionActivity.class);
        assertEquals("Basement", read("parties/" + party.getShortcode() + "/title"));
        // With no location, nothing is written under geofire for the code.
        assertNull(read("geofire/" + party.getShortcode()));
    }

    /** The playback choice after the party "Patio" was created. */
    private PlaybackSelectionActivity playbackScreen() {
        // Created but given no start command; the party is started by the bus post below, named
        // Patio, which landsOnThePartyScreen checks.
        service = Robolectric.buildService(QCastService.class).create();
        app.getBus().post(new RequestStartParty(party, "Patio", null, "soundcloud", false));
        idle();
        return Robolectric.buildActivity(PlaybackSelectionActivity.class).setup().get();
    }

    private void landsOnThePartyScreen() {
        PartyActivity partyScreen = next(PartyActivity.class);
        // next comes from LoginScreensTest, and the action bar title must be the name posted in
        // playbackScreen.
        assertEquals("Patio", partyScreen.getSupportActionBar().getTitle());
    }

    @Test
    public void musicPlaysOnThisPhone() {
        // Choosing this phone starts PlaybackService before the party screen opens.
        click(playbackScreen().findViewById(R.id.thisDeviceCard));
        assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        landsOnThePartyScreen();
    }

    @Test
    public void musicPlaysThroughTheWebLink() {
        PlaybackSelectionActivity screen = playbackScreen();
        // The web link shown is built from the party's short code.
        assertEquals("qca.st/p/" + party.getShortcode(), ((TextView) screen.findViewById(R.id.party_url_link)).getText().toString());
        click(screen.findViewById(R.id.listen_web_layout));
        landsOnThePartyScreen();
    }

    @Test
    public void musicPlaysOnTheCastDevice() throws Exception {
        // reset clears what CastStandIn recorded before this test, so the checks below see only
        // this test's launch and messages.
        CastStandIn.reset();
        PlaybackSelectionActivity screen = playbackScreen();
        idle();
        ListView devices = screen.findViewById(R.id.devices_list);
        // getView(0, null, devices) builds the first row afresh from the adapter, so the check
        // does not depend on the list having laid out its rows.
        assertEquals("Living Room TV", ((TextView) devices.getAdapter().getView(0, null, devices).findViewById(R.id.party_name)).getText().toString());
        shadowOf(devices).performItemClick(0);
        idle();

        // Selecting the device launches the cast app named by prod_cast_app.
        assertEquals(app.getString(R.string.prod_cast_app), CastStandIn.getLaunchedAppId());
        CastStandIn.SentMessage sent = CastStandIn.getSentMessages().get(0);
        assertEquals("urn:x-cast:com.bribetor", sent.namespace);
        // The first message sent is JSON asking to open the party by its short code.
        JSONObject message = new JSONObject(sent.message);
        assertEquals("open-party", message.getString("action"));
        assertEquals(party.getShortcode(), message.getString("partyId"));
        landsOnThePartyScreen();
    }

    @Test
    public void theHostsStreamingQualityReachesTheParty() {
        playbackScreen();
        // The settings screen hosts its PreferenceFragment in android.R.id.content.
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
        Preference quality = settings.findPreference(app.getString(R.string.playmusic_quality));
        // Calling the change listener directly runs its reaction to the new value without saving
        // the preference itself. For the quality_low string, the party state then reads low.
        quality.getOnPreferenceChangeListener().onPreferenceChange(quality, app.getString(R.string.quality_low));
        idle();
        assertEquals("low", read("states/" + party.getShortcode() + "/quality"));
    }

    @Test
    public void servicePickerOpensTheLoginScreenThenSignsInAtOnce() throws Exception {
        ServiceSelectionActivity picker = Robolectric.buildActivity(ServiceSelectionActivity.class).setup().get();
        ((ViewGroup) picker.findViewById(R.id.serviceListLayout)).getChildAt(1).performClick();
        // Child 1 of the service list opens Spotify's login screen with the host sign-in action.
        SpotifyLoginActivity spotify = next(SpotifyLoginActivity.class);
        assertEquals(QConstants.ACTION_HOST_SIGN_IN, spotify.getIntent().getAction());
        typeAndLogIn(spotify, "frank", "frank-pass");
        awaitNewParty("spotify");

        // A second picker after that sign-in: the same tap leads to a new Spotify party without
        // any login screen being stepped through.
        picker = Robolectric.buildActivity(ServiceSelectionActivity.class).setup().get();
        ((ViewGroup) picker.findViewById(R.id.serviceListLayout)).getChildAt(1).performClick();
        awaitNewParty("spotify");
    }
}
