/*
 * Robolectric tests of the join screen, JoinPartyActivity, built on PartyTestBase's helpers. Each
 * test first sets up parties and device state: a last-known location, a granted permission, a
 * disabled provider or saved preferences. It then starts the screen through launch(), which keeps
 * the ActivityController in the join field so a test can later pause, stop or destroy the screen.
 * Listing tests find a party's row by its displayed title with listed(). Joining tests follow the
 * service and activity the screen starts, then read entries stored under the party's states path.
 */
package com.bribetor.android.activities.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.android.PartyTestBase;
import com.bribetor.android.R;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.core.QCastService;
import com.firebase.client.Firebase;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JoinPartyTest extends PartyTestBase {

    /**
     * Gives the LocationManager whose shadow the tests configure: a last-known GPS fix in
     * nearParty, or a disabled GPS provider in the location-off test.
     */
    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Set by launch() so a test can drive the screen's lifecycle afterwards, as the closed-screen
     * test does with destroy and the typed-code test with pause and stop.
     */
    private ActivityController<JoinPartyActivity> join;

    /** Starts the app from the launcher. */
    private JoinPartyActivity launch() {
        // The package's launch intent starts the screen the same way the launcher would, with
        // whatever that intent carries.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; idle() then runs before the
        // screen is handed back to the test.
        join = Robolectric.buildActivity(JoinPartyActivity.class, launch).setup();
        idle();
        return join.get();
    }

    /** The device is 30 m from a party another device started. */
    private void nearParty(String code) throws Exception {
        // The party sits at one point and the device's fix is 0.0002 degrees north and 0.0002
        // degrees west of it. That is about 22 m of latitude and about 17 m of longitude at this
        // latitude, roughly the 30 m the Javadoc gives.
        othersParty(code, new GeoLocation(40.4168, -3.7038));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4170);
        here.setLongitude(-3.7040);
        // Only a last-known fix is supplied; the tests push no live location updates.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The position of the party in the list the screen shows (other tests' parties may be near too). */
    private static int listed(JoinPartyActivity screen, String title) {
        ListView list = screen.findViewById(R.id.parties_list);
        // The list must be visible as well as hold the row, so a hidden list fails here even if
        // its adapter has the party.
        assertEquals(View.VISIBLE, list.getVisibility());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view, rather than read from
            // the ListView's children, so rows not laid out or off screen are still found.
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.party_name)).getText())) return i;
        }
        // A missing party fails the test instead of returning a sentinel index.
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void nearbyPartyIsListedAndATapJoinsIt() throws Exception {
        nearParty("NEARY");
        // The permission is granted before launch, so the screen can read the location as soon as
        // it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        JoinPartyActivity screen = launch();
        ListView list = screen.findViewById(R.id.parties_list);
        int position = listed(screen, "Party NEARY");
        // The tap goes through the list's item-click path, using the row view the adapter builds
        // for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        startedService(QCastService.class);
        PartyActivity party = startedActivity(PartyActivity.class);

        // The party screen's action bar carries the party's title.
        assertEquals("Party NEARY", party.getSupportActionBar().getTitle());
        // The join is also checked in stored data: device1 is marked present among the
        // participants, and hostId reads host2.
        assertEquals("present", read("states/NEARY/participants/device1"));
        assertEquals("host2", read("states/NEARY/hostId"));
    }

    @Test
    public void aPartyStartedNearbyAfterTheScreenClosedIsNotAddedToIt() throws Exception {
        nearParty("FIRST");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JoinPartyActivity screen = launch();
        listed(screen, "Party FIRST");
        // The screen is torn down before the second party appears; the screen object is still held
        // so its list can be inspected afterwards.
        join.pause().stop().destroy();

        // LATER is 0.0001 degrees from the device fix on each axis, closer than FIRST, so distance
        // alone would not keep it off the list.
        othersParty("LATER", new GeoLocation(40.4169, -3.7039));
        idle();
        // A count of 0 means FIRST has gone from the list as well as LATER never being added.
        assertEquals(0, ((ListView) screen.findViewById(R.id.parties_list)).getAdapter().getCount());
    }

    @Test
    public void withLocationOffTheLocationPanelShows() {
        // GPS is turned off while the permission is granted, so in this test the panel appears
        // because of the provider.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        JoinPartyActivity screen = launch();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.locationDisabledLayout).getVisibility());
    }

    @Test
    public void allowingLocationOnThePanelFindsTheNearbyParty() throws Exception {
        nearParty("ALLOW");
        // No permission is granted in this test, and the panel shows at launch.
        JoinPartyActivity screen = launch();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.locationDisabledLayout).getVisibility());

        screen.findViewById(R.id.allow_button).performClick();
        // The test reads what the screen actually requested and checks only that the first entry
        // is fine location.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // Robolectric delivers no permission result by itself, so the grant is made on the shadow
        // and the callback is called directly, with request code 254 and two grant results.
        screen.onRequestPermissionsResult(254, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // Once permission is granted the panel is hidden and the party near the fix is listed.
        assertEquals(View.GONE, screen.findViewById(R.id.locationDisabledLayout).getVisibility());
        listed(screen, "Party ALLOW");
    }

    @Test
    public void joinsByTypedCodeAfterOnesNoPartyHas() throws Exception {
        // CODEY is created without a location, so this test reaches it only by typing its code.
        othersParty("CODEY", null);
        launch().findViewById(R.id.party_code_button).performClick();
        // The join screen is paused and stopped, as it would be when the code screen covers it.
        join.pause().stop();
        PartyCodeActivity code = startedActivity(PartyCodeActivity.class);
        EditText entry = code.findViewById(R.id.party_code_entry);
        TextInputLayout entryLayout = code.findViewById(R.id.party_code_entry_layout);

        // A five-character entry that contains a digit still gets the 5-character message, and no
        // service is started for it.
        entry.setText("cod3y");
        code.findViewById(R.id.partyCodeFAB).performClick();
        idle();
        assertEquals("Enter a 5-character party code", entryLayout.getError().toString());
        assertNull(shadowOf(app).getNextStartedService());

        // nosuc passes the entry check, so QCastService starts, but no party has that code. The
        // entry shows an error and no party name is left in the preferences.
        entry.setText("nosuc");
        code.findViewById(R.id.partyCodeFAB).performClick();
        idle();
        startedService(QCastService.class);
        assertEquals("Error joining party", entryLayout.getError().toString());
        assertNull(prefs.getString(app.getString(R.string.firebase_party_name), null));

        // The lowercase entry reaches the party that was created as CODEY.
        entry.setText("codey");
        code.findViewById(R.id.partyCodeFAB).performClick();
        idle();
        startedService(QCastService.class);
        assertEquals("Party CODEY", startedActivity(PartyActivity.class).getSupportActionBar().getTitle());
        assertEquals("present", read("states/CODEY/participants/device1"));
    }

    @Test
    public void aNewerTwoDigitMinorVersionIsNotAskedToUpdate() throws Exception {
        // The installed version 1.10 is compared with a minimum of 1.9. Read as decimals, 1.10 is
        // below 1.9; read as major.minor, 1.10 is newer, and no update dialog may appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        // The minimum is written directly to the local backend, and the finally block removes it
        // so later tests never see it.
        Firebase minAppVersion = new Firebase("https://qcast-local.firebaseio.com/qcast-info/minAppVersion");
        minAppVersion.setValue(1.9);
        try {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            minAppVersion.removeValue();
            idle();
        }
    }

    @Test
    public void launchingAgainRejoinsTheSavedParty() throws Exception {
        // The preferences hold the party code and title as a previous session would have left
        // them.
        othersParty("AGAIN", null);
        // the party joined before the app was closed
        prefs.edit().putString(app.getString(R.string.firebase_party_name), "AGAIN")
                .putString(app.getString(R.string.party_title), "Party AGAIN").apply();

        launch();
        // The progress dialog's message is built from the saved title.
        assertEquals("Joining Party AGAIN", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        startedService(QCastService.class);
        startedActivity(PartyActivity.class);
        assertEquals("present", read("states/AGAIN/participants/device1"));
    }

    @Test
    public void aSavedPartyThatHasEndedIsForgottenAndNearbyPartiesListed() throws Exception {
        nearParty("NEXTD");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // ENDED is saved in the preferences, but this test never creates a party with that code.
        prefs.edit().putString(app.getString(R.string.firebase_party_name), "ENDED").apply();

        JoinPartyActivity screen = launch();
        startedService(QCastService.class);
        // The failed rejoin shows a toast, clears the saved code and opens no party screen; after
        // idle the screen lists the nearby party instead.
        assertEquals("Couldn't join the party", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString(app.getString(R.string.firebase_party_name), null));
        assertNull(shadowOf(app).getNextStartedActivity());
        idle();
        listed(screen, "Party NEXTD");
    }
}
