/*
 * Feeds a ViewPager with one round cover per season tag. The constructor pairs each tag, by index,
 * with a SeasonPhotoItem holding a random note's image, that note's mediaId and the tag's note
 * count. onItemSelected sends the listener a season hint chosen by page position. instantiateItem
 * shows either the cover or a default season image, and only pages with photos respond to taps,
 * opening PhotolyticsSearchResultActivity for that tag.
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
 * 四季的封面
 *
 */
public final class SeasonHintPagerAdapter extends PhotolyticsPagerAdapter
{
    private List<Tag> tags = null;
    private List<SeasonPhotoItem> items = new ArrayList<SeasonPhotoItem>(4);
    
    /**
     * <p>四季封面适配器</p>
     * <p>通过映射关联张数及封面砸季节</p>
     * 
     * @param context 上下文环境
     * @param tags 四季描述
     * @param map 四季于笔记关联
     */
    public SeasonHintPagerAdapter(Context context, 
            List<Tag> tags, 
            Map<Long, List<Note>> map)
    {
        super(context);
        this.tags  = tags;
        // Iterates the caller's list directly, so tags must be non-null. map is looked up by tag
        // id and must be non-null when any tag is.
        for (Tag tag : this.tags)
        {
            SeasonPhotoItem item = new SeasonPhotoItem();
            if (null != tag)
            {
                List<Note> notes = map.get(tag.id);
                // An item for a null tag, or for a tag without notes, keeps count 0 and a null
                // cover path, and instantiateItem treats that as a page with no photos.
                if (null != notes && notes.size() > 0)
                {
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
        if (null != listener && position < items.size())
        {
            SeasonPhotoItem item = items.get(position);
            // 按位置取四季的提示文本
            String title = "";
            // The hint text is picked by position alone, whatever tag sits there: 0 to 3 map to
            // the spring, summer, autumn and winter hints. Any position past 3 gets an empty
            // title.
            switch (position)
            {
                // 春季
                case 0:
                    title = context.getResources().getString(R.string.photolytics_spring_hint);
                    break;
                // 夏季
                case 1:
                    title = context.getResources().getString(R.string.photolytics_summer_hint);
                    break;
                // 秋季
                case 2:
                    title = context.getResources().getString(R.string.photolytics_autumn_hint);
                    break;
                // 冬季 
                case 3:
                    title = context.getResources().getString(R.string.photolytics_winter_hint);
                    break;
                    
                default:
            }
                
            // Passes 2 as the last argument, where the calendar adapter passes 4.
            listener.onItemChanged(title, item.coverPath, item.count, 2);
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
        final SeasonPhotoItem item = items.get(position);
        // Pages with no notes show the ic_season drawable and get no click listener, so tapping
        // them does nothing.
        if (item.count == 0)
        {
            def.setVisibility(View.VISIBLE);
            def.setImageDrawable(context
                    .getResources()
                    .getDrawable(R.drawable.ic_season));
            icon.setVisibility(View.GONE);
        }
        else
        {
            String loadUri = ImageDownloader.Scheme.FILE.wrap(item.coverPath);
            ImageLoader.getInstance().displayImage(
                    loadUri, icon, displayOptions);
            icon.setVisibility(View.VISIBLE);
            def.setVisibility(View.GONE);
            // The listener captures position and reads the tag again when tapped. The tag's term
            // is logged under the season key.
            icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Tag tag = tags.get(position);
                    if (null != tag)
                    {
                        List<Tag> tmps = new ArrayList<Tag>(1);
                        tmps.add(tag);
                        if (null != tag)
                        {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("season", tag.term);
                            AnalyticsTracker.logEvent(context, 
                                    "Click_PhotoLytics_Four_Season", 
                                    params);
                            // The search screen gets the tag in a one-element list and a header
                            // value of 4, with no calendar_title extra.
                            Intent intent = new Intent(context, PhotolyticsSearchResultActivity.class);
                            intent.putExtra("tags", (Serializable)tmps);
                            intent.putExtra("header", 4);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
        
        container.addView(layout);
        return layout;
    }
    
    final class SeasonPhotoItem
    {
        /**
         * Copied from the chosen note's mediaId, and stays 0 when there are no notes.
         */
        public long timestamp = 0;
        public String coverPath = null;
        public int count = 0;
    }
}
