/*
 * Main party screen. It starts the background services, shows menu entries that only the host
 * sees, and restyles the action bar from queue updates. Each QueueUpdateEvent stores the head of
 * the queue in currentSong, which the share menu item reads later. A StopQCastEvent, whether it
 * comes from the leave or end request posted here or from elsewhere, leads to exitParty. The bus,
 * the shared preferences and exitParty all come from QCastBaseActivity.
 */
package com.bribetor.android.activities.music;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.bribetor.android.DummyPlaybackService;
import com.bribetor.android.QCastMobileService;
import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.activities.extra.SettingsActivity;
import com.bribetor.android.activities.setup.PlaybackSelectionActivity;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.fragments.PartyFragment;
import com.squareup.otto.Subscribe;

public class PartyActivity extends QCastBaseActivity {

    public final String TAG = this.getClass().getName();
    /**
     * Action bar elevation used only while the queue is empty; a non-empty queue sets it back to
     * 0.
     */
    private final static float ACTIONBAR_ELEVATION = 24f;

    /**
     * First song of the latest queue update. It is null before any update and after an empty one,
     * and shareTrack does nothing while it is null.
     */
    private Song currentSong;
    private ColorDrawable actionBarGreen, actionBarTransparent;

    public PartyFragment partyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBarGreen = new ColorDrawable(getResources().getColor(R.color.accent_green));
        actionBarTransparent = new ColorDrawable(Color.TRANSPARENT);

        setContentView(R.layout.activity_party);

        partyFragment = (PartyFragment) getFragmentManager().findFragmentById(R.id.party_fragment);

        // The translucent status bar is requested only on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The title comes from the shared preference keyed by R.string.party_title, and it becomes
        // null if nothing is stored there.
        getSupportActionBar().setTitle(getSharedPrefs().getString(getString(R.string.party_title), null));

        Intent mobileIntent = new Intent(this, QCastMobileService.class);
        // Runs on every onCreate. For a service that is already running, startService delivers
        // another start command rather than creating a second instance.
        startService(mobileIntent);

        // For controlling playback as host
        if(QConstants.isHost(this)) {
            // Only when QConstants.isHost is true does the activity also start
            // DummyPlaybackService.
            Intent intent = new Intent(this, DummyPlaybackService.class);
            startService(intent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Items are only ever made visible here, never hidden, so for non-hosts they keep whatever
        // visibility the menu resource gives them.
        if(QConstants.isHost(this)){
            MenuItem item = menu.findItem(R.id.playback_menu_item);
            item.setVisible(true);

            item = menu.findItem(R.id.end_party_menu_item);
            item.setVisible(true);
        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.party, menu);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.settings_menu_item:
                Intent intent_settings = new Intent(PartyActivity.this, SettingsActivity.class);
                startActivity(intent_settings);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;

            case R.id.action_playlists:
                Intent i = new Intent(this, PlaylistActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;

            case R.id.action_open_search:
                Intent intent_search = new Intent(this, SearchActivity.class);
                startActivity(intent_search);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;

            case R.id.playback_menu_item:
                Intent intent_devices= new Intent(PartyActivity.this, PlaybackSelectionActivity.class);
                startActivity(intent_devices);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;

            case R.id.leave_party_menu_item:
                // Leave and end post the same request from the Overflow source and differ only in
                // the boolean: false here, and true for the end item that only the host sees.
                bus.post(new RequestStopQCast(RequestStopQCast.Source.Overflow, false));
                break;

            case R.id.end_party_menu_item:
                bus.post(new RequestStopQCast(RequestStopQCast.Source.Overflow, true));
                break;

            case R.id.share_current_track_menu_item:
                shareTrack();
                break;
        }

        // Every case breaks to here, so the superclass always sees the selection and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onStopQCast(StopQCastEvent event) {
        exitParty();
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent event) {
        QLog.d(TAG, "QueueUpdateEvent, size: " + event.getQueue().size());

        // An empty queue gives a solid green, raised action bar, and a non-empty one gives a
        // transparent, flat bar. With a queue of three songs, for example, the song at index 0
        // becomes currentSong.
        if(event.getQueue().size() == 0) {
            getSupportActionBar().setBackgroundDrawable(actionBarGreen);
            getSupportActionBar().setElevation(ACTIONBAR_ELEVATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and above, the recents entry gets the action bar title, the white
                // launcher icon and green_500. This happens only on the empty-queue path.
                ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(
                        (String) getSupportActionBar().getTitle(),
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_white),
                        (getResources().getColor(R.color.green_500)));
                setTaskDescription(tDesc);
            }

            currentSong = null;
        } else {
            getSupportActionBar().setBackgroundDrawable(actionBarTransparent);
            getSupportActionBar().setElevation(0f);
            currentSong = event.getQueue().get(0);
        }
    }

    private void shareTrack(){
        // Opens the song's share URL with ACTION_VIEW when it has one. Otherwise it sends
        // generated plain text through a chooser titled from R.string.share_track.
        if(currentSong != null){
            if(currentSong.getShareUrl()!= null){
                viewURL(currentSong.getShareUrl());
            }else {
                shareText(currentSong.generateShareText());
            }
        }
    }

    private void viewURL(String shareURL){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(shareURL));
        startActivity(intent);
    }

    private void shareText(String shareText){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_track)));
    }
}
