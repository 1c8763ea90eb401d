/*
 * Holds the views of one explore card and turns a tap on the card into a search. onClick reads the
 * SearchCriteria at position from the list it shares with the adapter, then opens
 * SearchResultActivity with tag or coordinate extras plus the title.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.analytics.FlurryAnalytics;
import it.selretra.app.bean.SearchCriteria;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.List;

final class ExplorePhotosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ImageView thumbnail;
    SelretraTextView counterText;
    ImageView icon;
    SelretraTextView hintText;
    View maskView;
    /**
     * Index into items, written by ExplorePhotosAdapter in onBindViewHolder. It is 0 until the
     * first bind.
     */
    int position;

    private Context context;
    private List<SearchCriteria> items;

    public ExplorePhotosViewHolder(View itemView, Context context,
            List<SearchCriteria> photoExplores) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_around_me);
        counterText = (SelretraTextView) itemView.findViewById(R.id.vtv_photo_counter);
        icon = (ImageView) itemView.findViewById(R.id.iv_around_me_icon);
        hintText = (SelretraTextView) itemView.findViewById(R.id.vtv_around_me_hint);
        maskView = itemView.findViewById(R.id.view_mask);
        this.context = context;
        this.items = photoExplores;
        itemView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        // The event is logged before the empty-list check, so taps are counted even when no search
        // starts.
        FlurryAnalytics.logEvent(context, "CLick_ExploreScreen_BigPhotoGroup");
        if (items == null || items.size() <= 0)
            return;
        SearchCriteria item = items.get(position);
        Intent intent = new Intent(context, SearchResultActivity.class);
        // Tags take priority over coordinates. Coordinates are sent only when there are no tags
        // and at least one coordinate is nonzero, so an entry with neither opens the activity with
        // only a title.
        if (item.tags == null || item.tags.isEmpty()) {
            if (item.latitude != 0 || item.longitude != 0) {
                intent.putExtra("lat", item.latitude);
                intent.putExtra("lng", item.longitude);
            }
        } else {
            // The extra goes through the Serializable overload of putExtra, and the cast needs
            // tags to be an ArrayList at run time.
            intent.putExtra("tags", (ArrayList) item.tags);
            intent.putExtra("search_for_taoday_in_history", item.thisDayInHistory);
        }
        intent.putExtra("title", item.title);
        context.startActivity(intent);
    }
}
