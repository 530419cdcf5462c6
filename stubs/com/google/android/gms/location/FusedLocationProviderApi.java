// Stand-in for Play services' FusedLocationProviderApi: hands on to Android's LocationManager (last known fixes of the enabled providers; updates on the main looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, Relay> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return newest;
    }

    /** Listens on every provider but the passive one, so a fix from any of them is delivered. */
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                                                                     LocationRequest request,
                                                                     LocationListener listener) {
        // No check that the client is connected here, unlike Play services, whose
        // requestLocationUpdates throws IllegalStateException for a GoogleApiClient that is not
        // yet connected.
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        Relay relay = new Relay(client, listener);
        relays.put(listener, relay);
        try {
            for (String provider : manager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // The request's priority is never read, unlike Play services, which uses it to
                    // choose its location sources. Only the interval reaches each LocationManager
                    // provider, with no minimum distance.
                    manager.requestLocationUpdates(provider, request.interval, 0f, relay, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            relays.remove(listener);
            manager.removeUpdates(relay);
            return new PendingResult<>(new Status(CommonStatusCodes.ERROR, e.getMessage(), null));
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null, null));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                                                                    LocationListener listener) {
        Relay relay = relays.remove(listener);
        if (relay != null) {
            locationManager(client).removeUpdates(relay);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null, null));
    }

    /** Passes fixes on while its client is connected (or not yet connected); drops itself once that client disconnects. */
    private final class Relay implements android.location.LocationListener {
        private final GoogleApiClient client;
        private final LocationListener listener;
        private boolean sawConnected;

        Relay(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
            this.sawConnected = client.isConnected();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (client.isConnected()) {
                sawConnected = true;
            } else if (sawConnected) {
                synchronized (FusedLocationProviderApi.this) {
                    if (relays.get(listener) == this) {
                        relays.remove(listener);
                    }
                }
                locationManager(client).removeUpdates(this);
                return;
            }
            listener.onLocationChanged(location);
        }
    }
}
