package com.bribetor.android.core.events.location;

import com.google.android.gms.common.api.Status;

/**
 * Wraps a Play Services Status so a receiver can resolve location settings.
 */
public class ResolveLocationSettings {
    private Status mStatus;

    public ResolveLocationSettings(Status mStatus) {
        this.mStatus = mStatus;
    }

    public Status getStatus() {
        return mStatus;
    }
}
