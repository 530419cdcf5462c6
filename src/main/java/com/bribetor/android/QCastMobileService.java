/*
 * Runs in the foreground and mirrors playback state into a media notification, a
 * RemoteControlClient for lock-screen and media-button controls, and scrobble broadcasts. Otto bus
 * events drive it: queue updates take the head of the queue as the current song, play-state events
 * flip play/pause, and a StopQCastEvent tears everything down. Notification buttons come back as
 * start commands that become request events on the same bus. A Firebase listener on the party's
 * playback node sets a where-it-plays label for the notification text. onCreate also binds
 * QCastService, whose instance lands in mBoundQCastService.
 */
package com.bribetor.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.bribetor.android.activities.music.PartyActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QCastService;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.events.playback.PlayStateChanged;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestPlayStateChange;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.request.RequestStopQCast;
import com.bribetor.android.core.events.request.RequestVote;
import com.bribetor.android.core.events.voting.VoteEvent;
import com.bribetor.android.core.listeners.SimpleTarget;
import com.bribetor.android.core.listeners.ValueEventAdapter;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.remote.RemoteIntentReciever;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class QCastMobileService extends Service {

    /**
     * Null until onServiceConnected runs; binding is asynchronous, so code reading it right after
     * onCreate may still see null.
     */
    public QCastService mBoundQCastService;
    private final String TAG = this.getClass().getName();
    private RemoteControlClient mRemoteControlClient;
    private NotificationManager mNotificationManager;
    private ComponentName mMediaButtonReceiverComponent;
    private AudioManager mAudioManager;
    /**
     * Last value from PlayStateChanged; decides whether the notification offers Pause or Play.
     */
    private boolean isPlaying;
    /**
     * Head of the most recent non-empty queue, null while the queue is empty; compared by id to
     * detect a song change.
     */
    private Song currentSong;
    /**
     * Label set by PlaybackDeviceListener, null when the playback node does not exist; when set,
     * it takes the place of the artist as content text.
     */
    private String currentPlaybackLocation;
    private Bus bus;
    private PlaybackDeviceListener playbackDeviceListener;
    private Firebase playbackRef;
    /**
     * Picasso holds its targets weakly, so these keep the artwork and notification targets alive
     * until the art arrives.
     */
    private SimpleTarget artworkTarget, notificationTarget;
    /**
     * Bound with BIND_AUTO_CREATE in onCreate and unbound in teardown.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mBoundQCastService = ((QCastService.QCastBinder) service)
                    .getService();
            QLog.d(TAG, "service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            QLog.d(TAG, "service Disconnected");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QLog.d(TAG, "Received start id " + startId + ": " + intent);
        // START_STICKY lets the system restart the service with a null intent, and plain starts
        // carry no action, so both cases fall through and do nothing.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // Each case matches an action set by one of the PendingIntent builders below; the
                // tap only posts a request on the bus and changes no state here.
                case "com.bribetor.android.action.PAUSE":
                    bus.post(new RequestPlayStateChange(false, RequestPlayStateChange.Source.Notification));
                    break;
                case "com.bribetor.android.action.PLAY":
                    bus.post(new RequestPlayStateChange(true, RequestPlayStateChange.Source.Notification));
                    break;
                case "com.bribetor.android.action.SKIP":
                    bus.post(new RequestSkip(currentSong, RequestSkip.Type.Skip, RequestSkip.Source.Notification));
                    break;
                // Both vote actions post the same RequestVote, so the request itself does not say
                // which of the two buttons was tapped.
                case "com.bribetor.android.action.DOWNVOTE":
                case "com.bribetor.android.action.UNVOTE":
                    bus.post(new RequestVote(VoteEvent.Source.Notification));
                    break;
                case "com.bribetor.android.action.ACTION_LEAVE_PARTY":
                    bus.post(new RequestStopQCast(RequestStopQCast.Source.Notification, false));
                    break;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        QLog.d(TAG, "onCreate");

        // Until the first queue update arrives, the empty-queue notification with its Leave Party
        // action is the one shown in the foreground.
        startForeground(QConstants.NOTIFICATION_ID, getQueueEmptyNotification());

        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        mMediaButtonReceiverComponent = new ComponentName(this, RemoteIntentReciever.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
        // Media-button events reach RemoteIntentReciever as a broadcast through this
        // PendingIntent, created with request code 0 and no flags.
        mRemoteControlClient = new RemoteControlClient(PendingIntent
                .getBroadcast(this, 0, mediaButtonIntent, 0));
        mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        ComponentName rec = new ComponentName(this, RemoteIntentReciever.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(rec);
        MediaRouter.getInstance(getApplicationContext()).addRemoteControlClient(mRemoteControlClient);

        // Without a stored party name there is no playback node to watch, so playbackRef and the
        // listener stay null and the location label is never set.
        if (prefs.getString(getString(R.string.firebase_party_name), null) != null) {
            // The path is the stored Firebase URL, then states, then the party name, then
            // playback; both values come from the default shared preferences.
            playbackRef = new Firebase(prefs.getString(getString(R.string.firebase_url), null))
                    .child("states").child(prefs.getString(getString(R.string.firebase_party_name), null)).child("playback");
            playbackDeviceListener = new PlaybackDeviceListener();
            playbackRef.addValueEventListener(playbackDeviceListener);
        }

        bus = ((QCastApplication) getApplication()).getBus();
        // Registration comes after the fields the @Subscribe methods use, so a handler that runs
        // right away already finds mRemoteControlClient and mNotificationManager set.
        bus.register(this);

        Intent intent = new Intent(this, QCastService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        QLog.d(TAG, "onBind");
        return null;
    }

    @Subscribe
    public void stopQCast(StopQCastEvent e) {
        Log.d(TAG, "StopQCastEvent");
        // teardown runs here and again from onDestroy after stopSelf, so every step inside it has
        // to tolerate a second call.
        teardown();
        this.stopSelf();
    }

    private void teardown() {
        QLog.d(TAG, "teardown");
        try {
            // Otto throws when unregistering an object that is not registered; the catch covers
            // the second teardown call.
            bus.unregister(this);
        } catch (Exception e){}
        this.removeRemoteControlClient();
        try {
            // unbindService throws when the connection is no longer bound, as on the repeated
            // call, so the exception is swallowed.
            unbindService(mConnection);
        } catch (Exception e) {}
        // Nulling the reference makes the Firebase listener removal happen only once.
        if (playbackRef != null) {
            playbackRef.removeEventListener(playbackDeviceListener);
            playbackRef = null;
        }
        stopForeground(true);
        // The explicit cancel also clears any notification that notify later posted under the same
        // NOTIFICATION_ID.
        mNotificationManager.cancel(QConstants.NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        QLog.d(TAG, "onDestroy");
        super.onDestroy();
        teardown();
    }

    public void removeRemoteControlClient() {
        if (mRemoteControlClient != null && mAudioManager != null) {
            QLog.d(TAG, "unregistering remote control");
            mAudioManager.abandonAudioFocus(null);
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
            MediaRouter.getInstance(getApplicationContext()).removeRemoteControlClient(mRemoteControlClient);
            mMediaButtonReceiverComponent = null;
        }
    }

    /**
     * All service PendingIntents here share request code 0, but each carries a different action,
     * so Android keeps them as separate PendingIntents; FLAG_UPDATE_CURRENT reuses an existing
     * match.
     */
    private PendingIntent getPlayIntent() {
        Intent playIntent = new Intent(this, com.bribetor.android.QCastMobileService.class);
        playIntent.setAction("com.bribetor.android.action.PLAY");
        return PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPauseIntent() {
        Intent pauseIntent = new Intent(this, com.bribetor.android.QCastMobileService.class);
        pauseIntent.setAction("com.bribetor.android.action.PAUSE");
        return PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getSkipIntent() {
        Intent skipIntent = new Intent(this, com.bribetor.android.QCastMobileService.class);
        skipIntent.setAction("com.bribetor.android.action.SKIP");
        return PendingIntent.getService(this, 0, skipIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The DOWNVOTE action it carries is routed back through onStartCommand, like the other
     * builders.
     */
    public PendingIntent getVoteIntent() {
        Intent thumbsDownIntent = new Intent(this, com.bribetor.android.QCastMobileService.class);
        thumbsDownIntent.setAction("com.bribetor.android.action.DOWNVOTE");
        return PendingIntent.getService(this, 0, thumbsDownIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent getUnVoteIntent() {
        Intent thumbsDownIntent = new Intent(this, com.bribetor.android.QCastMobileService.class);
        thumbsDownIntent.setAction("com.bribetor.android.action.UNVOTE");
        return PendingIntent.getService(this, 0, thumbsDownIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent getLeaveIntent() {
        Intent leaveIntent = new Intent(this, com.bribetor.android.QCastMobileService.class);
        leaveIntent.setAction("com.bribetor.android.action.ACTION_LEAVE_PARTY");
        return PendingIntent.getService(this, 0, leaveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Built without any song data: used for the foreground start and whenever a queue update is
     * empty, with Leave Party as its only action.
     */
    private Notification getQueueEmptyNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), PartyActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing PartyActivity to the front instead of
        // stacking a new copy; the action marks the launch as coming from the notification.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction("com.bribetor.android.action.NOTIFICATION_LAUNCH");
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationAction action = new NotificationAction(getLeaveIntent(),
                R.drawable.ic_cancel_white_24dp, "Leave Party");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle(getResources().getString(R.string.queue_empty_title))
                        .setContentText(getResources().getString(R.string.queue_empty_detail))
                        .setContentIntent(intent)
                        .addAction(action.icon, action.text, action.intent);

        return mBuilder.build();
    }

    @Subscribe
    public void onPlayStateChanged(PlayStateChanged e) {
        // isPlaying is stored before the notification is rebuilt, so updateNotification picks the
        // matching Pause or Play button.
        isPlaying = e.isPlaying();
        if (e.isPlaying()) {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        // With no current song there is nothing to show or scrobble, though the
        // RemoteControlClient state above is still updated.
        if (currentSong != null) {
            QLog.d(TAG, "updateNotification from play state changed");
            updateNotification(currentSong);
            // The scrobble duration is the fixed value 180 in every call in this class, not a
            // length taken from the song.
            Scrobbler.sendBroadcast(this, currentSong, isPlaying ? Scrobbler.RESUME : Scrobbler.PAUSE, 180);
        }
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent e) {
        // Empty queue: the current song is dropped, the notification falls back to the empty one,
        // and editMetadata(true) clears all metadata before applying nothing new.
        if (e.getQueue().size() == 0) {
            QLog.d(TAG, "queue size 0, removing remote control, showing empty notif");
            currentSong = null;
            mNotificationManager.notify(QConstants.NOTIFICATION_ID, getQueueEmptyNotification());
            mRemoteControlClient.editMetadata(true).apply();
        } else {
            QLog.d(TAG, "queue size " + e.getQueue().size());
            Song old = currentSong;
            currentSong = e.getQueue().get(0);
            // Only a change of head song by id counts as a new track. Example: queue [A,B] then
            // [A,C] keeps A, so only the notification is refreshed; a later [B,C] sends COMPLETE
            // for A, pushes B's metadata and sends START for B. For the first song old is null and
            // Scrobbler skips the COMPLETE.
            if (old == null || !currentSong.getId().equals(old.getId())) {
                Scrobbler.sendBroadcast(this, old, Scrobbler.COMPLETE, 180);
                updateRemoteControl(currentSong);
                Scrobbler.sendBroadcast(this, currentSong, Scrobbler.START, 180);
            }
            // The notification is rebuilt on every non-empty update, so vote changes on the same
            // song show up.
            updateNotification(currentSong);
        }
    }

    private void updateRemoteControl(Song s) {
        QLog.d(TAG, "updateRemoteControl for " + s.getTitle());
        // Only the host gets play/pause and next transport flags; for a guest no flags are set
        // here.
        if (QConstants.isHost(getApplicationContext())) {
            mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        }

        try {
            // editMetadata(false) keeps existing values such as the artwork, so the old art stays
            // until the new bitmap arrives; the same artist string fills both the album-artist and
            // artist keys.
            mRemoteControlClient.editMetadata(false)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, s.getTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, s.getArtist())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, s.getArtist())
                    .apply();
        } catch (Resources.NotFoundException e) {
            QLog.d(TAG, "Failed to update RCC due to resource not found");
        }

        // The load is asynchronous; storing the new target in artworkTarget replaces the previous
        // one, so only the latest song's target is kept from collection.
        Picasso.with(QCastMobileService.this).load(s.getAlbumArtUrl()).config(Bitmap.Config.RGB_565).into(artworkTarget = new SimpleTarget() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The RemoteControlClient receives a mutable RGB_565 copy instead of the bitmap
                // handed over by Picasso.
                Bitmap copy = bitmap.copy(Bitmap.Config.RGB_565, true);
                mRemoteControlClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, copy).apply();
            }
        });
    }

    private void updateNotification(Song s) {
        QLog.d(TAG, "updateNotification for " + s.getTitle());

        String playbackText;
        int playbackIcon;
        PendingIntent intent;
        // The button offers the opposite of the current state: while playing it shows Pause and
        // sends PAUSE.
        if (isPlaying) {
            playbackText = "Pause";
            playbackIcon = R.drawable.ic_action_playback_pause_white;
            intent = getPauseIntent();
        } else {
            playbackText = "Play";
            playbackIcon = R.drawable.ic_action_playback_play_white;
            intent = getPlayIntent();
        }
        int voteIcon;
        PendingIntent voteIntent;
        // A key equal to this user's id in the song's vote map selects the filled icon and an
        // UNVOTE tap; otherwise the outline icon sends DOWNVOTE.
        if (s.getVotes().containsKey((QConstants.getUserId(this)))) {
            voteIcon = R.drawable.ic_action_dontlike_white;
            voteIntent = getUnVoteIntent();
        } else {
            voteIcon = R.drawable.ic_action_dontlike_white_outline;
            voteIntent = getVoteIntent();
        }
        // Host notification: play/pause, next and dislike. Guest notification: dislike and Leave
        // Party, with no playback control.
        if (QConstants.isHost(getApplicationContext())) {
            showNotification(s, new NotificationAction(intent, playbackIcon, playbackText),
                    new NotificationAction(getSkipIntent(),
                            R.drawable.ic_action_playback_next_white, "Next"),
                    new NotificationAction(voteIntent, voteIcon, "Dislike"));
        } else {
            showNotification(s, new NotificationAction(voteIntent, voteIcon, "Dislike"),
                    new NotificationAction(getLeaveIntent(),
                            R.drawable.ic_cancel_white_24dp, "Leave Party"));
        }
    }

    private void showNotification(final Song song, final NotificationAction... actions) {
        QLog.d(TAG, "notifications enabled, showing");

        // Same launch intent as the empty notification, so a tap on either opens PartyActivity the
        // same way.
        Intent notificationIntent = new Intent(getApplicationContext(), PartyActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction("com.bribetor.android.action.NOTIFICATION_LAUNCH");
        final PendingIntent intent = PendingIntent.getActivity(QCastMobileService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification is built only inside onBitmapLoaded, so nothing is posted for this song
        // if that callback never runs.
        Picasso.with(QCastMobileService.this)
                .load(song.getAlbumArtUrl())
                .config(Bitmap.Config.RGB_565)
                .into(notificationTarget = new SimpleTarget() {
                    @Override
                    public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
                        NotificationCompat.Builder b = new NotificationCompat.Builder(QCastMobileService.this);
                        // With a bitmap, the big-picture style shows the art with the app icon and
                        // the location label, or the artist when no label is set; a null bitmap
                        // falls back to the placeholder as the large icon only.
                        if (bm != null) {
                            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
                            s.bigLargeIcon(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_launcher));
                            if (currentPlaybackLocation != null) {
                                s.setSummaryText(currentPlaybackLocation);
                            } else {
                                s.setSummaryText(song.getArtist());
                            }
                            s.bigPicture(bm);
                            b.setStyle(s);
                        } else {
                            bm = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.album_placeholder);
                        }
                        b.setSmallIcon(R.drawable.ic_stat_notify);
                        // When a location label exists, the artist moves into the title, e.g.
                        // "Song - Artist" above "Playing on this device"; otherwise title and
                        // artist take a line each.
                        if (currentPlaybackLocation != null) {
                            b.setContentTitle(song.getTitle() + " - " + song.getArtist());
                            b.setContentText(currentPlaybackLocation);
                        } else {
                            b.setContentTitle(song.getTitle());
                            b.setContentText(song.getArtist());
                        }
                        b.setTicker(song.getTitle());
                        if (bm != null) {
                            b.setLargeIcon(bm);
                        }
                        b.setContentIntent(intent);
                        for (NotificationAction action : actions) {
                            b.addAction(action.icon, action.text, action.intent);
                        }
                        // Posting under NOTIFICATION_ID replaces the foreground notification
                        // started in onCreate instead of adding a second one.
                        mNotificationManager.notify(QConstants.NOTIFICATION_ID, b.build());
                    }
                });
    }

    /**
     * Reacts to changes under the playback node and rebuilds the notification with a label for
     * where playback happens.
     */
    private class PlaybackDeviceListener extends ValueEventAdapter {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                // Only the first child is read: its key is a device id and its value a string
                // checked for known substrings. Both lines start a fresh iterator on the same
                // snapshot, so they read the same child.
                String value = (String) dataSnapshot.getChildren().iterator().next().getValue();
                String id = dataSnapshot.getChildren().iterator().next().getKey();
                // A match with this device's Android id wins over the value checks; otherwise the
                // value's substrings pick a label, and anything unmatched gives plain "Playing".
                if (id.equals(QConstants.getAndroidId(QCastMobileService.this))) {
                    currentPlaybackLocation = "Playing on this device";
                } else if (value.contains("CrKey")) {
                    currentPlaybackLocation = "Playing on Chromecast";
                } else if (value.contains("Mozilla")) {
                    currentPlaybackLocation = "Playing on Web";
                } else {
                    currentPlaybackLocation = "Playing";
                }
            } else {
                // A missing node clears the label, so the notification goes back to showing the
                // artist.
                currentPlaybackLocation = null;
            }

            // If this fires before any queue update, the label is only stored and used at the next
            // rebuild.
            if (currentSong != null) {
                updateNotification(currentSong);
            }
        }
    }

    /**
     * Holds the three values that NotificationCompat.Builder.addAction needs for one button.
     */
    private class NotificationAction {
        public NotificationAction(PendingIntent intent, int icon, String text) {
            this.intent = intent;
            this.icon = icon;
            this.text = text;
        }

        public PendingIntent intent;
        public int icon;
        public String text;
    }
}
