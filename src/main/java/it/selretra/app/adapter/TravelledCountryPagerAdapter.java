/*
 * Feeds a ViewPager with one round cover per travelled-country tag, using cover notes the caller
 * has already chosen, keyed by tag id. onItemSelected reports a page's term and cover path to the
 * listener. Each page has connector views on both sides, hidden at the ends of the strip. Tapping
 * any page logs an analytics event and opens PhotolyticsSearchResultActivity for that tag.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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
 * 配合Travelled Countries往期出封面
 * 
 */
public final class TravelledCountryPagerAdapter extends PhotolyticsPagerAdapter
{
    private List<Tag> tags = null;
    /**
     * The constructor replaces this with the caller's map, which must be non-null because lookups
     * do not check it.
     */
    private Map<Long, Note> notes = new HashMap<Long, Note>();

    /**
     * 用于查询特殊国家封面笔记
     * 
     * @param context 上下文环境
     * @param tags Travelled Countries的描述
     * @param notes Travelled Countries对应的封面笔记
     */
    public TravelledCountryPagerAdapter(Context context,
            List<Tag> tags,
            Map<Long, Note> notes)
    {
        super(context);
        this.tags = tags;
        this.notes = notes;
    }

    @Override
    public int getCount()
    {
        return null == tags
                ? 0
                : tags.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public void onItemSelected(int position)
    {
        // A missing note gives an empty cover path rather than null. The count passed is always 0,
        // and the last argument is 1.
        if (null != tags && tags.size() > 0 && position < tags.size())
        {
            Tag tag = tags.get(position);
            Note note = notes.get(tag.id);
            if (null != listener)
            {
                listener.onItemChanged(tag.term,
                        null == note
                                ? ""
                                : note.imagePath,
                        0, 1);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View layout = inflater
                .inflate(R.layout.item_viewpager_travelled_country_style,
                        container, false);
        
        CircularImageView icon = (CircularImageView) layout.findViewById(R.id.civ_country);
        View leftView = layout.findViewById(R.id.view_line_left);
        View rightView = layout.findViewById(R.id.view_line_right);
        // The connector lines are hidden at the two ends: the first page loses its left line and
        // the last its right, so a single page loses both.
        if (position == 0)
        {
            leftView.setVisibility(View.GONE);
        }
        
        if (position == getCount() - 1)
        {
            rightView.setVisibility(View.GONE);
        }
        final Tag tag = tags.get(position);
        Note note = notes.get(tag.id);
        // Without a cover note, nothing is loaded into the icon, so it keeps whatever the layout
        // sets.
        if (null != note)
        {
            String loadUri = ImageDownloader.Scheme.FILE.wrap(note.imagePath);
            ImageLoader.getInstance().displayImage(
                    loadUri, icon, 
                    displayOptions);
        }

        // The click listener is attached whether or not a cover exists. The tag's term is logged
        // under the holiday key.
        icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("holiday", tag.term);
				AnalyticsTracker.logEvent(context, "Click_PhotoLytics_Holiday", map);
                List<Tag> tmps = new ArrayList<Tag>();
                tmps.add(tag);
                Intent intent = 
                        new Intent(context, PhotolyticsSearchResultActivity.class);
                // Sends the tag in a one-element list with a header value of 2.
                intent.putExtra("tags", (Serializable)tmps);
                intent.putExtra("header", 2);
                context.startActivity(intent);
            }
        });

        container.addView(layout);
        return layout;
    }

}
