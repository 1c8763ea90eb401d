/*
 * Stand-in for Google Play services (absent here: it talks to the Google Play services app and
 * Google's servers). Only the members the app calls, under the names it calls them by (some are
 * the obfuscated names of the build the app was made against; the comment says which real member
 * each one is). Places answers from the small place list in KnownPlaces.
 */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** Place. */
public final class d {
    final String id;
    private final String name;
    private final String address;
    private final String phone;
    private final String website;
    private final LatLng latLng;
    private final List<Integer> types;

    d(String id, String name, String address, String phone, String website, double latitude, double longitude,
            List<Integer> types) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.website = website;
        this.latLng = new LatLng(latitude, longitude);
        this.types = types;
    }

    /** getPlaceTypes() */
    public List<Integer> c() {
        return types;
    }

    /** getLatLng() */
    public LatLng g() {
        return latLng;
    }

    /** getWebsiteUri(): null when the place has none. */
    public Uri j() {
        return website == null ? null : Uri.parse(website);
    }

    /** getPhoneNumber(): null when the place has none. */
    public CharSequence u() {
        return phone;
    }

    /** getName() */
    public CharSequence v() {
        return name;
    }

    /** getAddress(): null when the place has none. */
    public CharSequence w() {
        return address;
    }

    String description() {
        return address == null ? name : name + ", " + address;
    }

    @Override
    public String toString() {
        return "Place{" + id + ", " + name + "}";
    }
}
