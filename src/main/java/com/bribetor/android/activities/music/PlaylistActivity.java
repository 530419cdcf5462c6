package com.bribetor.android.activities.music;

import android.animation.ArgbEvaluator;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.models.music.PlaylistMeta;
import com.bribetor.android.fragments.browse.AllPlaylistsFragment;
import com.bribetor.android.fragments.browse.PlaylistFragment;
import com.bribetor.android.interfaces.BrowseInterface;
import com.squareup.otto.Subscribe;

/**
 * The user's playlists, one tab per service. The tabs are a support fragment and an opened
 * playlist is a framework fragment, so each kind has its own container; the playlist one lies on
 * top, and Back pops the framework back stack once the support one is empty.
 */
public class PlaylistActivity extends QCastBaseActivity implements BrowseInterface {

    private ArgbEvaluator evaluator = new ArgbEvaluator();
    private ColorDrawable actionBarColor;
    private int statusBarColorDark;
    private int statusBarColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBarColor = new ColorDrawable(getResources().getColor(R.color.accent_green));
        statusBarColorDark = getResources().getColor(R.color.blue_grey_700);
        statusBarColor = getResources().getColor(R.color.green_700);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new AllPlaylistsFragment())
                    .commit();
        }
    }

    public void showPlaylist(PlaylistMeta playlist, String type) {
        getFragmentManager().beginTransaction()
                .replace(R.id.playlist_container, PlaylistFragment.newInstance(playlist, type))
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void onStopQCast(StopQCastEvent event) {
        exitParty();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setActionBarOpacity(int alpha) {
        actionBarColor.setAlpha(alpha);
        getSupportActionBar().setBackgroundDrawable(actionBarColor);
    }

    @Override
    public void setStatusBarOpacity(int alpha) {
        // 0 gives blue_grey_700 and 255 green_700, as on the results screen.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor((int) evaluator.evaluate(alpha / 255f, statusBarColorDark, statusBarColor));
        }
    }
}
