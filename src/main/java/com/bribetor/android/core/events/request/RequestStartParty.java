/*
 * Asks to start a party, carrying the server's StartPartyResponse together with the name, GeoFire
 * location, type string and location-tracking flag chosen for it. All five values are set once and
 * only read afterwards.
 */
package com.bribetor.android.core.events.request;

import com.firebase.geofire.GeoLocation;
import com.bribetor.android.core.models.response.StartPartyResponse;

public class RequestStartParty {

    private StartPartyResponse startPartyResponse;
    private String partyName;
    private GeoLocation location;
    private String type;
    private boolean trackLocation;

    public RequestStartParty(StartPartyResponse startPartyResponse, String partyName, GeoLocation location, String type, boolean trackLocation) {
        this.startPartyResponse = startPartyResponse;
        this.partyName = partyName;
        this.location = location;
        this.type = type;
        this.trackLocation = trackLocation;
    }

    public StartPartyResponse getStartPartyResponse() {
        return startPartyResponse;
    }


    public String getPartyName() {
        return partyName;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    /**
     * Named without a get prefix; returns whether location tracking was requested for this party.
     */
    public boolean trackLocation() {
        return trackLocation;
    }
}
