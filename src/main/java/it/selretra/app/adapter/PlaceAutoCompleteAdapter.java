/*
 * Turns typed text into place suggestions from the Google Places autocomplete API and pushes them
 * into a separate VenueSearchAdapter. This adapter reports no items of its own. Its Filter runs
 * queryPredictions off the UI thread, then publishResults stores the TextPair list in
 * suggestions.venues and notifies that adapter. setApiClient must supply an accepted client before
 * any query can return results; without one, each lookup made while the network is available
 * returns null and shows the timeout toast.
 */
package it.selretra.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import it.selretra.app.R;
import it.selretra.app.bean.TextPair;
import it.selretra.app.framework.util.NetworkUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.CustomToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class PlaceAutoCompleteAdapter extends ArrayAdapter implements Filterable {
    private ArrayList<TextPair> predictions;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    /**
     * The adapter that actually lists the results; the constructor dereferences it, so it must not
     * be null.
     */
    private VenueSearchAdapter suggestions;
    private GoogleApiClient apiClient;
    private Context context;

    public PlaceAutoCompleteAdapter(Context context, LatLngBounds bounds, VenueSearchAdapter suggestions) {
        super(context, R.layout.item_venue_search_result);
        this.context = context;
        this.bounds = bounds;
        this.filter = null;
        this.suggestions = suggestions;
        // Clears any results the shared adapter still holds.
        this.suggestions.venues = null;
    }

    public void setApiClient(GoogleApiClient apiClient) {
        // The client is kept only when it is non-null and its d() check passes; otherwise the
        // field is null and queryPredictions returns null.
        if (apiClient == null || !apiClient.d()) {
            this.apiClient = null;
        } else {
            this.apiClient = apiClient;
        }
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter, and every such Filter writes the same predictions field.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint (the text was cleared) returns empty results, which clear the
                // list in publishResults.
                if (constraint != null) {

                    Logger.logDebug("PlaceAutoCompleteAdapter", ">>> input : " + constraint.toString());

                    // Without a network nothing is queried, and the empty results clear the list.
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        predictions = queryPredictions(constraint);

                        if (predictions != null) {
                            results.values = predictions;
                            results.count = predictions.size();
                        } else {
                            // A null result means no API client is set or the status check failed.
                            // performFiltering runs on a worker thread, so the toast is posted to
                            // the UI thread, and the cast requires the adapter's context to be an
                            // Activity.
                            Logger.logDebug("PlaceAutoCompleteAdapter", ">>> show toast");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new CustomToast(context).showShort(R.string.places_api_request_timeout);
                                }
                            });
                        }
                    }

                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (suggestions != null) {
                    // The list's data changes on the UI thread, with its notification. Empty results
                    // (cleared text, no network, a failed request) clear it.
                    suggestions.venues = (ArrayList<TextPair>) results.values;
                    if (results != null && results.count > 0) {
                        suggestions.notifyDataSetChanged();
                    } else {
                        suggestions.notifyDataSetInvalidated();
                    }
                }
            }
        };
        return filter;
    }

    @Override
    public int getCount() {
        // Reporting no items leaves all display to the suggestions adapter.
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * Returns null when no API client is set or the request's status check fails. Otherwise it
     * returns one TextPair per prediction, in the order the buffer's iterator yields them.
     */
    private ArrayList queryPredictions(CharSequence constraint) {
        if (apiClient != null) {
            // bounds biases the predictions toward an area; filter is null from construction and
            // is never reassigned in this class.
            AutocompletePredictionBuffer buffer = (AutocompletePredictionBuffer) Places.GeoDataApi
                    .getAutocompletePredictions(apiClient, constraint.toString(), bounds, filter).a(TimeUnit.SECONDS);
            Status status = buffer.b();

            if (status.e()) {
                Iterator<AutocompletePrediction> iterator = buffer.iterator();
                ArrayList result = new ArrayList<TextPair>(buffer.c());
                while (iterator.hasNext()) {
                    AutocompletePrediction ps = iterator.next();
                    TextPair pair = new TextPair(ps.c(), ps.b());
                    result.add(pair);
                }
                // buffer.a() runs on both branches before returning, after the predictions have
                // been copied into TextPairs.
                buffer.a();
                Logger.logDebug("PlaceAutoCompleteAdapter", "<<< result size : " + result.size() + "#############");
                return result;
            } else {
                Logger.logError("PlaceAutoCompleteAdapter", "Error getting autocomplete prediction API call: " + status.toString());
                buffer.a();
                return null;
            }
        }
        return null;
    }
}
