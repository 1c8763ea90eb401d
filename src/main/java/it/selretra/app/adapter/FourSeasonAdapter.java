/*
 * Shows one circular cover per tag in a pager and opens a search result screen for the tapped tag.
 * The constructor precomputes a TagCoverInfo for each tag from tagNotesMap. instantiateItem,
 * onItemSelected and the click handler then look up tags, labels and tagInfos by the same page
 * position, so the three lists must stay index-aligned. inflater, context, displayOptions and
 * listener are inherited from PhotolyticsPagerAdapter.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.activity.PhotolyticsSearchResultActivity;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.widgets.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FourSeasonAdapter extends PhotolyticsPagerAdapter {
    private List<Tag> tags;
    private List<String> labels;
    /**
     * Holds one entry per tag, in tag order. Entries for null tags, or for tags without notes,
     * keep count 0 and a null path.
     */
    private List<TagCoverInfo> tagInfos = new ArrayList<>(12);

    public FourSeasonAdapter(Context context, List<Tag> tags, List<String> labels, Map<Long, List<Note>> tagNotesMap) {
        super(context);
        this.tags = tags;
        this.labels = labels;
        for (Tag tag : this.tags) {
            TagCoverInfo info = new TagCoverInfo();
            if (tag != null) {
                // The map is keyed by the boxed tag id, so a tag with id 7 is looked up under Long
                // 7.
                List<Note> notes = tagNotesMap.get(Long.valueOf(tag.id));
                if (notes != null && notes.size() > 0) {
                    // The cover is the note at the index randomIndex returns for the list size,
                    // and count records how many notes the tag has; with 4 notes, count is 4.
                    Note note = notes.get(randomIndex(notes.size()));
                    info.path = note.imagePath;
                    info.time = note.mediaId;
                    info.count = notes.size();
                }
            }
            tagInfos.add(info);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View rootView = inflater.inflate(R.layout.item_viewpager_four_season_style, container, false);
        CircularImageView imageView = (CircularImageView) rootView.findViewById(R.id.civ_icon);
        ImageView iconImageView = (ImageView) rootView.findViewById(R.id.iv_icon);

        final TagCoverInfo tagCoverInfo = tagInfos.get(position);
        // A count of 0 marks a tag with no notes: a fixed icon is shown instead of a photo, and no
        // click listener is set.
        if (tagCoverInfo.count == 0) {

            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_month));
            imageView.setVisibility(View.GONE);

        } else {
            // Note image paths are local files, so they are wrapped in the file scheme the image
            // loader expects.
            String newPath = ImageDownloader.Scheme.FILE.wrap(tagCoverInfo.path);
            ImageLoader.getInstance().displayImage(newPath, imageView, displayOptions);
            imageView.setVisibility(View.VISIBLE);
            iconImageView.setVisibility(View.GONE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is final, so the listener reads the tag for the page it was created
                    // for.
                    Tag tag = tags.get(position);
                    if (tag != null) {
                        List<Tag> tagList = new ArrayList<>(1);
                        tagList.add(tag);
                        if (tag != null) {
                            HashMap<String, String> parameters = new HashMap<String, String>();
                            parameters.put("month", tag.term);
                            AnalyticsTracker.logEvent(context, "Click_PhotoLytics_Month", parameters);
                            Intent intent = new Intent(context, PhotolyticsSearchResultActivity.class);
                            // The cast selects the Serializable putExtra overload; the activity
                            // receives a one-element tag list.
                            intent.putExtra("tags", (ArrayList<Tag>) tagList);
                            intent.putExtra("header", 5);
                            context.startActivity(intent);
                        }
                    }
                }
            });

        }

        container.addView(rootView);
        return rootView;
    }

    @Override
    public int getCount() {
        return tags == null ? 0 : tags.size();
    }

    @Override
    public void onItemSelected(int position) {
        // labels.get(position) requires labels to hold at least as many entries as tagInfos.
        if (listener != null && position < tagInfos.size()) {
            TagCoverInfo tagCoverInfo = tagInfos.get(position);
            listener.onItemChanged(labels.get(position), tagCoverInfo.path, tagCoverInfo.count, 3);
        }
    }

    final class TagCoverInfo {
        public String path;
        public long time;
        public int count;
    }

}
