/*
 * Shows tags in a three-column grid of square cover images, each with its occurrence count and
 * term beneath. The constructor fixes the cell sizes from the screen width. getView reuses or
 * inflates a cell, looks up its children through a cache held in the cell's tag, and starts an
 * asynchronous file load of the tag's cover with Universal Image Loader.
 */
package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.bean.Tag;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.List;

public final class TagGridAdapter extends BaseAdapter {
    public List<Tag> tags = new ArrayList();
    private ContentResolver resolver;
    private Activity activity;
    /**
     * Static, so the newest adapter's width replaces any earlier one.
     */
    private static int columnWidth;
    private RelativeLayout.LayoutParams itemParams;
    private AbsListView.LayoutParams gridParams;

    public TagGridAdapter(Activity activity, List<Tag> tagList) {
        super();
        this.activity = activity;
        // A null list keeps the empty default, so the grid simply shows no cells.
        if (tagList != null) {
            this.tags = tagList;
        }
        // Calculating grid column width
        columnWidth = (ScreenUtils.getScreenWidth(activity) - (activity.getResources().getDimensionPixelSize(R.dimen.gallery_view_item_spacing) * 4)) / 3;
        gridParams = new AbsListView.LayoutParams(columnWidth, (columnWidth + ScreenUtils.dpToPx(this.activity, 24.0F)));
        itemParams = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
        resolver = activity.getContentResolver();
    }

    @Override
    public int getCount() {
        return tags == null ? 0 : tags.size();
    }

    @Override
    public Object getItem(int position) {
        final Tag tag;
        if (tags == null) {
            tag = null;
        } else {
            tag = tags.get(position);
        }
        return tag;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final View view;
        if (v == null) {
            // Inflated with no parent, so the grid params are applied by hand.
            view = LayoutInflater.from(activity).inflate(R.layout.item_tag_layout, null);
            view.setLayoutParams(gridParams);
        } else {
            view = v;
        }
        // Logs every bind; tag must be non-null or toString throws.
        Tag tag = tags.get(position);
        Logger.logDebug("GridTagAdapter", ">>> tag : " + tag.toString());
        String path = tag.coverPath;

        ImageView imageView = findChildView(view, R.id.iv_picture);
        SelretraTextView tagCount = findChildView(view, R.id.tv_tag_card_count);
        SelretraTextView tagName = findChildView(view, R.id.tv_tag_name);

        imageView.setLayoutParams(itemParams);
        // UIL
        String uri = ImageDownloader.Scheme.FILE.wrap(path);
        // Options are rebuilt on every bind; resetViewBeforeLoading clears the previous tag's
        // image from a recycled cell while the new one loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).considerExifParams(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
        ImageLoader.getInstance().displayImage(uri, imageView, options);

        // Appending an empty string turns the count into text, so setText shows characters; an int
        // passed directly would be read as a string resource id.
        tagCount.setText(tag.occurrences + "");
        tagName.setText(tag.term);
        return view;
    }

    /**
     * Caches child lookups in a SparseArray held as the cell's tag, so each id is searched for
     * once per cell. The tag must hold nothing else, or the cast throws.
     */
    private static <T extends View> T findChildView(View root, int id) {
        @SuppressWarnings("unchecked")
        SparseArray<T> views = (SparseArray<T>) root.getTag();
        if (views == null) {
            views = new SparseArray<T>();
            root.setTag(views);
        }
        T view = views.get(id);
        if (view == null) {
            view = (T) root.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
