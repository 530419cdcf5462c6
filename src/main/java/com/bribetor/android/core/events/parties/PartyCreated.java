/*
 * Bundles the result of creating a party: a success flag, whether location tracking is on, a
 * GeoFire location, a name and supported service names. All are set once in the constructor and
 * read through getters.
 */
package com.bribetor.android.core.events.parties;

import com.firebase.geofire.GeoLocation;

import java.util.ArrayList;
import java.util.List;

public class PartyCreated {
    private boolean successful;
    private boolean locationTrackingEnabled;
    private GeoLocation location;
    private String name;
    /**
     * The constructor always replaces this empty list, so a null argument leaves the field null.
     */
    private List<String> supportedServices = new ArrayList<>();

    public PartyCreated(boolean successful, boolean locationTrackingEnabled, GeoLocation location, String name, List<String> supportedServices) {
        this.successful = successful;
        this.locationTrackingEnabled = locationTrackingEnabled;
        this.location = location;
        this.name = name;
        this.supportedServices = supportedServices;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so a change made by one caller is seen by every other holder
     * of this event.
     */
    public List<String> getSupportedServices() {
        return supportedServices;
    }
}
