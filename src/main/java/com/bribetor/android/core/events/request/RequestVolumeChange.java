/*
 * Carries a requested volume as a double; no range is checked here, so receivers get the value as
 * given.
 */
package com.bribetor.android.core.events.request;

public class RequestVolumeChange {
    private double volume;

    public RequestVolumeChange(double volume) {
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }
}
