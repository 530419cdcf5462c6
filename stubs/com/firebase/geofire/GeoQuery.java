// Stand-in for GeoFire 1.x: locations kept in the Firebase stand-in, queried by great-circle distance.
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys of a GeoFire location within radius km (great-circle distance) of a center. While it has
 * listeners it watches the whole GeoFire node and reports entered/moved/exited keys; after the
 * first full read it reports onGeoQueryReady. All callbacks run on the main looper.
 */
public class GeoQuery {
    private static final double EARTH_RADIUS_KM = (6378.137 + 6356.7523142) / 2; // as GeoFire

    private final GeoFire geoFire;
    private final GeoLocation center;
    private final double radius;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private final Map<String, GeoLocation> inside = new LinkedHashMap<>();
    private boolean ready;

    private final ValueEventListener watcher = new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot snapshot) { update(snapshot); }
        @Override public void onCancelled(FirebaseError error) {
            for (GeoQueryEventListener l : new ArrayList<>(listeners)) l.onGeoQueryError(error);
        }
    };

    GeoQuery(GeoFire geoFire, GeoLocation center, double radiusKm) {
        this.geoFire = geoFire;
        this.center = center;
        this.radius = radiusKm;
    }

    public synchronized void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        if (listeners.contains(listener)) throw new IllegalArgumentException("Added the same listener twice to a GeoQuery!");
        listeners.add(listener);
        if (listeners.size() == 1) {
            // This listens to the whole GeoFire node and rescans every child on each change, where
            // GeoFire itself queries only the geohash ranges that cover the circle.
            geoFire.getFirebase().addValueEventListener(watcher);
        } else if (ready) {
            final Map<String, GeoLocation> now = new LinkedHashMap<>(inside);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!listeners.contains(listener)) return;
                for (Map.Entry<String, GeoLocation> e : now.entrySet()) listener.onKeyEntered(e.getKey(), e.getValue());
                listener.onGeoQueryReady();
            });
        }
    }

    /** Removes every listener and stops watching; a listener added later starts afresh. */
    public synchronized void removeAllListeners() {
        listeners.clear();
        geoFire.getFirebase().removeEventListener(watcher);
        inside.clear();
        ready = false;
    }

    private synchronized void update(DataSnapshot snapshot) {
        Map<String, GeoLocation> found = new HashMap<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            GeoLocation loc = location(child);
            if (loc != null && distanceKm(loc, center) <= radius) found.put(child.getKey(), loc);
        }
        List<GeoQueryEventListener> ls = new ArrayList<>(listeners);
        for (String key : new ArrayList<>(inside.keySet())) {
            if (!found.containsKey(key)) {
                inside.remove(key);
                for (GeoQueryEventListener l : ls) l.onKeyExited(key);
            }
        }
        for (Map.Entry<String, GeoLocation> e : found.entrySet()) {
            GeoLocation old = inside.put(e.getKey(), e.getValue());
            if (old == null) for (GeoQueryEventListener l : ls) l.onKeyEntered(e.getKey(), e.getValue());
            else if (!old.equals(e.getValue())) for (GeoQueryEventListener l : ls) l.onKeyMoved(e.getKey(), e.getValue());
        }
        if (!ready) {
            ready = true;
            for (GeoQueryEventListener l : ls) l.onGeoQueryReady();
        }
    }

    private static GeoLocation location(DataSnapshot entry) {
        Object l = entry.child("l").getValue();
        if (!(l instanceof List) || ((List<?>) l).size() != 2) return null;
        Object lat = ((List<?>) l).get(0), lng = ((List<?>) l).get(1);
        if (!(lat instanceof Number) || !(lng instanceof Number)) return null;
        double la = ((Number) lat).doubleValue(), lo = ((Number) lng).doubleValue();
        return GeoLocation.coordinatesValid(la, lo) ? new GeoLocation(la, lo) : null;
    }

    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
