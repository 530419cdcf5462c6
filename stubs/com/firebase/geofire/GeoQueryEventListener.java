// Stand-in for GeoFire 1.x: locations kept in the Firebase stand-in, queried by great-circle distance.
package com.firebase.geofire;

import com.firebase.client.FirebaseError;

/** GeoFire 1.x query events; all are called on the main looper. */
public interface GeoQueryEventListener {
    void onKeyEntered(String key, GeoLocation location);
    void onKeyExited(String key);
    void onKeyMoved(String key, GeoLocation location);
    void onGeoQueryReady();
    void onGeoQueryError(FirebaseError error);
}
