// Stand-in for GeoFire 1.x: locations kept in the Firebase stand-in, queried by great-circle distance.
package com.firebase.geofire;

import com.firebase.client.Firebase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Stores locations as {g: geohash, l: [lat, lng]} (priority = geohash) under ref/key. */
public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final Firebase ref;

    public GeoFire(Firebase ref) {
        this.ref = ref;
    }

    public Firebase getFirebase() { return ref; }

    public void setLocation(String key, GeoLocation location) {
        if (key == null) throw new NullPointerException();
        String hash = geoHash(location, 10);
        Map<String, Object> value = new HashMap<>();
        value.put("g", hash);
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        ref.child(key).setValue(value, hash);
    }

    public void removeLocation(String key) {
        if (key == null) throw new NullPointerException();
        ref.child(key).removeValue();
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) {
        return new GeoQuery(this, center, radiusKm);
    }

    static String geoHash(GeoLocation loc, int precision) {
        double[] lat = {-90, 90}, lng = {-180, 180};
        StringBuilder sb = new StringBuilder();
        boolean even = true;
        int bits = 0, ch = 0;
        while (sb.length() < precision) {
            double[] range = even ? lng : lat;
            double v = even ? loc.longitude : loc.latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v > mid) { ch |= 1; range[0] = mid; } else { range[1] = mid; }
            even = !even;
            if (++bits == 5) { sb.append(BASE32.charAt(ch)); bits = 0; ch = 0; }
        }
        return sb.toString();
    }
}
