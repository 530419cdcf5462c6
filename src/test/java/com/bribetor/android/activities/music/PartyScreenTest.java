/*
 * Tests of PartyActivity against the backend: what it shows, the controls a host and a guest get,
 * and how taps, swipes, drags and menus change the party queue. openHostedParty hosts a party at a
 * fixed location with songs a to d and opens the screen. openPartyScreen waits until the loading
 * view is gone. rows reads the queue list's titles; the first queued song plays and is not listed,
 * so rows shows the rest. gesture builds touch events with times advanced on the main looper, and
 * find searches every window, including popups such as snackbars and menus.
 */
package com.bribetor.android.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.android.PartyTestBase;
import com.bribetor.android.R;
import com.bribetor.android.activities.setup.JoinPartyActivity;
import com.bribetor.android.core.QConstants;
import com.firebase.client.Firebase;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PartyScreenTest extends PartyTestBase {

    private PartyActivity screen;

    /** This device hosts a party with the songs a, b, c, d queued, and its party screen is open. */
    private void openHostedParty(String code) throws Exception {
        hostParty(code, new GeoLocation(51.5, -0.12));
        // Each song's second argument is its character code (a=97 to d=100), keeping the queue in
        // letter order.
        for (String id : new String[]{"a", "b", "c", "d"}) addSong(id, id.charAt(0));
        openPartyScreen();
    }

    /** Opens the party screen and waits until it is ready: its colours set, the queue shown. */
    private void openPartyScreen() throws Exception {
        screen = Robolectric.buildActivity(PartyActivity.class).setup().get();
        await(() -> screen.findViewById(R.id.queueLoadingLayout).getVisibility() == View.GONE);
        // One more frame after loading so the screen finishes updating before tests assert.
        frame();
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles of the queue's rows, top down. */
    private List<String> rows() {
        RecyclerView.LayoutManager queue = ((RecyclerView) screen.findViewById(R.id.queue)).getLayoutManager();
        List<String> titles = new ArrayList<>();
        // Only rows laid out on screen are counted; with at most four songs every row is laid out.
        for (int i = 0; i < queue.getChildCount(); i++) {
            titles.add(((TextView) queue.getChildAt(i).findViewById(R.id.list_song_name)).getText().toString());
        }
        return titles;
    }

    private View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.queue)).getLayoutManager().getChildAt(i);
    }

    /** A finger put on the row and moved by dx, dy (after a long press when hold), then lifted. */
    private void gesture(View row, boolean hold, float dx, float dy) {
        RecyclerView queue = screen.findViewById(R.id.queue);
        // The touch starts a quarter of the way across the row, halfway down it.
        float x = queue.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        queue.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 700 ms passes Android's default 500 ms long-press timeout, so the movement that
        // follows drags the row instead of swiping it.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Ten moves, each adding a tenth of dx and dy 20 ms apart, so the gesture code sees steady
        // motion; the last reaches the full offset.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            queue.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        queue.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        // A second for the swipe or drop animation and the backend write to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view showing the text, on the screen or in a popup window. */
    private static View find(String text) {
        // Every window's root view is searched in turn, so text in a snackbar or popup menu is
        // found too; the first match in depth-first order wins, and null means none.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showsNowPlayingAndQueueAndItsButtonsReachTheParty() throws Exception {
        openHostedParty("SHOWY");
        assertEquals("Song a", text(R.id.now_playing_song_name));
        assertEquals("Artist a", text(R.id.now_playing_artist_name));
        assertEquals("Code: SHOWY", text(R.id.up_next_text));
        // Song a is playing, so the queue rows start at b.
        assertEquals(Arrays.asList("Song b", "Song c", "Song d"), rows());

        FloatingActionButton vote = screen.findViewById(R.id.thumbs_down_fab);
        vote.performClick();
        frame();
        assertNotNull(read("queues/SHOWY/a/votes/device1"));
        // A colour filter on the button marks that this device has voted.
        assertNotNull(vote.getColorFilter());
        vote.performClick();
        frame();
        // Voting again removes this device's vote, and with no other voter the whole votes node
        // goes.
        assertNull(read("queues/SHOWY/a/votes"));
        assertNull(vote.getColorFilter());
        assertEquals(Arrays.asList("Song b", "Song c", "Song d"), rows());

        screen.findViewById(R.id.play_pause_fab).performClick();
        frame();
        assertEquals(false, read("states/SHOWY/playing"));
        screen.findViewById(R.id.play_pause_fab).performClick();
        frame();
        assertEquals(true, read("states/SHOWY/playing"));

        screen.findViewById(R.id.fast_forward_fab).performClick();
        frame();
        // Skipping removes a, the playing song, so b plays and the rows start at c.
        assertEquals(Arrays.asList("b", "c", "d"), partyQueue("SHOWY"));
        assertEquals("Song b", text(R.id.now_playing_song_name));
        assertEquals(Arrays.asList("Song c", "Song d"), rows());
    }

    @Test
    public void swipeDeletesASongAndUndoPutsItBack() throws Exception {
        openHostedParty("SWIPY");
        // Row 1 is Song c; a horizontal swipe over 70% of its width deletes it from the queue.
        gesture(row(1), false, row(1).getWidth() * 0.7f, 0);
        assertEquals(Arrays.asList("a", "b", "d"), partyQueue("SWIPY"));
        assertEquals(Arrays.asList("Song b", "Song d"), rows());

        // UNDO is in the snackbar window, so it is found across windows.
        find("UNDO").performClick();
        frame();
        assertEquals(Arrays.asList("a", "b", "c", "d"), partyQueue("SWIPY"));
        assertEquals(Arrays.asList("Song b", "Song c", "Song d"), rows());
    }

    @Test
    public void playNextAndDragReorderTheQueue() throws Exception {
        openHostedParty("ORDER");
        // Row 2 is Song d; its menu button opens a popup menu.
        row(2).findViewById(R.id.queueContextMenu).performClick();
        frame();
        View item = find("Play next");
        while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
        ListView menu = (ListView) item.getParent();
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        frame();
        // Play next puts d right after the playing song: a, d, b, c.
        assertEquals(Arrays.asList("a", "d", "b", "c"), partyQueue("ORDER"));
        assertEquals(Arrays.asList("Song d", "Song b", "Song c"), rows());

        // Row 2 is now Song c; held and dragged up one and a half rows, it lands above b, giving
        // a, d, c, b.
        gesture(row(2), true, 0, -1.5f * row(2).getHeight());
        frame();
        assertEquals(Arrays.asList("a", "d", "c", "b"), partyQueue("ORDER"));
        assertEquals(Arrays.asList("Song d", "Song c", "Song b"), rows());
    }

    @Test
    public void aReorderThatMovesTwoSongsAtOnceShowsEachSongOnce() throws Exception {
        openHostedParty("TWICE");
        addSong("e", 'e');
        frame();
        // another device writes its reordered copy of the queue: b and c both move down
        Map<String, Object> queue = new HashMap<>();
        // New priorities: a 97, b 99.5, c 100.5, d 100, e 101; sorted this gives a, b, d, c, e, so
        // b and c both move down past their old spots.
        double[] priorities = {'a', 'c' + 0.5, 'd' + 0.5, 'd', 'e'};
        for (int i = 0; i < 5; i++) {
            Map<String, Object> song = JSON.convertValue(song("" + (char) ('a' + i)), Map.class);
            // Firebase reads a ".priority" key in a written value as the node's priority.
            song.put(".priority", priorities[i]);
            queue.put("" + (char) ('a' + i), song);
        }
        // One write replaces the whole queue, so both moves arrive in a single change.
        new Firebase("https://qcast-local.firebaseio.com/queues/TWICE").setValue(queue);
        frame();
        // Rows skip the playing a and must list each song once in the new order.
        assertEquals(Arrays.asList("Song b", "Song d", "Song c", "Song e"), rows());
    }

    @Test
    public void sharesTheCurrentTrack() throws Exception {
        openHostedParty("SHARE");
        shadowOf(screen).clickMenuItem(R.id.share_current_track_menu_item);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Song a - Artist a", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aGuestLeavesForTheJoinScreenAndThePartyGoesOn() throws Exception {
        othersParty("LEAVY", null);
        joinParty("LEAVY");
        addSong("g", 1);
        openPartyScreen();
        assertEquals("present", read("states/LEAVY/participants/device1"));
        // a guest votes, but neither pauses nor skips
        assertEquals(View.VISIBLE, screen.findViewById(R.id.thumbs_down_fab).getVisibility());
        // A guest's pause and skip buttons are gone, not just disabled.
        assertEquals(View.GONE, screen.findViewById(R.id.play_pause_fab).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fast_forward_fab).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.leave_party_menu_item);
        idle();
        assertNull(read("states/LEAVY/participants/device1"));
        // The party stays with its host after the guest leaves.
        assertEquals("host2", read("states/LEAVY/hostId"));
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(JoinPartyActivity.class.getName(), back.getComponent().getClassName());
        // The join screen is opened with the leave action.
        assertEquals(QConstants.LEAVE_PARTY, back.getAction());
    }

    @Test
    public void theHostEndsThePartyForEveryone() throws Exception {
        openHostedParty("ENDIT");
        shadowOf(screen).clickMenuItem(R.id.end_party_menu_item);
        idle();
        // Ending removes the party's data from all four places: parties, states, queues and
        // geofire.
        assertNull(read("parties/ENDIT"));
        assertNull(read("states/ENDIT"));
        assertNull(read("queues/ENDIT"));
        assertNull(read("geofire/ENDIT"));
        assertTrue(screen.isFinishing());
        assertEquals(JoinPartyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
