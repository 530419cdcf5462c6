/*
 * Sets up the whole app once per process. It seeds default preferences, gives Firebase its
 * context, initialises each music service API, records the screen density and starts Crashlytics.
 * It also owns the single Otto Bus that getBus hands out.
 */
package com.bribetor.android.core;

import android.app.Application;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.firebase.client.Firebase;
import com.bribetor.android.core.api.PlayMusic;
import com.bribetor.android.core.api.QCastAPIMgr;
import com.bribetor.android.core.api.SoundCloud;
import com.bribetor.android.core.api.Spotify;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;

public class QCastApplication extends Application {

    protected final String TAG = getClass().getName();

    /**
     * One bus per application instance, so every caller of getBus shares it.
     */
    private Bus bus = new Bus("QCast");
    private EventTracker tracker;


    @Override
    public void onCreate() {
        super.onCreate();

        QLog.d(TAG, "onCreate");
        // These values are fixed strings, so the log shows release settings whatever the build.
        QLog.d(TAG, "BuildConfig.DEBUG: " + false);
        QLog.d(TAG, "BuildConfig.BUILD_TYPE: release");

        // Set all the default values for the settings fragment
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        // Passing true re-reads each XML on every start, but values already stored are left
        // unchanged.
        PreferenceManager.setDefaultValues(this, R.xml.endpoint_settings, true);
        PreferenceManager.setDefaultValues(this, R.xml.dev_settings, true);

        // This must run before any Firebase reference is created, such as the ones
        // NearbyPartiesWorker builds.
        Firebase.setAndroidContext(getApplicationContext());
        QCastAPIMgr.init(this.getApplicationContext());
        Spotify.init(this.getApplicationContext());
        SoundCloud.init(this.getApplicationContext());
        PlayMusic.init(this.getApplicationContext());

        // Calculate the screen density for pixel conversions
        QConstants.density = getResources().getDisplayMetrics().density;

        // The application registers itself on its own bus before any activity can post to it.
        bus.register(this);

        QLog.d(TAG, "Production build, enabling Crashlytics");
        Fabric.with(this, new Crashlytics());
    }

    public Bus getBus() {
        return bus;
    }
}
