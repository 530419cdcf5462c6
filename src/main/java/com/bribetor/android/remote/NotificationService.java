/*
 * Drives the now-playing notification on an IntentService worker thread: static entry points
 * record state and queue intents, and onHandleIntent sends each action to a handler. Track data,
 * the host flag, the playing flag and the vote state live in static fields shared by callers,
 * handlers and the nested listener, and setupNotification rebuilds the notification from them each
 * time. Notification buttons fire PendingIntents back into this same service, whose handlers
 * change state, send a JSON action through QCastApplication and redraw.
 * NotificationMessageListener turns incoming started, resumed and paused messages into those entry
 * points, while refill posts a separate alert and finish cancels both notifications.
 */
package com.bribetor.android.remote;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;

import com.koushikdutta.ion.Ion;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;
import com.bribetor.android.activities.PartyActivity;
import com.bribetor.android.data.Constants;
import com.bribetor.android.data.Song;
import com.bribetor.android.interfaces.QCastMessageListener;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NotificationService extends IntentService {

    private static final String TAG = "NotificationService";

    /**
     * Actions come in two groups: update, paused, resumed, finish and refill are queued by the
     * static entry points, while pause, play, skip, vote and unvote are fired by notification
     * buttons.
     */
    private static final String ACTION_UPDATE_NOW_PLAYING = "com.bribetor.android.action.UPDATE_NOW_PLAYING";
    private static final String ACTION_PAUSE = "com.bribetor.android.action.PAUSE";
    private static final String ACTION_PLAY = "com.bribetor.android.action.PLAY";
    private static final String ACTION_SKIP = "com.bribetor.android.action.SKIP";
    private static final String ACTION_PAUSED = "com.bribetor.android.action.PAUSED";
    private static final String ACTION_RESUMED = "com.bribetor.android.action.RESUMED";
    private static final String ACTION_VOTE = "com.bribetor.android.action.VOTE";
    private static final String ACTION_UNVOTE = "com.bribetor.android.action.UNVOTE";
    private static final String ACTION_FINISH = "com.bribetor.android.action.FINISH";
    private static final String ACTION_REFILL = "com.bribetor.android.action.REFILL";

    /**
     * Extras that carry track data from updateNowPlaying to the worker thread.
     */
    private static final String EXTRA_PARAM_ARTIST = "com.bribetor.android.extra.PARAM_ARTIST";
    private static final String EXTRA_PARAM_SONG = "com.bribetor.android.extra.PARAM_SONG";
    private static final String EXTRA_PARAM_IMAGE = "com.bribetor.android.extra.PARAM_IMAGE";

    /**
     * Two distinct ids let the now-playing and refill notifications show side by side, and posting
     * again under the same id replaces that notification.
     */
    private static final int NOTIFICATION_ID = 452341;
    private static final int NOTIFICATION_REFILL_ID = 3309;

    /**
     * These are static so the static entry points and the nested listener can set them on the
     * caller's thread before the queued intent reaches the worker thread.
     */
    private static boolean isHost = false;
    private static boolean isPlaying = false;

    /**
     * Reassigned from the application's default preferences on each use.
     */
    private static SharedPreferences sharedPrefs;

    /**
     * Holds the last track passed to handleActionUpdateNowPlaying; pause and vote redraws reuse
     * it, so it is null until the first update.
     */
    private static String imageUrl;
    private static String song;
    private static String artist;

    /**
     * It is volatile because callers, the listener and button handlers write it, while the worker
     * thread reads it during each redraw.
     */
    private static volatile Constants.VoteState mVoteState = Constants.VoteState.NOVOTE;

    /**
     * Takes effect at the next redraw: hosts get play/pause, next and dislike buttons, guests get
     * only dislike.
     */
    public static void setIsHost(boolean isHost) {
        NotificationService.isHost = isHost;
    }

    /**
     * Returns the flag as the static setters set it at once, so it can run ahead of a redraw that
     * is still waiting in the queue.
     */
    public static boolean getIsPlaying() {
        return isPlaying;
    }

    /**
     * Only queues the request; whether anything appears depends on the preference that
     * handleActionRefill checks.
     */
    public static void sendQueueRefillNotification(Context context) {
        Log.d(TAG, "send refill notification");

        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_REFILL);

        context.startService(intent);
    }

    /**
     * Stores the vote state and starts this service to refresh the now playing
     * notification. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    public static void updateNowPlaying(Context context, String artist, String song, String imageUrl, Constants.VoteState voteState) {
        // The vote state is set at once on the caller's thread, while the track travels in extras
        // until the intent is handled, so a redraw that runs earlier already shows the new vote
        // with the old track.
        mVoteState = voteState;

        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_UPDATE_NOW_PLAYING);
        intent.putExtra(EXTRA_PARAM_ARTIST, artist);
        intent.putExtra(EXTRA_PARAM_SONG, song);
        intent.putExtra(EXTRA_PARAM_IMAGE, imageUrl);

        context.startService(intent);
    }

    /**
     * isPlaying changes on the caller's thread right away, so NotificationMessageListener can pass
     * the new value to updateRemoteControl before the redraw runs.
     */
    public static void setPaused(Context context) {
        Log.d(TAG, "setPaused");
        isPlaying = false;

        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_PAUSED);

        context.startService(intent);
    }

    public static void setResumed(Context context) {
        Log.d(TAG, "setResumed");
        isPlaying = true;

        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_RESUMED);

        context.startService(intent);
    }

    /**
     * Unlike the other setters, this one also removes the remote control client on the caller's
     * thread, before the queued finish cancels the notifications.
     */
    public static void setFinish(Context context) {
        isPlaying = false;

        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_FINISH);

        context.startService(intent);

        QCastApplication.get(context).removeRemoteControlClient();
    }

    public NotificationService() {
        super("NotificationService");
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time in arrival order; a
     * null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_NOW_PLAYING.equals(action)) {
                final String artist = intent.getStringExtra(EXTRA_PARAM_ARTIST);
                final String song = intent.getStringExtra(EXTRA_PARAM_SONG);
                final String imageUrl = intent.getStringExtra(EXTRA_PARAM_IMAGE);
                handleActionUpdateNowPlaying(artist, song, imageUrl);
            } else if (ACTION_PAUSE.equals(action)) {
                handleActionPause();
            } else if (ACTION_PLAY.equals(action)) {
                handleActionPlay();
            } else if (ACTION_SKIP.equals(action)) {
                handleActionSkip();
            } else if (ACTION_PAUSED.equals(action)) {
                handleActionPaused();
            } else if (ACTION_RESUMED.equals(action)) {
                handleActionResumed();
            } else if (ACTION_FINISH.equals(action)) {
                handleActionFinish();
            } else if (ACTION_VOTE.equals(action)) {
                handleActionVote();
            } else if (ACTION_UNVOTE.equals(action)) {
                handleActionUnVote();
            } else if (ACTION_REFILL.equals(action)) {
                handleActionRefill();
            }
        }
    }

    /**
     * Rebuilds every button from the shared static state; handlers that change that state reach
     * this method directly or through sendMessageToApplication.
     */
    private void setupNotification()
    {
        int playback_action;
        PendingIntent playback_pending_intent;
        String playback_title;
        // The button offers the opposite of the current state: while playing it shows Pause and
        // fires ACTION_PAUSE, otherwise it shows Play and fires ACTION_PLAY.
        if (isPlaying) {
            playback_action = R.drawable.playback_pause;
            playback_pending_intent = getPauseIntent();
            playback_title = "Pause";
        }
        else {
            playback_action = R.drawable.playback_play;
            playback_pending_intent = getPlayIntent();
            playback_title = "Play";
        }

        // DOWNVOTE shows the inverted thumb wired to unvote, and NOVOTE shows the plain thumb
        // wired to vote.
        int vote_action = 0;
        PendingIntent vote_pending_intent = null;
        if (mVoteState == Constants.VoteState.DOWNVOTE) {
            vote_action = R.drawable.thumbs_down_icon_invert;
            vote_pending_intent = getUnVoteIntent();
        }
        else if (mVoteState == Constants.VoteState.NOVOTE) {
            vote_action = R.drawable.thumbs_down_icon;
            vote_pending_intent = getVoteIntent();
        }

        // Buttons appear in the order passed here, because showNotification adds them as given.
        if (isHost) {
            showNotification(
                    new NotificationAction(playback_pending_intent, playback_action, playback_title),
                    new NotificationAction(getSkipIntent(), R.drawable.playback_next, "Next"),
                    new NotificationAction(vote_pending_intent, vote_action, "Dislike"));
        }
        else {
            showNotification(
                    new NotificationAction(vote_pending_intent, vote_action, "Dislike"));
        }
    }

    /**
     * Preferences are read again on every call, so a changed setting applies from the next refill
     * request; an unset setting counts as off.
     */
    private void handleActionRefill() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                QCastApplication.get(NotificationService.this));

        Log.d(TAG, "handleActionRefill");

        if (sharedPrefs.getBoolean(getString(R.string.queue_empty_notification), false))
        {
            Intent resultIntent = new Intent(this, PartyActivity.class);

            PendingIntent resultPendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // This ensures that navigating backward from the Activity leads out of
                // your application to the Home screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(NotificationService.this);
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(PartyActivity.class);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent);
                resultPendingIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            } else {
                resultPendingIntent = PendingIntent.getActivity(NotificationService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // DEFAULT_ALL asks for the default sound, vibration and lights, which the now-playing
            // notification does not set.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotificationService.this)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setContentTitle(getResources().getString(R.string.queue_almost_empty_title))
                    .setContentText(getResources().getString(R.string.queue_almost_empty_detail))
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL);

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTIFICATION_REFILL_ID, mBuilder.build());
        }
    }

    /**
     * The vote state flips to DOWNVOTE before anything is sent, so the redraw at the end shows the
     * unvote button even when sendMessage returns false; on success the notification is rebuilt
     * twice.
     */
    private void handleActionVote() {
        mVoteState = Constants.VoteState.DOWNVOTE;

        JSONObject json = new JSONObject();
        try {
            json.put("action", "vote");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToApplication(json);

        // The same JSON is also handed to QCastApplication.onMessageReceived as a message from the
        // connected device on the app's namespace.
        QCastApplication.get(this).onMessageReceived(QCastApplication.get(this).getConnectedDevice(),
                "urn:x-cast:com.bribetor",
                json.toString());

        setupNotification();
    }

    /**
     * Mirrors handleActionVote: it resets the vote to NOVOTE, sends and replays
     * {"action":"unvote"}, then redraws whatever the send returned.
     */
    private void handleActionUnVote() {
        mVoteState = Constants.VoteState.NOVOTE;
        JSONObject json = new JSONObject();
        try {
            json.put("action", "unvote");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToApplication(json);

        QCastApplication.get(this).onMessageReceived(QCastApplication.get(this).getConnectedDevice(),
                "urn:x-cast:com.bribetor",
                json.toString());

        setupNotification();
    }

    /**
     * Sets the flag again even though setPaused already did, so the redraw matches this action
     * even if a play intent handled in between changed it.
     */
    private void handleActionPaused(){
        isPlaying = false;
        setupNotification();
    }

    private void handleActionResumed(){
        isPlaying = true;
        setupNotification();
    }

    /**
     * Copies the extras into the static track fields that showNotification reads; a missing extra
     * is stored as null.
     */
    private void handleActionUpdateNowPlaying(String artist, String song, String imageUrl) {
        NotificationService.artist = artist;
        NotificationService.song = song;
        NotificationService.imageUrl = imageUrl;

        setupNotification();
    }

    /**
     * isPlaying flips before sending, but the notification is redrawn only when sendMessage
     * returns true; on failure the old button stays while the flag already says paused.
     */
    private void handleActionPause() {
        isPlaying = false;
        JSONObject json = new JSONObject();
        try {
            json.put("action", "pause");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToApplication(json);

    }

    private void handleActionPlay() {
        isPlaying = true;
        JSONObject json = new JSONObject();
        try {
            json.put("action", "play");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToApplication(json);
    }

    /**
     * Skip changes no local state, so a redraw after a successful send rebuilds the same track
     * until a started message updates it.
     */
    private void handleActionSkip() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "skip");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessageToApplication(json);
    }

    /**
     * Cancels both ids; cancelling an id that is not showing has no effect.
     */
    private void handleActionFinish(){
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID);
        mNotifyMgr.cancel(NOTIFICATION_REFILL_ID);
    }

    /**
     * All five button intents use request code 0 with FLAG_UPDATE_CURRENT, and they stay separate
     * PendingIntents because their actions differ and the action takes part in intent matching.
     */
    private PendingIntent getPlayIntent() {
        Intent playIntent = new Intent(this, NotificationService.class);
        playIntent.setAction(ACTION_PLAY);
        return PendingIntent.getService(
                        this,
                        0,
                        playIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

    private PendingIntent getPauseIntent() {
        Intent pauseIntent = new Intent(this, NotificationService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        return PendingIntent.getService(
                        this,
                        0,
                        pauseIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

    private PendingIntent getSkipIntent() {
        Intent skipIntent = new Intent(this, NotificationService.class);
        skipIntent.setAction(ACTION_SKIP);
        return PendingIntent.getService(
                        this,
                        0,
                        skipIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

    /**
     * Fires ACTION_VOTE back into this service; setupNotification attaches it while the state is
     * NOVOTE.
     */
    public PendingIntent getVoteIntent() {
        Intent thumbsDownIntent = new Intent(this, NotificationService.class);
        thumbsDownIntent.setAction(ACTION_VOTE);
        return PendingIntent.getService(
                        this,
                        0,
                        thumbsDownIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

    public PendingIntent getUnVoteIntent() {
        Intent thumbsDownIntent = new Intent(this, NotificationService.class);
        thumbsDownIntent.setAction(ACTION_UNVOTE);
        return PendingIntent.getService(
                        this,
                        0,
                        thumbsDownIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    }

    /**
     * Posts nothing unless the notifications_toggle preference is true (default false); a failed
     * or interrupted image load also skips posting, because the whole build sits inside the try.
     */
    private void showNotification(final NotificationAction... notificationActions) {

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                QCastApplication.get(NotificationService.this));

        if (sharedPrefs.getBoolean(getString(R.string.notifications_toggle), false)) {
            Log.d(TAG, "notifications enabled, showing");

            // Converts 64dp to pixels for the current screen (a density of 2.0 gives 128px), used
            // for both sides of the square icon.
            float width = 64;
            // Convert to pixels
            float densityAdjustedWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    width, getResources().getDisplayMetrics());

            try {
                // The blocking get() holds the worker thread until the load ends, and queued
                // intents wait meanwhile.
                Bitmap result = Ion.with(NotificationService.this).load(imageUrl)
                        .withBitmap()
                        .resize((int) densityAdjustedWidth, (int) densityAdjustedWidth)
                        .asBitmap().get();

                // With no bitmap the notification is posted without a large icon.
                // Makes a mutable ARGB_8888 copy, separate from the bitmap Ion returned.
                final Bitmap notificationImage = result == null ? null : result.copy(Bitmap.Config.ARGB_8888, true);

                Log.d(TAG, "onCompleted");

                // Tapping the notification opens PartyActivity, by the same back-stack route that
                // the refill notification uses.
                Intent resultIntent = new Intent(this, PartyActivity.class);

                PendingIntent resultPendingIntent;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // This ensures that navigating backward from the Activity leads out of
                    // your application to the Home screen.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(NotificationService.this);
                    // Adds the back stack for the Intent (but not the Intent itself)
                    stackBuilder.addParentStack(PartyActivity.class);
                    // Adds the Intent that starts the Activity to the top of the stack
                    stackBuilder.addNextIntent(resultIntent);
                    resultPendingIntent = stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                } else {
                    resultPendingIntent = PendingIntent.getActivity(NotificationService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotificationService.this)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setLargeIcon(notificationImage)
                        .setContentTitle(NotificationService.song)
                        .setContentText(NotificationService.artist)
                        .setContentIntent(resultPendingIntent);

                // Buttons are added in varargs order: three for a host, one for a guest.
                for(NotificationAction notificationAction :notificationActions){
                    mBuilder.addAction(notificationAction.icon, notificationAction.text, notificationAction.intent);
                }

                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The fixed NOTIFICATION_ID makes each post replace the previous now-playing
                // notification rather than stack beside it.
                mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one button's intent, icon resource and label until showNotification adds it to the
     * builder.
     */
    private class NotificationAction{
        public PendingIntent intent;
        public int icon;
        public String text;

        public NotificationAction(PendingIntent intent, int icon, String text){
            this.intent = intent;
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * Redraws only when QCastApplication.sendMessage returns true.
     */
    private void sendMessageToApplication(JSONObject json) {
        if (QCastApplication.get(this).sendMessage(json)) {
            setupNotification();
        }
    }

    /**
     * Turns incoming messages into the static entry points by key, compared without regard to
     * case, and ignores other keys; the stored context is used to start the service.
     */
    public static class NotificationMessageListener implements QCastMessageListener {

        private Context context;

        public NotificationMessageListener(Context ctx) {
            context = ctx;
        }

        @Override
        public void messageReceived(String messageKey, JSONObject json) {
            // A body without a song object throws JSONException, which is printed and the message
            // dropped.
            if (messageKey.equalsIgnoreCase("started")) {
                try {
                    Song song = Song.fromJSONObject(json.getJSONObject("song"));

                    if (song != null) {
                        // A new song always starts as playing, with the vote reset to NOVOTE.
                        isPlaying = true;

                        updateNowPlaying(context,
                                song.artist,
                                song.title,
                                song.albumArtUrl,
                                Constants.VoteState.NOVOTE);

                        // Sets up the remote control for this song, then updates it with the
                        // playing flag set just above.
                        QCastApplication.get(context).setupRemoteControl(song, context);
                        QCastApplication.get(context).updateRemoteControl(isPlaying);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // setResumed and setPaused change isPlaying at once, so updateRemoteControl gets the
            // new value while the notification redraw is still queued.
            if (messageKey.equalsIgnoreCase("resumed")) {
                setResumed(context);
                QCastApplication.get(context).updateRemoteControl(isPlaying);
            }

            if (messageKey.equalsIgnoreCase("paused")) {
                setPaused(context);
                QCastApplication.get(context).updateRemoteControl(isPlaying);
            }
        }
    }
}
