// Stand-in for Play services' ConnectionResult (play-services-base): only the SUCCESS code is used.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
