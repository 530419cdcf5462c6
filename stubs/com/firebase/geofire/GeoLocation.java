// Stand-in for GeoFire 1.x: locations kept in the Firebase stand-in, queried by great-circle distance.
package com.firebase.geofire;

/** A latitude/longitude pair in degrees. */
public final class GeoLocation {
    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        if (!coordinatesValid(latitude, longitude))
            throw new IllegalArgumentException("Not a valid geo location: " + latitude + ", " + longitude);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static boolean coordinatesValid(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    @Override public boolean equals(Object o) {
        return o instanceof GeoLocation && Double.compare(((GeoLocation) o).latitude, latitude) == 0
                && Double.compare(((GeoLocation) o).longitude, longitude) == 0;
    }

    @Override public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override public String toString() { return "GeoLocation(" + latitude + ", " + longitude + ")"; }
}
