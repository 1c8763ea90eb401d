/*
 * Stand-in for Google Play services (absent here: it talks to the Google Play services app and
 * Google's servers). Only the members the app calls, under the names it calls them by (some are
 * the obfuscated names of the build the app was made against; the comment says which real member
 * each one is). Places answers from the small place list in KnownPlaces.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

import java.util.Iterator;
import java.util.List;

/** The suggestions for one query. */
public final class AutocompletePredictionBuffer implements f, Iterable<AutocompletePrediction> {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions;
    }

    /** getStatus() */
    @Override
    public Status b() {
        return status;
    }

    /** getCount() */
    public int c() {
        return predictions.size();
    }

    /** release() */
    public void a() {
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }
}
