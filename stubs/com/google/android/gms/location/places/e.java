/*
 * Stand-in for Google Play services (absent here: it talks to the Google Play services app and
 * Google's servers). Only the members the app calls, under the names it calls them by (some are
 * the obfuscated names of the build the app was made against; the comment says which real member
 * each one is). Places answers from the small place list in KnownPlaces.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

import java.util.List;

/** PlaceBuffer. */
public final class e implements f {
    private final Status status;
    private final List<d> places;

    e(Status status, List<d> places) {
        this.status = status;
        this.places = places;
    }

    /** getStatus() */
    @Override
    public Status b() {
        return status;
    }

    /** get(int) */
    public d b(int index) {
        return places.get(index);
    }

    /** getCount() */
    public int c() {
        return places.size();
    }

    /** release() */
    public void a() {
    }
}
