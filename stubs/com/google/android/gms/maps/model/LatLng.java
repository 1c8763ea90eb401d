/*
 * Stand-in for Google Play services (absent here: it talks to the Google Play services app and
 * Google's servers). Only the members the app calls, under the names it calls them by (some are
 * the obfuscated names of the build the app was made against; the comment says which real member
 * each one is). Places answers from the small place list in KnownPlaces.
 */
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
