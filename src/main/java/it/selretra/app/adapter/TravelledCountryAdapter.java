/*
 * Shows one circular cover per travelled country in a pager and, on a tap, opens a search result
 * screen with that country's notes. The constructor copies the map's keys into countries, whose
 * order then fixes the page positions. instantiateItem, onItemSelected and the click handler look
 * countries up by that position, then look their notes up in countryNotes.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.activity.PhotolyticsTravelledSearchResultActivity;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.AddressInfo;
import it.selretra.app.bean.Note;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TravelledCountryAdapter extends PhotolyticsPagerAdapter {
    private Map<AddressInfo, List<Note>> countryNotes;
    /**
     * Built only when the map has entries. Its order is the map's key iteration order, so a
     * HashMap gives no fixed country order.
     */
    private ArrayList<AddressInfo> countries;

    public TravelledCountryAdapter(Context context, Map<AddressInfo, List<Note>> notes) {
        super(context);
        this.countryNotes = notes;

        if (countryNotes != null && countryNotes.size() > 0) {
            countries = new ArrayList<AddressInfo>();
            for (AddressInfo addressInfo : countryNotes.keySet()) {
                countries.add(addressInfo);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rootView = inflater.inflate(R.layout.item_viewpager_travelled_country_style, container, false);
        CircularImageView imageView = (CircularImageView) rootView.findViewById(R.id.civ_country);
        View leftItemLine = rootView.findViewById(R.id.view_line_left);
        View rightItemLine = rootView.findViewById(R.id.view_line_right);

        // Connector lines are hidden at the ends: the first page has no left line and the last no
        // right line, so with a single country both are hidden.
        if (position == 0) {
            leftItemLine.setVisibility(View.GONE);
        }
        if (position == this.getCount() - 1) {
            rightItemLine.setVisibility(View.GONE);
        }

        final AddressInfo country = countries.get(position);

        // The country's image path is a local file, so it is wrapped in the file scheme the image
        // loader expects.
        String newPath = ImageDownloader.Scheme.FILE.wrap(country.imagePath);

        Logger.logDebug("PhotolyticsCoverViewPagerTravelledCountryAdapter", "Media Id is " + (country == null ? " none" : "" + country.mediaId));

        ImageLoader.getInstance().displayImage(newPath, imageView, displayOptions);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("country", country.country);
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_TraveledCountry", parameters);

                // The cast requires the map's values to be ArrayLists. A country without notes
                // opens nothing, although the click is still logged.
                ArrayList<Note> notes = (ArrayList<Note>) countryNotes.get(country);
                if (notes != null && notes.size() > 0) {
                    Intent intent = new Intent(context, PhotolyticsTravelledSearchResultActivity.class);
                    intent.putExtra("country", country.country);
                    // Notes are passed as a parcelable list, so Note must implement Parcelable.
                    intent.putParcelableArrayListExtra("country_notes", notes);
                    context.startActivity(intent);
                }
            }
        });


        container.addView(rootView);
        return rootView;
    }

    @Override
    public int getCount() {
        // Counts the map, which has as many entries as countries has elements.
        return countryNotes == null ? 0 : countryNotes.size();
    }

    @Override
    public void onItemSelected(int position) {
        if (listener != null && position < countries.size()) {
            AddressInfo country = countries.get(position);
            // Countries pass 0 for both trailing values, where the four-season pager passes a note
            // count and 3.
            listener.onItemChanged(country.country, country.imagePath, 0, 0);
        }
    }

}
