// Stand-in for Play services' analytics Tracker: only lets core/AnalyticsTracker compile, as
// nothing in the build creates a tracker.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}
