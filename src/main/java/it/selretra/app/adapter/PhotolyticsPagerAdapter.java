/*
 * Holds what the photolytics pager adapters share: a layout inflater, one set of image display
 * options, a content resolver, and the ItemListener that subclasses report to from onItemSelected.
 * Subclasses add pages to the container, and destroyItem here removes them, each page view serving
 * as its own key.
 */
package it.selretra.app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import it.selretra.app.callback.ItemListener;

import java.util.Random;

public abstract class PhotolyticsPagerAdapter extends PagerAdapter
{
    protected DisplayImageOptions displayOptions = null;
    protected Context context;
    protected LayoutInflater inflater;
    protected ContentResolver contentResolver;
    protected ItemListener listener = null;
    
    /**
     * Package-private, so only adapters in this package extend it. RGB_565 bitmaps drop alpha and
     * use half the memory of ARGB_8888, and EXIF orientation is ignored.
     */
    PhotolyticsPagerAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        contentResolver = this.context.getContentResolver();
    }
    
    /**
     * bound must be positive, because Random.nextInt throws otherwise. The callers shown only pass
     * sizes of non-empty lists.
     */
    protected static int randomIndex(int bound)
    {
        return new Random().nextInt(bound);
    }

    @Override
    public int getCount()
    {
        // Subclasses override this; one that did not would show no pages.
        return 0;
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
    
    /**
     * <p>把指定位置的内容通知给监听器<p> 
     * 
     * @param position viewpager滑动的位置
     */
    public abstract void onItemSelected(int position);
    
    /**
     * <p>接收引导事件</p>
     * 
     * @param listener 消息接收器
     */
    public final void setListener(ItemListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE makes ViewPager destroy and recreate every page on
        // notifyDataSetChanged instead of keeping existing views.
        return POSITION_NONE;
    }
}
