/*
 * Robolectric tests of playback on the phone itself. setUp records each MediaPlayer Robolectric
 * creates, counts PlaybackProgressUpdate events, starts QCastService and starts a real party on
 * the backend. queue() registers two seconds of fake media for a song's stream URL and its cache
 * file, then adds the song over the bus. chooseThisPhone() taps the phone card and builds
 * PartyActivity and PlaybackService from the intents that tap started. play() advances the main
 * looper in 50 ms steps with short real sleeps, and the newest player is taken as the one playing.
 */
package com.bribetor.android.core.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ProgressBar;

import com.bribetor.android.BackendTest;
import com.bribetor.android.R;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.activities.setup.PlaybackSelectionActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.events.playback.PlaybackProgressUpdate;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.events.request.RequestStartParty;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.StartPartyResponse;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host chooses this phone for playback: PlaybackService plays the party's queue through
 * QCastPlayer (Robolectric's MediaPlayer) from the backend's stream URLs and prefetched files.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePlaybackTest extends BackendTest {
    private final QCastApplication app = (QCastApplication) RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in setUp. Tests wait for its size to grow to see that playback
     * moved to a new player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Incremented by the bus subscriber; tests set it to 0 just before a measured interval.
     */
    private int progressUpdates;
    private String party;
    private PartyActivity partyScreen;

    @Before
    public void setUp() throws Exception {
        // The listener is set before the service starts, so every player made during a test is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app.getBus().register(new Object() {
            @Subscribe public void on(PlaybackProgressUpdate e) { progressUpdates++; }
        });
        Robolectric.buildService(QCastService.class).create().startCommand(0, 1);
        StartPartyResponse response = QCastAPIMgr.QCastAPI.startPartySoundCloud("device1", "soundcloud").execute().body();
        party = response.getShortcode();
        // The party is started with no location and soundcloud as its source.
        app.getBus().post(new RequestStartParty(response, "Kitchen", null, "soundcloud", false));
        idle();
    }

    private void queue(String... ids) throws Exception {
        for (String id : ids) {
            // two seconds of audio, whether streamed or played from the prefetched file
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 10);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(id)), info);
            // Both sources get the same info because a song may play from its stream or from its
            // prefetched file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached(id)), info);
            Song song = new ObjectMapper().readValue("{\"id\":\"" + id + "\",\"title\":\"Song " + id
                    + "\",\"source\":\"soundcloud\"}", Song.class);
            app.getBus().post(new RequestAddSong(song, RequestAddSong.Source.Search_Main));
            idle();
        }
    }

    private static String stream(String id) {
        return "http://127.0.0.1:18080/audio/" + id + ".wav";
    }

    private String cached(String id) {
        // The prefetched file is the song id directly under the app's cache directory; tests poll
        // for it to know prefetching finished.
        return new File(app.getCacheDir(), id).getPath();
    }

    /** Chooses "this phone" on the playback screen and starts the service the party engine asks for. */
    private void chooseThisPhone() throws Exception {
        PlaybackSelectionActivity selection = Robolectric.buildActivity(PlaybackSelectionActivity.class).setup().get();
        selection.findViewById(R.id.thisDeviceCard).performClick();
        idle();
        // PartyActivity is built from the activity intent the tap started, so its buttons and
        // progress bar can be used later.
        partyScreen = Robolectric.buildActivity(PartyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent service;
        do {
            // Started services are drained in order until PlaybackService's intent comes up; if
            // none does, the loop reaches null and throws.
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(PlaybackService.class.getName()));
        // The service is built with the intent the app started, so it gets the same extras.
        Robolectric.buildService(PlaybackService.class, service).create().startCommand(0, 1);
    }

    /** Runs the main looper for the given time of the player's clock while network calls finish. */
    private static void play(long ms) throws InterruptedException {
        // For 500 ms this makes 10 steps of 50 ms looper time and 5 ms real time, so player time
        // runs ten times faster than the wall clock.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private MediaPlayer playing() {
        // The newest player, which is the one tests treat as current.
        return players.get(players.size() - 1);
    }

    private void assertPlaying(String source) {
        // The player must both hold the expected source and be STARTED.
        assertEquals(DataSource.toDataSource(source), shadowOf(playing()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing()).getState());
    }

    @Test
    public void thisPhonePlaysTheQueue() throws Exception {
        queue("cT1", "cT2");
        chooseThisPhone();
        await(() -> !players.isEmpty());
        play(500);
        assertPlaying(stream("cT1"));
        ProgressBar progress = partyScreen.findViewById(R.id.playbackProgressBar);
        // The bar's maximum matches the 2000 ms duration set in queue(). After 500 ms progress
        // must reach 400, which leaves room for the preparation delay and start lag.
        assertEquals(2000, progress.getMax());
        assertTrue(progress.getProgress() >= 400);

        // the next song is fetched while this one plays, and played from that file when it ends
        await(() -> new File(cached("cT2")).exists());
        play(1600);
        assertPlaying(cached("cT2"));
    }

    @Test
    public void aSongVotedOutByMoreThanHalfTheGuestsIsSkipped() throws Exception {
        queue("cT1", "cT2");
        Firebase state = new Firebase("https://qcast-local.firebaseio.com/states/" + party);
        // The two guests and this device make three participants.
        state.child("participants/guest1").setValue("present");
        state.child("participants/guest2").setValue("present");
        chooseThisPhone();
        await(() -> !players.isEmpty());
        play(100);
        await(() -> new File(cached("cT2")).exists());

        // one vote of three participants is not enough, a guest's second one is
        partyScreen.findViewById(R.id.thumbs_down_fab).performClick();
        play(100);
        assertPlaying(stream("cT1"));
        // guest1's vote makes two of three, more than half. A second player is made and plays
        // cT2's prefetched file.
        new Firebase("https://qcast-local.firebaseio.com/queues/" + party + "/cT1/votes/guest1").setValue("guest1.png");
        await(() -> players.size() == 2);
        play(100);
        assertPlaying(cached("cT2"));
    }

    @Test
    public void pauseAndResumeFromThePartyScreen() throws Exception {
        queue("cT1", "cT2");
        chooseThisPhone();
        await(() -> !players.isEmpty());
        play(100);

        partyScreen.findViewById(R.id.play_pause_fab).performClick();
        play(100);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(playing()).getState());
        progressUpdates = 0;
        play(500);
        // No progress updates may come while paused.
        assertEquals(0, progressUpdates);

        // a new song at the head while paused waits for play: the bar does not spin
        new Firebase("https://qcast-local.firebaseio.com/queues/" + party + "/cT1").removeValue();
        await(() -> players.size() == 2);
        play(100);
        assertFalse(((ProgressBar) partyScreen.findViewById(R.id.playbackProgressBar)).isIndeterminate());

        partyScreen.findViewById(R.id.play_pause_fab).performClick();
        play(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing()).getState());
        // each change of the party's state tells the player to play again: still one progress
        // update each 100 ms
        Firebase state = new Firebase("https://qcast-local.firebaseio.com/states/" + party);
        // Each write is a change of party state. The bound of 15 updates in 1000 ms allows about
        // one every 100 ms with some slack.
        state.child("participants/guest1").setValue("present");
        state.child("participants/guest2").setValue("present");
        progressUpdates = 0;
        play(1000);
        assertTrue(progressUpdates < 15);
    }

    @Test
    public void aSongQueuedAgainAfterTheQueueEmptiedPlays() throws Exception {
        queue("cT1");
        chooseThisPhone();
        await(() -> !players.isEmpty());
        // 2100 ms outlasts the only song's 2000 ms, so the player reaches END with the queue
        // empty.
        play(2100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing()).getState());

        // The same id is queued again, and a second player must be made to stream it.
        queue("cT1");
        await(() -> players.size() == 2);
        play(100);
        assertPlaying(stream("cT1"));
    }

    @Test
    public void aSongWithoutAStreamIsSkippedAfterRetries() throws Exception {
        queue("cT0", "cT2");
        chooseThisPhone();
        // During the first 1000 ms no player is made for cT0.
        play(1000);
        assertTrue(players.isEmpty());
        // Up to 500 rounds of 100 ms, 50 s of looper time, are allowed for retries to give up on
        // cT0. The extra 100 ms lets the next player reach STARTED on cT2's stream.
        for (int i = 0; i < 500 && players.isEmpty(); i++) play(100);
        play(100);
        assertPlaying(stream("cT2"));
    }

    @Test
    public void aSongWhoseStreamWontPlayIsSkippedAfterRetries() throws Exception {
        queue("cT3", "cT2");
        // Every attempt to load cT3's stream throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream("cT3")), new IOException("unplayable"));
        chooseThisPhone();
        for (int i = 0; i < 300; i++) {
            play(100);
            DataSource source = players.isEmpty() ? null : shadowOf(playing()).getDataSource();
            // cT2 may start from its stream or its file, depending on whether prefetching
            // finished; either counts, within 300 rounds, 30 s of looper time.
            if (DataSource.toDataSource(stream("cT2")).equals(source) || DataSource.toDataSource(cached("cT2")).equals(source)) {
                assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing()).getState());
                return;
            }
        }
        fail("the song that won't play is never skipped");
    }

    @Test
    public void anotherAppTakingTheAudioFocusPausesThePlayback() throws Exception {
        queue("cT1", "cT2");
        chooseThisPhone();
        await(() -> !players.isEmpty());
        play(100);
        assertPlaying(stream("cT1"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from playback's last audio focus request is called with a permanent loss,
        // as happens when another app takes the focus.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        play(100);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(playing()).getState());
    }

    @Test
    public void playbackChosenJustBeforeThePartyEndedStopsQuietly() throws Exception {
        queue("cT1");
        // The card is tapped, but the service is only built after the party is stopped.
        PlaybackSelectionActivity selection = Robolectric.buildActivity(PlaybackSelectionActivity.class).setup().get();
        selection.findViewById(R.id.thisDeviceCard).performClick();
        idle();
        // the host ends the party before the playback service has been created
        app.getBus().post(new RequestStopQCast(RequestStopQCast.Source.Overflow, true));
        idle();
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(PlaybackService.class.getName()));
        // The service is created, started and destroyed into the ended party, and no player may be
        // made.
        Robolectric.buildService(PlaybackService.class, service).create().startCommand(0, 1).destroy();
        idle();
        assertTrue(players.isEmpty());
    }

    @Test
    public void aSongWhoseStreamCantBeHadLeavesTheNextOnePrefetched() throws Exception {
        queue("cT1", "cT0", "cT2");
        chooseThisPhone();
        await(() -> !players.isEmpty());
        play(200);
        // A real half-second sleep gives work on other threads time before cT0 is removed from the
        // stored queue; cT2's file must still appear afterwards.
        Thread.sleep(500);
        new Firebase("https://qcast-local.firebaseio.com/queues/" + party + "/cT0").removeValue();
        await(() -> new File(cached("cT2")).exists());
    }

    @Test
    public void anotherDevicePlayingKeepsThisPhoneQuiet() throws Exception {
        // Another device is entered under the party's playback state before the card is tapped.
        new Firebase("https://qcast-local.firebaseio.com/states/" + party + "/playback/device2").setValue("Pixel");
        PlaybackSelectionActivity selection = Robolectric.buildActivity(PlaybackSelectionActivity.class).setup().get();
        selection.findViewById(R.id.thisDeviceCard).performClick();
        idle();
        // The tap is answered with the already-playing toast.
        assertEquals(app.getString(R.string.already_playing), ShadowToast.getTextOfLatestToast());
        Intent service;
        // Every started service is drained, and none of them may be PlaybackService.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(PlaybackService.class.getName(), service.getComponent().getClassName());
        }
    }
}
