/*
 * Gives every GeoQueryEventListener callback an empty body, so a subclass overrides only those it
 * needs. Query errors are dropped unless onGeoQueryError is overridden.
 */
package com.bribetor.android.core.listeners;

import com.firebase.client.FirebaseError;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQueryEventListener;

/**
 * GeoFire query listener whose callbacks do nothing unless overridden.
 */
public abstract class GeoQueryEventAdapter implements GeoQueryEventListener {
    @Override
    public void onKeyEntered(String key, GeoLocation location) {

    }

    @Override
    public void onKeyExited(String key) {

    }

    @Override
    public void onKeyMoved(String key, GeoLocation location) {

    }

    @Override
    public void onGeoQueryReady() {

    }

    @Override
    public void onGeoQueryError(FirebaseError error) {

    }
}
