/*
 * Supplies a fixed two-page header for a calendar event's search results. The constructor formats
 * the event's date and time once into headerText. instantiateItem then shows the title and photo
 * count on page 0, and the stored time text with the event location on page 1. Both pages inflate
 * the same layout and hide the views the other page uses.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.selretra.app.R;
import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.widgets.SelretraTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 搜索出的photo的封面
 */
public final class PhotolyticsHeaderAdapter extends PagerAdapter
{
    private Context context = null;
    private LayoutInflater inflater = null;
    private int  photoCount = 0;
    private CalendarEvent calendar = null;
    private String headerText = null;
    
    /**
     * calendar must be non-null, because its start and end times are read at once.
     */
    public PhotolyticsHeaderAdapter(Context context, 
            int count, 
            CalendarEvent calendar)
    {
        this.context    = context;
        this.photoCount = count;
        this.calendar   = calendar;
        this.context    = context;
        inflater = LayoutInflater.from(this.context);
        long start = this.calendar.startTime;
        long end   = this.calendar.endTime;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // The date pattern is localised with a Locale built only from the default locale's
        // language, without its country.
        SimpleDateFormat date = new SimpleDateFormat(
                "EEEE, MMMM dd", 
                new Locale(language));
        String dateStr = date.format(start);
        String timeString = this.context
                .getResources()
                .getString(R.string.photolytics_calendar_time_hint);
        // For a timed event (allDay 0), the text is the date, a newline, then "start - end" in
        // 24-hour time, with an empty side for a zero timestamp. For example, a start of 09:00 and
        // an end of 0 give the date, then "09:00 - ". Otherwise the date is followed by the
        // photolytics_calendar_time_hint string.
        if (this.calendar.allDay == 0)
        {
            String startDate = null;
            String endDate = null;
            String dwellTime = null;
            // This pattern uses the default locale, and both formats use the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            if (start == 0)
            {
                startDate = "";
            }
            else
            {
                startDate = format.format(start);
            }
     
            if (end == 0)
            {
                endDate = "";
            }
            else
            {
                endDate = format.format(end);
            }
     
            dwellTime = dateStr + "\n" + startDate + " - " + endDate;
            timeString = dwellTime;
        }
        else
        {
            timeString = dateStr + "\n" + timeString;
        }
        
        this.headerText = timeString;
    }

    @Override
    public int getCount()
    {
        // Always two pages, whatever the event data.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Inflated without a parent and then added to the container. The returned view is also the
        // key matched in isViewFromObject and removed in destroyItem.
        View layout = inflater
                .inflate(R.layout.header_item_photolytics_calendar_search_result, null);
        SelretraTextView title = (SelretraTextView) layout.findViewById(R.id.vtv_title);
        SelretraTextView count = (SelretraTextView) layout.findViewById(R.id.vtv_counter); 
        SelretraTextView time  = (SelretraTextView) layout.findViewById(R.id.vtv_calendar_time);
        SelretraTextView address = (SelretraTextView) layout.findViewById(R.id.vtv_calendar_location);
        
        if (position == 0)
        {
            title.setVisibility(View.VISIBLE);
            count.setVisibility(View.VISIBLE);
            time.setVisibility(View.GONE);
            address.setVisibility(View.GONE);
            String titleStr = "";
            // The title falls back from the event title to its start date as "MMM dd, yyyy", and
            // to an empty string when neither is set.
            if (null != calendar && !TextUtils.isEmpty(calendar.title))
            {
                titleStr = calendar.title;
            }
            else if (null != calendar && calendar.startTime != 0)
            {
                long start = calendar.startTime;
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                titleStr = format.format(start);
            }
            title.setText(titleStr);
            String countStr = context
                    .getResources()
                    .getString(R.string.photolytics_season_photo);
            // The count text comes from a resource containing the placeholder NUMBER, and only
            // counts above one use the plural resource. For example, 3 gives the plural text with
            // "3" put in place of NUMBER.
            if (photoCount > 1)
            {
                countStr = context
                        .getResources()
                        .getString(R.string.photolytics_season_photos);
            }
            
            countStr = countStr.replace("NUMBER", String.valueOf(photoCount));
            count.setText(countStr);
        }
        
        if (position == 1)
        {
            title.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
            time.setVisibility(View.VISIBLE);
            address.setVisibility(View.VISIBLE);
            
            time.setText(headerText);
            // Page 1 reads calendar directly, with no null check like the one on page 0.
            address.setText(calendar.eventLocation);
        }
        
        container.addView(layout);
        return layout;
    }
}
