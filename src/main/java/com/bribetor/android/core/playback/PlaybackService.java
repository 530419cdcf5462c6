/*
 * Plays the first song of a shared queue received over an Otto event bus and caches the songs
 * after it in the app cache directory ahead of time. A queue update hands the head song to
 * playSong, which plays a cached file named by the song id or asks the API for a stream URL, and
 * then setupPlayer builds the player and attaches a state listener. When that listener reports
 * buffering complete, it sets mFullyBuffered and starts one background download at a time. Each
 * finished download chains to the next song in currentQueue. Stream and player failures retry with
 * exponential backoff up to MAX_RETRIES and then post a RequestSkip. Play and pause arrive as
 * PlayStateChanged events, while audio focus changes and headset unplugs only post
 * RequestPlayStateChange requests; a Firebase entry keyed by the Android id marks this device as
 * playing.
 */
package com.bribetor.android.core.playback;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.firebase.client.Firebase;
import com.google.android.exoplayer.ExoPlayer;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.R;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.events.playback.PlayStateChanged;
import com.bribetor.android.core.events.playback.PlaybackProgressUpdate;
import com.bribetor.android.core.events.playback.SongPlaybackInitiated;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestPlayStateChange;
import com.bribetor.android.core.events.request.RequestSkip;
import com.bribetor.android.core.events.request.StopDevicePlaybackRequest;
import com.bribetor.android.core.events.voting.VoteCountUpdate;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.models.response.SongResponse;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    private final String TAG = this.getClass().getName();

    /**
     * Retry limit for one song, shared by stream and player errors; with getWaitTimeExp the waits
     * are 200, 400, 800, 1600 and 3200 ms, and the next failure posts a RequestSkip of type Error.
     */
    private static final int MAX_RETRIES = 5;

    private QCastPlayer mPlayer;
    private AudioManager audioManager;
    private HeadsetPlugListener mPlugListener;

    private SharedPreferences sharedPrefs;

    /**
     * Songs after the queue head, replaced on each queue update with two or more songs and popped
     * from the front by the prefetch chain.
     */
    private LinkedList<Song> currentQueue = new LinkedList<>();

    /**
     * Starts true, so the first song set up starts without waiting for a play event; afterwards it
     * follows the last PlayStateChanged.
     */
    private boolean isPlaying = true;
    /**
     * True once the current song comes from cache or the player reports READY or IDLE;
     * stopPlayback resets it, and fetchSong refuses to start a download while it is false.
     */
    private boolean mFullyBuffered = false;
    /**
     * Set on the main thread but cleared from OkHttp callbacks, which run on a background thread,
     * hence volatile.
     */
    private volatile boolean mCurrentlyFetching = false;
    /**
     * Created with the service, so its runnables run on the main thread: progress ticks, retries
     * and the post-download step.
     */
    private Handler mHandler = new Handler();
    private Handler mRetryHandler = new Handler();
    /**
     * Play state saved at a transient focus loss and requested again when focus returns.
     */
    private boolean mPreviouslyPlaying;

    /**
     * Music stream volume saved at a duck or transient loss; it stays 10 until the first such loss
     * and is faded back to on focus gain.
     */
    private int mPreviousVolume = 10;

    private int numRetries;

    private Bus bus;

    private Song currentSong;

    /**
     * Reposts itself every 100 ms without condition, so the cycle ends only through
     * removeCallbacks in the pause path, stopPlayback or requestFocusAndStart.
     */
    Runnable mPlaybackProgress = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                bus.post(new PlaybackProgressUpdate(mPlayer.getCurrentPosition(), mPlayer.getDuration()));
            }
            mHandler.postDelayed(mPlaybackProgress, 100);
        }
    };

    /**
     * Points at states/<party>/playback; the child under this device's Android id holds
     * Build.MODEL while a player is set up.
     */
    private Firebase playbackRef;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The Firebase playback reference is only built when a party name is stored; without one,
        // this device's playback entry is neither written nor removed.
        if (sharedPrefs.getString(getString(R.string.firebase_party_name), null) != null) {
            this.playbackRef = new Firebase(sharedPrefs.getString(getString(R.string.firebase_url), null))
                    .child("states")
                    .child(sharedPrefs.getString(getString(R.string.firebase_party_name), null))
                    .child("playback");

            // Has the Firebase server delete this device's entry if the connection drops without a
            // clean teardown.
            playbackRef.child(QConstants.getAndroidId(this)).onDisconnect().removeValue();
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mPlugListener = new HeadsetPlugListener();

        // The system sends this broadcast when audio is about to move to the speaker, for example
        // on headset unplug.
        IntentFilter headsetPlug = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mPlugListener, headsetPlug);

        bus = ((QCastApplication)getApplication()).getBus();
        // Registered last so every field is ready before a handler can run; registering also lets
        // Otto hand produceSongPlaybackInitiated to subscribers.
        bus.register(this);
    }

    @Subscribe
    public void onPlayStateChanged(PlayStateChanged e) {
        // A pause stops progress ticks and the player; a play request starts the player only if
        // one exists, otherwise the stored isPlaying makes setupPlayer start it later.
        QLog.d(TAG, "onPlayStateChanged");
        if (e.isPaused()) {
            isPlaying = false;
            mHandler.removeCallbacks(mPlaybackProgress);
            if (mPlayer != null) {
                QLog.d(TAG, "calling setPlayWhenReady(false)");
                mPlayer.setPlayWhenReady(false);
            }
        } else if (e.isPlaying()) {
            isPlaying = true;
            if (mPlayer != null) {
                requestFocusAndStart();
            }
        }
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent e) {
        QLog.d(TAG, "queue update, size: " + e.getQueue().size());

        // An empty queue stops playback, and the checks below then do nothing. The song is
        // forgotten, so it plays again if it is queued again.
        if (e.getQueue().size() == 0) {
            stopPlayback();
            currentSong = null;
        }

        if (e.getQueue().size() > 0) {
            Song first = e.getQueue().get(0);
            if (first.getVotes() != null) {
                bus.post(new VoteCountUpdate(first.getVotes().size()));
            }

            // Songs are compared by id, so a queue update that keeps the same head (for example
            // only votes or later songs changed) does not restart playback.
            if (currentSong == null ||  !currentSong.getId().equals(first.getId())) {
                String currentTitle = null;

                if (currentSong != null) currentTitle = currentSong.getTitle();

                QLog.d(TAG, "currentSong " + currentTitle + " different than first song " + first.getTitle() + " initiating playback");
                // Posted before the song loads, carrying whether it will start playing or wait
                // paused.
                bus.post(new SongPlaybackInitiated(isPlaying));
                // A new head song gets a fresh retry budget.
                numRetries = 0;
                playSong(first);
            }
        }

        if (e.getQueue().size() > 1) {
            currentQueue.clear();
            // For a queue [A, B, C], currentQueue becomes [B, C] and B is the first candidate for
            // caching.
            currentQueue.addAll(e.getQueue().subList(1, e.getQueue().size()));
            try {
                // Prefetching the next song is only a request; fetchSong drops it unless the
                // current song is fully buffered and no other download is running. While the
                // current song is still buffering, the next one stays in currentQueue for the
                // buffering-complete state to fetch.
                if (mFullyBuffered) fetchSong(currentQueue.pop());
            } catch (NoSuchElementException ex) {
                // no reason to lose sleep over an empty queue
            }
        }
    }

    /**
     * Every call, including each retry, releases the current player and loads the song from
     * scratch.
     */
    private void playSong(final Song s) {
        // Stopping first releases the old player and deletes the cached file of the previous
        // currentSong, so currentSong is assigned only after that song has been dealt with.
        stopPlayback();
        currentSong = s;

        QLog.d(TAG, "Requesting " + s.getTitle() + " " + s.getId());

        // Same name downloadSong renames its finished file to, which links the prefetch cache to
        // this lookup.
        File songFile = new File(getCacheDir(), s.getId());
        if (songFile.exists()) {
            QLog.d(TAG, "file exists, playing from cache: " + getCacheDir().getPath() + "/" + s.getId());
            // A cached file is already complete, so prefetching of the next song may start at
            // once.
            mFullyBuffered = true;
            // A plain file path with no scheme, handed to the extractor renderer.
            Uri songUri = Uri.parse(getCacheDir().getPath() + "/" + s.getId());
            setupPlayer(s, songUri);
        } else {
            QLog.d(TAG, "file not in cache, streaming");
            requestSongStream(s);
        }
    }

    /**
     * The listener is added before prepare so that the player's first state changes reach it.
     */
    private void setupPlayer(final Song s, Uri songUri) {
        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(this, songUri);
        mPlayer = new QCastPlayer(rendererBuilder);

        setupListener(s);

        mPlayer.prepare();
        // While paused, the prepared player waits until a PlayStateChanged play event calls
        // requestFocusAndStart.
        if (isPlaying) {
            requestFocusAndStart();
        }
    }

    private void requestSongStream(final Song s) {
        // Sends the song source, the stored party id, the song id and the quality preference,
        // which defaults to high.
        Call<SongResponse> call = QCastAPIMgr.QCastAPI.getSong(
                s.getSource(),
                sharedPrefs.getString("gaePartyId", null),
                s.getId(),
                sharedPrefs.getString(getString(R.string.playmusic_quality), getString(R.string.quality_high))
        );
        call.enqueue(new Callback<SongResponse>() {
            @Override
            public void onResponse(Call<SongResponse> call, Response<SongResponse> response) {
                if (response.isSuccessful()) {
                    QLog.d(TAG, "Got Uri: " + response.body().getUrl());
                    // A successful response without a URL leaves no player and starts no retry.
                    if (response.body().getUrl() != null) {
                        Uri songUri = Uri.parse(response.body().getUrl());
                        setupPlayer(s, songUri);
                    }
                } else {
                    handleSongError(call, s);
                }
            }

            @Override
            public void onFailure(Call<SongResponse> call, Throwable t) {
                handleSongError(call, s);
            }
        });
    }

    /**
     * For example the third failure raises numRetries to 3 and calls playSong again after 800 ms,
     * which restarts the stream request.
     */
    private void handleSongError(final Call<SongResponse> call, final Song s) {
        // numRetries is shared with the player error path and reset when a new song reaches the
        // head of the queue, so the limit counts the failures of this song.
        if (numRetries < MAX_RETRIES) {
            numRetries++;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSong(s);
                }
            }, getWaitTimeExp(numRetries));
        } else {
            bus.post(new RequestSkip(s, RequestSkip.Type.Error, RequestSkip.Source.Player_Internal));
        }
    }

    /**
     * Dropped songs are not queued again; the caller has already popped them from currentQueue.
     */
    private void fetchSong(final Song s) {
        File songFile = new File(getCacheDir(), s.getId());

        // Only cache a song that isn't the current one and isn't on disk yet, once the current song
        // is fully buffered and no other download is running
        if ((currentSong == null || !s.getId().equals(currentSong.getId()))
                && mFullyBuffered
                && !songFile.exists()
                && !mCurrentlyFetching) {

            // Set before the request goes out, so a second call during the request is dropped;
            // each failure path below clears it.
            mCurrentlyFetching = true;
            QLog.d(TAG, "beginning to cache: " + s.getTitle());
            Call<SongResponse> call = QCastAPIMgr.QCastAPI.getSong(
                    s.getSource(),
                    sharedPrefs.getString("gaePartyId", null),
                    s.getId(),
                    sharedPrefs.getString(getString(R.string.playmusic_quality), getString(R.string.quality_high))
            );
            call.enqueue(new Callback<SongResponse>() {
                @Override
                public void onResponse(Call<SongResponse> call, Response<SongResponse> response) {
                    if (response.isSuccessful()) {
                        downloadSong(response.body(), s);
                    } else {
                        mCurrentlyFetching = false;
                    }
                }

                @Override
                public void onFailure(Call<SongResponse> call, Throwable t) {
                    mCurrentlyFetching = false;
                }
            });
        }
    }

    /**
     * Streams the body into a .tmp file beside the cache files and renames it to the song id when
     * done, then moves on to the next queued song.
     */
    private void downloadSong(SongResponse response, final Song s) {
        Request request = new Request.Builder().url(response.getUrl()).build();
        QCastAPIMgr.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                mCurrentlyFetching = false;
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    QLog.d(TAG, "writing file for " + s.getTitle() + " " + s.getId());

                    File tmpFile = new File(getCacheDir(), s.getId() + ".tmp");
                    try {
                        OutputStream output = new FileOutputStream(tmpFile);
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[1024];
                        int read;

                        while ((read = response.body().byteStream().read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                        output.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // worst case, remove the incomplete file
                        tmpFile.delete();
                    } finally {
                        tmpFile.renameTo(new File(getCacheDir(), s.getId()));
                        try {
                            response.body().byteStream().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The flag is cleared before popping the next song, otherwise fetchSong
                        // would see a download still running and start nothing. Both run on the
                        // main thread, where the queue updates change currentQueue.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCurrentlyFetching = false;
                                QLog.d(TAG, "finished writing file for " + s.getTitle() + " " + s.getId());
                                try {
                                    fetchSong(currentQueue.pop());
                                } catch (NoSuchElementException e) {
                                    // no reason to lose sleep over an empty queue
                                }
                            }
                        });
                    }
                } else {
                    mCurrentlyFetching = false;
                }
            }
        });
    }

    /**
     * Called for every new song, so it deletes the cache file of the song just played while
     * prefetched files of later songs stay on disk. It also removes the Firebase entry, clears the
     * buffered flag, gives up audio focus, releases the player and stops progress ticks.
     */
    private void stopPlayback() {
        if (playbackRef != null) playbackRef.child(QConstants.getAndroidId(this)).removeValue();
        mFullyBuffered = false;
        audioManager.abandonAudioFocus(this);
        if (currentSong != null) {
            File file = new File(getCacheDir(), currentSong.getId());
            if (file.exists()) {
                QLog.d(TAG, "deleted: " + currentSong.getTitle());
                file.delete();
            }
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        mHandler.removeCallbacks(mPlaybackProgress);

    }

    /**
     * Marks this device as playing in Firebase with its model name before listening for player
     * states.
     */
    private void setupListener(final Song s) {
        if (mPlayer != null) {
            if (playbackRef != null) playbackRef.child(QConstants.getAndroidId(this)).setValue(Build.MODEL);
            mPlayer.addListener(new QCastPlayer.Listener() {
                @Override
                public void onStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        // READY has no break, so it runs the IDLE code as well: both count as
                        // buffering complete and start caching the next queued song.
                        case ExoPlayer.STATE_READY:
                            QLog.d(TAG, "state: READY");
                        case ExoPlayer.STATE_IDLE:
                            QLog.d(TAG, "state: IDLE");
                            QLog.d(TAG, "buffering complete");
                            mFullyBuffered = true;

                            try {
                                fetchSong(currentQueue.pop());
                            } catch (NoSuchElementException e) {
                                // no reason to lose sleep over an empty queue
                            }

                            break;
                        case ExoPlayer.STATE_PREPARING:
                            QLog.d(TAG, "state: PREPARING");
                            break;
                        case ExoPlayer.STATE_BUFFERING:
                            QLog.d(TAG, "state: BUFFERING");
                            break;
                        // Asks for a skip of type Finish so the queue moves on; the next queue
                        // update then plays the new head song.
                        case ExoPlayer.STATE_ENDED:
                            QLog.d(TAG, "state: ENDED");
                            QLog.d(TAG, "Song Completed, removing");
                            if (playbackRef != null) playbackRef.child(QConstants.getAndroidId(PlaybackService.this)).removeValue();
                            bus.post(new RequestSkip(currentSong, RequestSkip.Type.Finish, RequestSkip.Source.Player_Internal));
                            File file = new File(getCacheDir(), s.getId());
                            if (file.exists()) {
                                file.delete();
                            }
                            break;
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    if (numRetries < MAX_RETRIES) {
                        numRetries++;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playSong(s);
                            }
                        }, getWaitTimeExp(numRetries));
                    } else {
                        bus.post(new RequestSkip(s, RequestSkip.Type.Error, RequestSkip.Source.Player_Internal));
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QLog.d(TAG, "onDestroy");
        teardown();
    }

    @Subscribe
    public void stopQCast(StopQCastEvent e) {
        QLog.d(TAG, "stopQCast");
        teardown();
        stopSelf();
    }

    @Subscribe
    public void onStopDevicePlayback(StopDevicePlaybackRequest r) {
        teardown();
        stopSelf();
    }

    private void teardown() {
        // stopPlayback already releases the player and sets mPlayer to null, so the release below
        // runs only if a player exists after it.
        stopPlayback();

        if (mPlayer != null) {
            mPlayer.release();
        }

        // Passing true also removes the service's foreground notification.
        stopForeground(true);
        if (playbackRef != null) playbackRef.child(QConstants.getAndroidId(this)).removeValue();

        try {
            bus.unregister(this);
            unregisterReceiver(mPlugListener);
        } catch (Exception e) {
            // bus or receiver may already be unregistered by an earlier teardown
        }
    }

    /*
    AudioFocus focus handling
     */

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                // With a volume of 11 the duck target is 11 / 5 = 2 in integer division, and the
                // full 11 is faded back in on focus gain.
                mPreviousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mPreviouslyPlaying = isPlaying;
                // Ducks to a fifth of the volume before the duck.
                fadeVolumeTo(mPreviousVolume / 5);
                break;

            case (AudioManager.AUDIOFOCUS_GAIN):
                // Asks for the play state saved at the loss instead of always resuming, so a song
                // paused before the loss stays paused.
                bus.post(new RequestPlayStateChange(mPreviouslyPlaying, RequestPlayStateChange.Source.Focus_Regained));
                fadeVolumeTo(mPreviousVolume);
                break;

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                // Saves volume and play state as in the duck case, but asks for a pause instead of
                // lowering the volume.
                mPreviousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mPreviouslyPlaying = isPlaying;
                bus.post(new RequestPlayStateChange(false, RequestPlayStateChange.Source.Focus_Lost));
                break;

            case (AudioManager.AUDIOFOCUS_LOSS):
                // A permanent loss asks for a pause as well; playing again requests focus anew.
                bus.post(new RequestPlayStateChange(false, RequestPlayStateChange.Source.Focus_Lost));
                break;
        }
    }

    /**
     * Steps the music stream through each integer volume between the current and target levels
     * over 500 ms; flag 0 shows no volume UI.
     */
    private void fadeVolumeTo(int newVolume) {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ValueAnimator fade = ValueAnimator.ofInt(currentVolume, newVolume);
        fade.setDuration(500);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer volume = (Integer) animation.getAnimatedValue();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

            }
        });
        fade.start();
    }

    /**
     * If focus is refused the player stays paused while isPlaying remains true; a later play event
     * retries the request.
     */
    private void requestFocusAndStart() {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            QLog.d(TAG, "Focus granted, playing");
            mPlayer.setPlayWhenReady(true);
            // Running the runnable directly posts the first progress update now and starts the 100
            // ms cycle, replacing a cycle already running.
            mHandler.removeCallbacks(mPlaybackProgress);
            mPlaybackProgress.run();
        }
    }

    /**
     * Doubles the wait with each retry: retryCount 1 gives 200 ms, 3 gives 800 ms and 5 gives 3200
     * ms.
     */
    private long getWaitTimeExp(int retryCount) {
        return (long) Math.pow(2, retryCount) * 100;
    }

    /**
     * Only posts a pause request when playing, so an unplug while paused posts nothing.
     */
    private class HeadsetPlugListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                QLog.d(TAG, "Headset was unplugged");

                if (isPlaying) {
                    bus.post(new RequestPlayStateChange(false, RequestPlayStateChange.Source.Headset_Unplugged));
                    QLog.d(TAG, "requesting pause");
                }
            }
        }
    }


    /**
     * Otto calls this to give a subscriber the current play state as a SongPlaybackInitiated event
     * when it registers.
     */
    @Produce
    public SongPlaybackInitiated produceSongPlaybackInitiated() {
        return new SongPlaybackInitiated(isPlaying);
    }
}
