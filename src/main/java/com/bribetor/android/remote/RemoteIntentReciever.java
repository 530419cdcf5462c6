/*
 * Turns media button broadcasts into start-service requests for QCastMobileService. Only key-down
 * events are handled, and each supported key code maps to a PLAY, PAUSE or SKIP action intent. The
 * play/pause toggle relies on an "isPlaying" flag in the default shared preferences, which this
 * receiver only reads and never writes.
 */
package com.bribetor.android.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.bribetor.android.QCastMobileService;
import com.bribetor.android.core.QLog;

public class RemoteIntentReciever extends BroadcastReceiver {
    private static final String TAG = "RemoteIntentReciever";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        QLog.d(TAG, "action: " + action);
        // Any action other than ACTION_MEDIA_BUTTON is ignored, as are broadcasts without extras,
        // so the KeyEvent cast below is only reached for media button intents.
        if (action != null && action.equals(Intent.ACTION_MEDIA_BUTTON) && intent.getExtras() != null) {
            KeyEvent keyEvent = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN is acted on. A button press sends both a down and an up event, and
            // handling both would send two commands per press.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                QLog.d(TAG, "keycode: " + keyEvent.getKeyCode());
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The toggle decides from the stored flag, not from the service. If the
                        // flag is absent it defaults to false, so the first press sends PLAY.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        Boolean isPlaying = prefs.getBoolean("isPlaying", false);
                        if (!isPlaying) {
                            Intent i = new Intent(context, QCastMobileService.class);
                            i.setAction("com.bribetor.android.action.PLAY");
                            context.startService(i);
                        }
                        else {
                            Intent i = new Intent(context, QCastMobileService.class);
                            i.setAction("com.bribetor.android.action.PAUSE");
                            context.startService(i);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    {
                        Intent i = new Intent(context, QCastMobileService.class);
                        i.setAction("com.bribetor.android.action.PLAY");
                        context.startService(i);
                    }
                    break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    {
                        Intent i = new Intent(context, QCastMobileService.class);
                        i.setAction("com.bribetor.android.action.PAUSE");
                        context.startService(i);
                    }
                    break;
                    // Other key codes, such as previous or stop, match no case and do nothing.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    {
                        Intent i = new Intent(context, QCastMobileService.class);
                        i.setAction("com.bribetor.android.action.SKIP");
                        context.startService(i);
                    }
                    break;
                }
            }
        }
    }
}
