/*
 * Lists venue search results, one TextPair per row, with the text shown in a single text view that
 * is inflated once and then reused. The constructor replaces the empty default list with the
 * caller's list, which may be null, and getCount then reports 0.
 */
package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.selretra.app.R;
import it.selretra.app.bean.TextPair;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;

public final class VenueSearchAdapter extends BaseAdapter {
    private Activity activity;
    public ArrayList<TextPair> venues = new ArrayList<TextPair>();

    public VenueSearchAdapter(Activity activity, ArrayList<TextPair> venues) {
        super();
        this.activity = activity;
        this.venues = venues;
    }

    public final int getCount() {
        return venues != null ? venues.size() : 0;
    }

    public final Object getItem(int position) {
        return getVenue(position);
    }

    public final TextPair getVenue(int position) {
        // Returns null only when the list itself is null, or when the entry at that position is
        // null. An index outside the list still throws from get.
        TextPair venue = venues != null ? venues.get(position) : null;
        return venue;
    }

    public final long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public final View getView(int position, View cvv, ViewGroup parent) {
        View rowView = cvv;
        if (cvv == null) {
            LayoutInflater mInflater = LayoutInflater.from(activity);
            // Inflated without a parent. The layout's root must be a SelretraTextView for the cast
            // below.
            rowView = mInflater.inflate(R.layout.item_venue_search_result, null);
        }
        TextPair venue = venues != null ? venues.get(position) : null;
        if (venue != null) {
            ((SelretraTextView) rowView).setText(venue.text);
        }
        return rowView;
    }
}
