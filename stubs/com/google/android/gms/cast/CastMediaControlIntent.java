// Stand-in for Play services' CastMediaControlIntent: the MediaRouter control category of Cast devices.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }
}
