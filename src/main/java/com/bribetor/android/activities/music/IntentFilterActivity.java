/*
 * Takes text shared from another app and, if it is a Google Play Music song link while a party
 * connected to Google Play Music is active, asks for that song to be queued. onResume checks the
 * text, pulls out the song ID and posts a RequestAddSongID on the application's Otto bus. The
 * activity then waits, registered, until a QueueUpdateEvent containing that ID or an ErrorEvent
 * arrives; either one shows a toast and finishes it. Every failed check also shows a toast and
 * finishes, and no layout is ever set.
 */
package com.bribetor.android.activities.music;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bribetor.android.R;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.events.ErrorEvent;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSongID;
import com.bribetor.android.core.models.music.Song;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

public class IntentFilterActivity extends Activity {

    private final String TAG = this.getClass().getName();

    private Bus bus;
    private SharedPreferences sharedPrefs;
    private String songID;
    /**
     * Last queue received from the bus. It is empty until the first QueueUpdateEvent, so the
     * duplicate check in onResume only catches songs seen in an earlier update to this same
     * instance.
     */
    private Set<Song> queue = new HashSet<Song>();

    @Override
    public void onPause() {
        super.onPause();
        // Balanced with the registration in onResume, so no bus events reach the activity while it
        // is paused.
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        bus = ((QCastApplication) this.getApplication()).getBus();
        bus.register(this);

        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        if (sharedText == null){
            showMessageAndFinish("Could not add song");
        } else if(!isGoogleSongUrl(sharedText)){
            showMessageAndFinish("Could not add song");
        } else if (!isPartyActive()){
            showMessageAndFinish("Join or start a party in QCast first");
        }else if(!QConstants.partyHasGoogle(this)) {
            showMessageAndFinish("Sharing is only supported for parties connected to Google Play Music");
        }else{
            Uri data = Uri.parse(sharedText);

            try {
                songID = data.getPathSegments().get(2);

                // Check that the song is not already in the queue
                for(Song s: queue){
                    if(s.getId().equals(songID)){
                        showMessageAndFinish("Song previously added");
                        return;
                    }
                }

                // The outcome arrives later through onQueueUpdate or onError; until then the
                // activity stays open.
                bus.post(new RequestAddSongID("google", songID));
            }catch (Exception e) {
                showMessageAndFinish("Could not fetch song details");
            }
        }
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent event){
        queue = new HashSet<Song>(event.getQueue());

        for(Song s: queue){
            // Finishes only once the requested ID appears. Updates that lack it are kept for the
            // duplicate check and otherwise ignored.
            if(s.getId().equals(songID)){
                showMessageAndFinish("Added "+ s.getTitle());
                break;
            }
        }
    }

    @Subscribe
    public void onError(ErrorEvent event) {
        showMessageAndFinish(event.getMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0,0);
        // Loaded here because onCreate always runs before onResume, where isPartyActive reads it.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    }

    // Helper Functions

    private boolean isGoogleSongUrl(String sharedText){
        return sharedText.contains("play.google.com/music/m/");
    }

    private boolean isPartyActive(){
        // A party counts as active whenever any value is stored under this key.
        return sharedPrefs.getString(getString(R.string.firebase_party_name), null) != null;
    }

    private void showMessageAndFinish(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        finish();
    }
}
