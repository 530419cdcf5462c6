/*
 * Launches the app the way the launcher does and checks that JoinPartyActivity opens showing
 * "Start a party". It resolves the launch intent through the package manager, builds whatever
 * activity that intent names, and collects the texts of visible views by walking the view tree.
 * Native graphics mode makes drawing the decor view produce real pixels for the saved PNG.
 */
package com.bribetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribetor.android.BackendTest;
import com.bribetor.android.activities.setup.JoinPartyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does, prints the texts the screen shows and saves a picture of
 * it to target/launch.png (README: how to start the app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends BackendTest {

    @Test
    public void startsOnTheJoinScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle();

        assertEquals(JoinPartyActivity.class, screen.getClass());
        List<String> texts = new ArrayList<>();
        // Only visible TextViews with text are collected, in tree order from the decor view down.
        visibleTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen texts: " + texts);
        assertTrue(texts.contains("Start a party"));

        View root = screen.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or opening the file throws
        // FileNotFoundException and fails the test.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, even ones
        // marked VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
