/*
 * Runs onChange whenever the content it is registered on changes. Each time, it reads the current
 * music stream volume from AudioManager and posts it on the bus as a RequestVolumeChange.
 * Callbacks run on the handler given to the constructor.
 */
package com.bribetor.android.data;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.bribetor.android.core.events.request.RequestVolumeChange;
import com.squareup.otto.Bus;

public class VolumeObserver extends ContentObserver {
    private final String TAG = getClass().getName();
    private Context mContext;
    private Bus bus;
    public VolumeObserver(Bus bus, Context c, Handler handler) {
        super(handler);
        mContext = c;
        this.bus = bus;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The value is the stream's volume index, from 0 up to the stream's maximum, not a
        // percentage.
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        bus.post(new RequestVolumeChange(currentVolume));
    }
}
