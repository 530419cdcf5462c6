/*
 * Robolectric tests that control a party from outside its screen and check the result in the
 * backend through read and partyQueue. openParty queues two songs and binds the given QCastService
 * so that PartyActivity connects to it. It then builds that screen and keeps the
 * QCastMobileService it started. start hands an intent to that running service as Android would.
 * tap turns a notification button into such an intent, and press turns a headset key into one
 * through RemoteIntentReciever. awaitTitle and buttons read the posted notification, which the
 * service rebuilds as the party changes.
 */
package com.bribetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.remote.RemoteIntentReciever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The party reached from outside its screen: the now-playing notification's buttons, the headset's
 * media button and the host's volume keys.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends PartyTestBase {
    private QCastMobileService mobile;
    /**
     * startId for the next delivered start; it increases on each call to start, so every delivery
     * carries a new id, the first being 2.
     */
    private int starts = 2;

    /** This device hosts a party with a and b queued; its party screen started the notification. */
    private void openParty(String code) throws Exception {
        openParty(hostParty(code, null));
    }

    private void openParty(QCastService service) throws Exception {
        addSong("a", 1);
        addSong("b", 2);
        // Robolectric returns this party's binder when anything binds to QCastService, so the
        // screen built next talks to the given party; this must come before buildActivity.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QCastService.class), service.onBind(null));
        Robolectric.buildActivity(PartyActivity.class).setup();
        // The mobile service the party screen started; start needs it to deliver the later
        // intents.
        mobile = startedService(QCastMobileService.class);
    }

    /** Android delivers a start of the running service. */
    private void start(Intent intent) {
        // Flags are 0, as for a plain start; idle then lets the service's work and backend writes
        // finish before the caller asserts.
        mobile.onStartCommand(intent, 0, starts++);
        idle();
    }

    private Notification notification() {
        // Looks the notification up by the id the service posts it under; it is null once the
        // notification is cancelled, which the leave test relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(452341);
    }

    /** Waits for the notification to show the song while time passes, the art loads and garbage is collected. */
    private void awaitTitle(String title) throws Exception {
        System.gc();
        // Up to 100 tries, each sleeping 10 ms of real time and advancing the main looper 50 ms,
        // so it gives up after about 1 s real and 5 s simulated time.
        for (int i = 0; i < 100 && !title.equals(notification().extras.getString(Notification.EXTRA_TITLE)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked again after the loop so a title that never arrives fails with the title actually
        // shown.
        assertEquals(title, notification().extras.getString(Notification.EXTRA_TITLE));
    }

    private List<String> buttons() {
        List<String> titles = new ArrayList<>();
        // Titles are kept in the notification's action order, so comparisons also check button
        // order.
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    /** Taps the notification's button: Android starts the service with the button's intent. */
    private void tap(String button) {
        for (Notification.Action action : notification().actions) {
            if (button.equals(action.title.toString())) {
                // The pending intent's saved intent is the one Android would deliver, so the
                // service handles it as a real tap.
                start(shadowOf(action.actionIntent).getSavedIntent());
                return;
            }
        }
        // Failing here names the missing button instead of letting a later assertion fail without
        // that detail.
        throw new AssertionError("no button " + button);
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsReachTheParty() throws Exception {
        openParty("NOTEY");
        awaitTitle("Song a");
        assertEquals("Artist a", notification().extras.getString(Notification.EXTRA_TEXT));

        tap("Dislike");
        assertNotNull(read("queues/NOTEY/a/votes/device1"));
        tap("Pause");
        assertEquals(false, read("states/NOTEY/playing"));
        // After pausing, the first button becomes Play, so the button list follows the playing
        // state.
        assertEquals(Arrays.asList("Play", "Next", "Dislike"), buttons());
        tap("Next");
        // Next drops the current song a from the queue, leaving only b.
        assertEquals(Arrays.asList("b"), partyQueue("NOTEY"));
        awaitTitle("Song b");
    }

    @Test
    public void aGuestLeavesThePartyFromTheNotification() throws Exception {
        othersParty("GUEST", null);
        openParty(joinParty("GUEST"));
        awaitTitle("Song a");
        // A guest gets only Dislike and Leave Party, with no play or skip buttons.
        assertEquals(Arrays.asList("Dislike", "Leave Party"), buttons());

        tap("Leave Party");
        assertNull(read("states/GUEST/participants/device1"));
        // Leaving also removes the notification, so the lookup by id finds nothing.
        assertNull(notification());
    }

    @Test
    public void headsetButtonPausesAndResumesTheParty() throws Exception {
        openParty("HEADS");
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(false, read("states/HEADS/playing"));
        // The same key toggles, so a second press turns playing back on.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(true, read("states/HEADS/playing"));
    }

    /** Android hands the media button to the receiver, which starts the running service with its action. */
    private void press(int key) {
        // Clears earlier recorded starts so the next lookup returns the intent this broadcast's
        // receiver started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, RemoteIntentReciever.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        idle();
        // Robolectric only records the start, so the recorded intent is delivered by hand to the
        // already running service.
        start(shadowOf(app).getNextStartedService());
    }

    @Test
    public void hostsVolumeKeysSetThePartyVolume() throws Exception {
        // Registers the bundled blank sound with the shadow media player: 1000 ms long and
        // prepared with no delay, so playback of it can start in the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.blank)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openParty("VOLUM");
        startedService(DummyPlaybackService.class);

        // a volume key press: Android's audio service sets the music volume and records it in the settings
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        Settings.System.putInt(app.getContentResolver(), "volume_music_speaker", 6);
        // Lets the settings change reach the service and its write reach the backend.
        idle();
        // 4L boxes to a Long, so this passes only if the stored volume reads back as a Long of
        // value 4.
        assertEquals(4L, read("states/VOLUM/volume"));
    }
}
