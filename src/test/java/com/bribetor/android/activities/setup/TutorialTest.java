/*
 * Robolectric tests of the tutorial pager. open() builds TutorialActivity, and settle() advances
 * the main looper while drawing, so page scrolls finish before anything is checked. The first test
 * walks all five pages, checking each one's text, background colour and buttons against PAGES and
 * COLOURS by index, and expects the join screen to open once the last button is tapped. The second
 * test leaves through the skip button from the first page.
 */
package com.bribetor.android.activities.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Both arrays are indexed by page: entry i is the text and colour expected on page i, so they
     * must stay five long and in page order.
     */
    private static final int[] PAGES = {R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3,
            R.string.tutorial_4, R.string.tutorial_5};
    private static final int[] COLOURS = {R.color.blue_500, R.color.green_500, R.color.yellow_700,
            R.color.orange_500, R.color.pink_500};

    private TutorialActivity tutorial;

    private TutorialActivity open() {
        tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        settle();
        return tutorial;
    }

    /** Lets two seconds pass with the screen drawing its frames, so the pager's scroll moves on. */
    private void settle() {
        View screen = tutorial.getWindow().getDecorView();
        // Frames are drawn into an offscreen bitmap the size of the window, so the pager's scroll
        // advances between looper steps.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 120 frames of 16 ms each give 1920 ms, close to the two seconds the Javadoc names.
        for (int frame = 0; frame < 120; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    /** The text of the page on screen. */
    private String pageText(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A page is on screen when its left edge equals the pager's scroll offset. Its text is
            // taken from the page layout's second child, so this depends on that layout's child
            // order.
            if (page.getLeft() == pager.getScrollX()) return ((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString();
        }
        // null means no page lined up with the scroll offset, for example a scroll left
        // unfinished, and the text assertion then fails.
        return null;
    }

    private void assertLeftForTheJoinScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Checks that the join screen was started and that the tutorial is finishing.
        assertEquals(JoinPartyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void nextGoesThroughThePagesAndDoneOpensTheJoinScreen() {
        open();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        TextView next = tutorial.findViewById(R.id.nextButton);
        View root = tutorial.findViewById(R.id.rootView);
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(tutorial.getString(PAGES[page]), pageText(pager));
            assertEquals(tutorial.getResources().getColor(COLOURS[page]), ((ColorDrawable) root.getBackground()).getColor());
            // On the last page, index 4, the button reads DONE and skip is INVISIBLE, so it keeps
            // its space in the layout.
            assertEquals(page < 4 ? "NEXT" : "DONE", next.getText().toString());
            assertEquals(page < 4 ? View.VISIBLE : View.INVISIBLE, tutorial.findViewById(R.id.skipButton).getVisibility());
            // On the last page this click is the DONE tap that leaves the tutorial.
            next.performClick();
            settle();
        }
        assertLeftForTheJoinScreen();
    }

    @Test
    public void skipLeavesForTheJoinScreen() {
        open().findViewById(R.id.skipButton).performClick();
        assertLeftForTheJoinScreen();
    }
}
