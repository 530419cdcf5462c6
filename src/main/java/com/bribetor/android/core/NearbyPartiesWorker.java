/*
 * Finds parties near the device. requestNearbyParties builds and connects a Play services location
 * client and checks location settings. When the client connects, startLocationUpdates checks
 * permissions and takes the last known location or asks for one fresh fix. queryNearbyParties then
 * runs a GeoFire query around that point, reads each party found once from the "parties" node and
 * reports it through PartyDiscoveryCallbacks. The client, the GeoFire handle and the running query
 * live in fields that tearDown clears or stops.
 */
package com.bribetor.android.core;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.bribetor.android.core.listeners.GeoQueryEventAdapter;
import com.bribetor.android.core.listeners.ValueEventAdapter;
import com.bribetor.android.core.models.music.Party;

public class NearbyPartiesWorker {

    /**
     * Passed to ActivityCompat.requestPermissions, so the activity's permission-result callback
     * receives this code for the location prompt.
     */
    public static final int REQUEST_CODE = 254;
    private final Activity mActivity;
    private final PartyDiscoveryCallbacks mListener;
    private final SharedPreferences mPrefs;
    /**
     * The same request drives the single-fix location updates and the settings check, so both ask
     * for the same priority.
     */
    private final LocationRequest mInstantLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private GeoFire mGeoFire;
    private GeoQuery mGeoQuery;
    private LocationListener locationListener;

    public NearbyPartiesWorker(@NonNull Activity activity, @NonNull PartyDiscoveryCallbacks listener) {
        mActivity = activity;
        mListener = listener;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        // GeoFire is rooted at the "geofire" child of the Firebase URL stored in preferences under
        // the key named by R.string.firebase_url; the party records are read from the "parties"
        // child of that same URL.
        mGeoFire = new GeoFire(new Firebase(mPrefs.getString(mActivity.getString(R.string.firebase_url), null)).child("geofire"));
        mInstantLocationRequest = new LocationRequest();
        // An interval of 0 asks for fixes as fast as the provider can give them, and the listener
        // removes itself after the first one.
        mInstantLocationRequest.setInterval(0);
        mInstantLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Clearing mGeoFire makes a later queryNearbyParties call do nothing, and the listeners of a
     * query already started are removed. Any exception from disconnect is swallowed, so tearDown
     * also works before requestNearbyParties has built the client.
     */
    public void tearDown() {
        mGeoFire = null;
        if (mGeoQuery != null) {
            mGeoQuery.removeAllListeners();
        }
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception ignored) {
        }
    }

    public void requestNearbyParties() {
        // Each call builds a new client and replaces the field, so tearDown and the location
        // listener act on the most recent client.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // The location work waits for onConnected because getLastLocation and
                        // requestLocationUpdates need a connected client; a suspended connection
                        // is ignored.
                        startLocationUpdates();

                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        if (mListener != null) {
                            // A failed connection is reported as an unsuccessful search, and no
                            // location is read.
                            mListener.onNearbyPartiesFound(false);
                        }
                    }
                })
                .build();

        mGoogleApiClient.connect();

        // The settings check is started right after connect() is called and does not wait for
        // onConnected; its result comes back later through a callback.
        checkLocationSettings();
    }

    public void startLocationUpdates() {
        // Either permission is enough. Failure is reported and permissions are requested only when
        // both fine and coarse location are denied.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            mListener.onNearbyPartiesFound(false);
            mListener.onPermissionsNeeded();
        } else {
            // This returns null when no location is cached, and then one fresh fix is requested
            // instead.
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (currentLocation == null) {
                if (mListener != null) {
                    // Failure is reported at once, but the fresh fix below can still start a query
                    // that later reports success.
                    mListener.onNearbyPartiesFound(false);
                }

                // The listener is kept in a field so that it can pass itself to
                // removeLocationUpdates.
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Stopping the updates and disconnecting after the first fix means only
                        // one location is ever queried per request.
                        if (mGoogleApiClient.isConnected()) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
                            mGoogleApiClient.disconnect();
                        }
                        queryNearbyParties(location);
                    }
                };

                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mInstantLocationRequest, locationListener);
                }
            } else {
                queryNearbyParties(currentLocation);
            }
        }
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(mActivity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_CODE);
    }

    private void queryNearbyParties(Location currentLocation) {
        GeoLocation currentGeoLocation = new GeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
        // After tearDown has cleared mGeoFire, a late location does nothing.
        if (mGeoFire != null) {
            // The query is kept in mGeoQuery so that tearDown can remove its listeners. The 1.0
            // radius is in kilometres, as GeoFire measures radius.
            GeoQuery geoQuery = mGeoQuery = mGeoFire.queryAtLocation(currentGeoLocation, 1.0);
            final Firebase allPartiesRef = new Firebase(mPrefs.getString(mActivity.getString((R.string.firebase_url)), null)).child("parties");
            geoQuery.addGeoQueryEventListener(new GeoQueryEventAdapter() {
                @Override
                public void onKeyEntered(final String partyId, GeoLocation location) {
                    // GeoFire keys are party ids, and each party that enters the radius is read
                    // once from the "parties" node.
                    allPartiesRef.child(partyId).addListenerForSingleValueEvent(new ValueEventAdapter() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Ids with no record under "parties" are skipped without a callback.
                            if (dataSnapshot.exists()) {
                                Party newParty = dataSnapshot.getValue(Party.class);
                                // The GeoFire key becomes the party's Firebase id.
                                newParty.setFirebaseId(partyId);
                                if (mListener != null) {
                                    mListener.onNewPartyFound(newParty);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onGeoQueryReady() {
                    if (mListener != null) {
                        mListener.onNearbyPartiesFound(true);
                    }
                }
            });
        }
    }

    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mInstantLocationRequest);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // Only RESOLUTION_REQUIRED triggers a callback; SUCCESS and any other code
                    // leave the switch without action.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // no location settings to change here. no dialog, no pendingintent
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        if (mListener != null) {
                            // The Status carries the resolution, and the listener can show the
                            // settings dialog from it.
                            mListener.onResolveLocationSettings(status);
                        }
                        break;
                }
            }
        });
    }

    /**
     * onNearbyPartiesFound can be called with false and later with true for one request, when no
     * location was cached at first.
     */
    public interface PartyDiscoveryCallbacks {
        void onNearbyPartiesFound(boolean success);

        void onPermissionsNeeded();

        void onNewPartyFound(Party party);

        void onResolveLocationSettings(Status status);
    }
}
