/*
 * Keeps a silent audio clip playing in a loop while the service runs, and watches system settings
 * through a VolumeObserver that reports on the shared event bus. onCreate registers on the bus,
 * starts the observer and prepares the player asynchronously. Either a StopDummyPlaybackRequest or
 * a StopQCastEvent ends the service. teardown releases the bus registration, the player and the
 * observer, and can run twice: once from stopQCast and again from onDestroy.
 */
package com.bribetor.android;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QLog;
import com.bribetor.android.core.events.StopQCastEvent;
import com.bribetor.android.core.events.request.StopDummyPlaybackRequest;
import com.bribetor.android.data.VolumeObserver;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;

public class DummyPlaybackService extends Service {

    private final String TAG = this.getClass().getName();
    private MediaPlayer mediaPlayer;
    private VolumeObserver mVolumeObserver;
    private Bus bus;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means no client can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bus = ((QCastApplication) getApplication()).getBus();
        bus.register(this);

        mediaPlayer = new MediaPlayer();

        mVolumeObserver = new VolumeObserver(bus, this, new Handler());
        // Passing true for notifyForDescendants makes the observer hear changes under any child
        // URI of the system settings table, not only the table URI itself.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                true, mVolumeObserver);

        // An android.resource URI built from the package name and the resource id lets MediaPlayer
        // read the bundled raw clip as its data source.
        Uri blankUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.blank);

        try {
            mediaPlayer.setDataSource(this, blankUri);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
        } catch (IOException e) {
        }
    }

    @Subscribe
    public void onStopDummyPlayback(StopDummyPlaybackRequest request) {
        // Only stops the service; the cleanup then happens through onDestroy calling teardown.
        stopSelf();
    }

    @Subscribe
    public void stopQCast(StopQCastEvent e) {
        QLog.d(TAG, "StopQCast");
        teardown();
        stopSelf();
    }

    private void teardown() {
        try {
            // Otto's unregister throws when the object is not registered, which happens on the
            // second teardown call; the catch lets the rest of the cleanup still run.
            bus.unregister(this);
        } catch (Exception e){}
        stopPlayback();
        getApplicationContext().getContentResolver().unregisterContentObserver(mVolumeObserver);
    }

    @Override
    public void onDestroy() {
        QLog.d(TAG, "onDestroy");
        super.onDestroy();
        teardown();
    }

    private void stopPlayback() {
        // The null check and the null assignment make a repeated teardown skip the player that was
        // already released.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
