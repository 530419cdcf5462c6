/*
 * Shows one result fragment at a time, picked in handleIntent, both for the launching intent and
 * for any later intent delivered to onNewIntent. Each fragment replaces the previous one in
 * R.id.fragment_container and each after the first is pushed on the back stack, so the Up button,
 * which calls onBackPressed, steps back through earlier results and leaves from the first one. As
 * a BrowseInterface, the activity also provides two setters: one fades the action bar's alpha, the
 * other blends the status bar between two fixed colors.
 */
package com.bribetor.android.activities.music;

import android.animation.ArgbEvaluator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.fragments.search.AlbumDetailFragment;
import com.bribetor.android.fragments.search.ArtistDetailFragment;
import com.bribetor.android.fragments.search.MoreAlbumsFragment;
import com.bribetor.android.fragments.search.MoreArtistsFragment;
import com.bribetor.android.fragments.search.MoreSongsFragment;
import com.bribetor.android.interfaces.BrowseInterface;
import com.squareup.otto.Subscribe;

// Shows album, artist and "more results" fragments chosen by the intent action

public class ResultsActivity extends QCastBaseActivity implements BrowseInterface {

    /**
     * Interpolates between the dark and normal status bar colors in setStatusBarOpacity.
     */
    private ArgbEvaluator evaluator;
    public final String TAG = this.getClass().getName();

    /**
     * Kept as a field so that setActionBarOpacity changes the alpha of the same drawable every
     * time.
     */
    private ColorDrawable actionBarColor;
    private ColorDrawable statusBarColorDark;
    private ColorDrawable statusBarColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBarColor = new ColorDrawable(getResources().getColor(R.color.accent_green));
        statusBarColorDark = new ColorDrawable(getResources().getColor(R.color.blue_grey_700));
        statusBarColor = new ColorDrawable(getResources().getColor(R.color.green_700));
        evaluator = new ArgbEvaluator();

        // A recreated screen gets its fragments and back stack back from the saved state, so the
        // launching intent is only handled the first time.
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    @Subscribe
    public void onStopQCast(StopQCastEvent event) {
        exitParty();
    }

    private void handleIntent(Intent intent) {
        // A missing intent or action, or an action matching none of the five values, leaves the
        // container unchanged. Extras are passed on as they are, even when null.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(QConstants.QCastIntent.SHOW_ALBUM_DETAIL.toString())) {
                AlbumDetailFragment fragment = AlbumDetailFragment.newInstance(intent.getExtras());
                this.addFragment(fragment);
            } else if (intent.getAction().equals(QConstants.QCastIntent.SHOW_ARTIST_DETAIL.toString())) {
                ArtistDetailFragment fragment = ArtistDetailFragment.newInstance(intent.getExtras());
                this.addFragment(fragment);
            } else if (intent.getAction().equals(QConstants.QCastIntent.SHOW_MORE_SONGS.toString())) {
                MoreSongsFragment fragment = MoreSongsFragment.newInstance(intent.getExtras());
                this.addFragment(fragment);
            } else if (intent.getAction().equals(QConstants.QCastIntent.SHOW_MORE_ALBUMS.toString())) {
                MoreAlbumsFragment fragment = MoreAlbumsFragment.newInstance(intent.getExtras());
                this.addFragment(fragment);
            } else if (intent.getAction().equals(QConstants.QCastIntent.SHOW_MORE_ARTISTS.toString())) {
                MoreArtistsFragment fragment = MoreArtistsFragment.newInstance(intent.getExtras());
                this.addFragment(fragment);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored first so that later getIntent calls return this newest intent instead of the one
        // that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void addFragment(Fragment f) {
        // Each fragment passed here comes straight from newInstance, so this guard only matters if
        // an already added instance is ever passed in.
        if (!f.isAdded()) {
            // Every replacement but the first is pushed on the back stack without a name, so Back
            // from the first finishes the activity instead of leaving the container empty.
            FragmentTransaction transaction = getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, f);
            if (getFragmentManager().findFragmentById(R.id.fragment_container) != null) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.searchresult, menu);
        return true;
    }

    //Ak user stlaci spat, idem spat vo fragmentoch
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns at once, so the superclass never sees the home press.
                onBackPressed();
                return true;

            case R.id.settings_menu_item:
                Intent i = new Intent(ResultsActivity.this, SettingsActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;

            case R.id.action_open_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setActionBarOpacity(int alpha) {
        // alpha is the drawable's 0 to 255 alpha; setting the drawable as the background again
        // makes the bar pick up the change.
        actionBarColor.setAlpha(alpha);
        getSupportActionBar().setBackgroundDrawable(actionBarColor);
    }

    @Override
    public void setStatusBarOpacity(int alpha) {
        // The status bar color is set only from API 21; below that, nothing happens. alpha/255 is
        // the blend fraction: 0 gives blue_grey_700, 255 gives green_700, and 128 gives a color
        // about halfway between them.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor((int) evaluator.evaluate(alpha / 255f, statusBarColorDark.getColor(), statusBarColor.getColor()));
        }
    }
}
