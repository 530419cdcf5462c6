/*
 * Takes text shared into the app and, if it holds a Google Play Music track link, queues that
 * track on the running QCast session with an "add" message sent through the application object. It
 * then hands over to PartyActivity. Any failure shows a toast and closes this activity, so it
 * never shows a layout of its own.
 */
package com.bribetor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.data.Song;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentFilterActivity extends Activity {

    public static final String TAG = "IntentFilterActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0, 0 turns off the window transition, so this pass-through screen does not flash
        // in.
        overridePendingTransition(0, 0);

        String sentMessage = getIntent()
                .getStringExtra(Intent.EXTRA_TEXT);

        Log.d(TAG, String.valueOf(sentMessage));

        try {
            // No text, or text without the link path, is treated like an unknown song and ends in
            // the "Could not find song" toast.
            if (sentMessage == null || !sentMessage.contains("play.google.com/music/m/")) {
                throw new Resources.NotFoundException();
            }

            // The song ID is what follows the last link path.
            String songID = sentMessage
                    .substring(sentMessage.lastIndexOf("play.google.com/music/m/") + "play.google.com/music/m/".length());

            if (songID == null) {
                throw new Resources.NotFoundException();
            }
            else if (songID.length() <= 0) {
                throw new Resources.NotFoundException();
            }
            else {
                // With no API client there is nothing to send through, so the ConnectException
                // branch shows "Could not add song" instead.
                if (QCastApplication.get(this).getApiClient() == null) {
                    throw new ConnectException();
                }
                // Only the ID slot of the Song is filled. The message also carries the same ID
                // under "id", next to action "add".
                Song song = new Song("", "", songID, "", "");

                JSONObject msgObj = song.toJSONObject();

                msgObj.put("action", "add");
                msgObj.put("id", songID);
                QCastApplication.get(this).sendMessage(msgObj);

                Intent i = new Intent(this, PartyActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                // Finishing removes this screen from the back stack, so Back from the party screen
                // does not return here.
                finish();
            }
        }
        catch (Resources.NotFoundException e) {
            Toast.makeText(getApplicationContext(), "Could not find song", Toast.LENGTH_LONG).show();
            finish();
        }
        catch (JSONException e) {
            e.printStackTrace();
        } catch (ConnectException e) {
            Toast.makeText(getApplicationContext(), "Could not add song", Toast.LENGTH_LONG).show();
            finish();
        }
    }

}
