/*
 * Reports whether a location lookup succeeded; the location is attached afterwards, so getLocation
 * returns null unless setLocation was called.
 */
package com.bribetor.android.core.events.parties;

import android.location.Location;

public class LocationFoundEvent {
    private Location location;
    private boolean success;

    public LocationFoundEvent(boolean successful) {
        success = successful;
    }

    public boolean isSuccess() {
        return success;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Returns this, so creation and attachment chain, e.g. new
     * LocationFoundEvent(true).setLocation(l).
     */
    public LocationFoundEvent setLocation(Location l) {
        location = l;
        return this;
    }
}
