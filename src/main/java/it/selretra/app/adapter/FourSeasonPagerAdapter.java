/*
 * Feeds a ViewPager with one round cover per calendar tag. The constructor builds a
 * FourSeasonPhotoItem for each tag in order, using a random note from that tag's list in the map
 * as the cover and recording how many notes the tag has, so items and tags share indexes.
 * onItemSelected reports a page's title, cover and count to the listener. Tapping a page's cover
 * logs an analytics event and opens PhotolyticsSearchResultActivity filtered to that tag.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 日历的封面
 *
 */
public final class FourSeasonPagerAdapter extends PhotolyticsPagerAdapter
{
    private List<Tag> tags = null;
    private List<String> titles = null;
    private List<FourSeasonPhotoItem> items = new ArrayList<FourSeasonPhotoItem>(4);
    
    /**
     * <p>日历封面适配器</p>
     * <p>通过映射关联张数及封面</p>
     * 
     * @param context 上下文环境
     * @param tags 日历描述
     * @param map 日历于笔记关联
     * @param titles 日历标题
     */
    public FourSeasonPagerAdapter(Context context, 
            List<Tag> tags, 
            Map<Long, List<Note>> map,
            List<String> titles)
    {
        super(context);
        this.tags  = tags;
        this.titles = titles;
        // tags must be non-null, and so must map whenever any tag is non-null. A null tag, or a
        // tag with no notes, still gets an empty item so the indexes stay aligned.
        for (Tag tag : this.tags)
        {
            FourSeasonPhotoItem item = new FourSeasonPhotoItem();
            if (null != tag)
            {
                List<Note> notes = map.get(tag.id);
                if (null != notes && notes.size() > 0)
                {
                    // The cover is picked anew each time the adapter is built, so the same tag can
                    // show a different photo after a rebuild.
                    Note note = notes.get(randomIndex(notes.size()));
                    item.coverPath = note.imagePath;
                    item.timestamp = note.mediaId;
                    item.count = notes.size();
                }
            }
            items.add(item);
        }
    }

    @Override
    public int getCount()
    {
        return null == tags 
                ? 0 
                : tags.size();
    }
    
    @Override
    public void onItemSelected(int position)
    {
        // titles is read at the same index and must be at least as long as items. The last
        // argument passed here is 4.
        if (null != listener && position < items.size())
        {
            FourSeasonPhotoItem item = items.get(position);
            String titleString = titles.get(position);
            listener.onItemChanged(titleString, item.coverPath, item.count, 4);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View layout = inflater
                .inflate(R.layout.item_viewpager_four_season_style, container, false);
        CircularImageView icon = 
                (CircularImageView)layout.findViewById(R.id.civ_icon);
        ImageView def = 
                (ImageView) layout.findViewById(R.id.iv_icon);
        FourSeasonPhotoItem item = items.get(position);
        // The circular icon is always shown and the default image hidden, even for an item with no
        // notes and therefore no cover path.
        String loadUri = ImageDownloader.Scheme.FILE.wrap(item.coverPath);
        ImageLoader.getInstance().displayImage(
                loadUri, icon, displayOptions);
        icon.setVisibility(View.VISIBLE);
        def.setVisibility(View.GONE);
        icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Tag tag = tags.get(position);
                if (null != tag)
                {
                    // The search screen gets this tag in a one-element list, the page's title as
                    // calendar_title and a header value of 6. The tag's term is logged under the
                    // calender key.
                    List<Tag> tmps = new ArrayList<Tag>(1);
                    tmps.add(tag);
                    if (null != tag)
                    {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("calender", tag.term);
                        AnalyticsTracker.logEvent(context, 
                                "Click_PhotoLytics_Calendar", 
                                params);
                        Intent intent = new Intent(context, PhotolyticsSearchResultActivity.class);
                        intent.putExtra("tags", (Serializable)tmps);
                        intent.putExtra("calendar_title", titles.get(position));
                        intent.putExtra("header", 6);
                        context.startActivity(intent);
                    }
                }
            }
        });
        
        container.addView(layout);
        return layout;
    }
    
    final class FourSeasonPhotoItem
    {
        /**
         * Set from the chosen note's mediaId, and 0 when the tag had no notes.
         */
        public long timestamp = 0;
        public String coverPath = null;
        public int count = 0;
    }
}
