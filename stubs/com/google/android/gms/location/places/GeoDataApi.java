/*
 * Stand-in for Google Play services (absent here: it talks to the Google Play services app and
 * Google's servers). Only the members the app calls, under the names it calls them by (some are
 * the obfuscated names of the build the app was made against; the comment says which real member
 * each one is). Places answers from the small place list in KnownPlaces.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Place search: suggestions for typed text within bounds, and a place's details by its id. */
public final class GeoDataApi {
    static final int NOT_FOUND = 9011;

    GeoDataApi() {
    }

    /** The known places whose name or address holds the text, inside the bounds; none for blank text. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
                String text = query.trim().toLowerCase(Locale.ROOT);
                if (!text.isEmpty()) {
                    for (d place : KnownPlaces.all()) {
                        boolean matches = place.v().toString().toLowerCase(Locale.ROOT).contains(text)
                                || (place.w() != null && place.w().toString().toLowerCase(Locale.ROOT).contains(text));
                        if (matches && (bounds == null || bounds.contains(place.g()))) {
                            predictions.add(new AutocompletePrediction(place.id, place.description()));
                        }
                    }
                }
                return new AutocompletePredictionBuffer(new Status(Status.SUCCESS), predictions);
            }
        });
    }

    /** getPlaceById(GoogleApiClient, String...): the known places with those ids. */
    public PendingResult<e> a(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<e>(new Callable<e>() {
            @Override
            public e call() {
                List<d> found = new ArrayList<d>();
                for (String id : placeIds) {
                    for (d place : KnownPlaces.all()) {
                        if (place.id.equals(id)) {
                            found.add(place);
                        }
                    }
                }
                return new e(new Status(found.isEmpty() ? NOT_FOUND : Status.SUCCESS), found);
            }
        });
    }
}
