/*
 * Shows a list of moments as rows that each hold a four-image collage, a title, a photo count, a
 * menu button and a save-to-deck button. The constructor works out the image widths from the
 * screen width once, and getView applies them each time a row is bound. Cover images are file
 * paths joined by "####" and loaded through the shared ImageLoader. removeMoment and
 * restorePendingMoment together give a one-step undo, because the removed item and its position
 * are kept in pendingMoment and pendingIndex. Binding a moment that has not been viewed yet marks
 * it viewed in the database and sends a broadcast.
 */
package it.selretra.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.bean.Moment;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.MomentManager;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class SuggestionAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The constructor replaces this with the caller's list, so removals, restores and edits made
     * here change that same list.
     */
    public List<Moment> moments = new ArrayList<Moment>();
    private DisplayImageOptions imageOptions;
    private int rightWidth;
    private int leftWidth;
    private View.OnClickListener clickListener;
    /**
     * pendingIndex and pendingMoment hold the moment most recently removed and the position it
     * came from. -1 and null mean nothing is pending. A second removal overwrites the first, so
     * only the latest one can be restored.
     */
    private int pendingIndex = -1;
    private Moment pendingMoment = null;
    private int bottomWidth = 0;

    public SuggestionAdapter(Activity activity, List<Moment> moments) {
        this.activity = activity;
        this.moments = moments;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Usable row width is the screen width minus the padding on both sides, minus one gap
        // between columns. For example, with a 1080 px screen, 16 px padding and an 8 px gap, this
        // gives 1080 - 32 - 8 = 1040.
        int minuteWidth = ScreenUtils.getScreenWidth(this.activity)
                - this.activity.getResources().getDimensionPixelOffset(R.dimen.explore_photos_padding) * 2
                - this.activity.getResources().getDimensionPixelOffset(R.dimen.explore_photos_bottom_padding);
        // The division happens before the multiplication, so any remainder is lost. 1040 gives
        // 208*3 = 624 and 208*2 = 416, but 1041 gives the same values and one pixel is dropped.
        leftWidth = minuteWidth / 5 * 3;
        rightWidth = minuteWidth / 5 * 2;
        // The two bottom slots share the right column's width less one gap. With the numbers
        // above, (416 - 8) / 2 = 204 each.
        bottomWidth = (rightWidth - this.activity.getResources().getDimensionPixelOffset(R.dimen.explore_photos_bottom_padding)) / 2;

    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Puts the moment back at the index it was removed from, then clears the pending state so a
     * second call does nothing.
     */
    public void restorePendingMoment() {
        if (moments == null || pendingMoment == null || pendingIndex < 0) {
            return;
        }
        moments.add(pendingIndex, pendingMoment);
        pendingIndex = -1;
        pendingMoment = null;
        notifyDataSetChanged();
    }

    /**
     * Searches linearly for the first moment with this id and records it with its index before
     * taking it out of the list. The view is redrawn only when pendingMoment is set.
     */
    public void removeMoment(long momentId){
        if (moments.size() <= 0) {
            return;
        }
        for(int i = 0; i < moments.size(); i++) {
            Moment m = moments.get(i);
            if (m.id == momentId) {
                pendingMoment = m;
                pendingIndex = i;
                break;
            }
        }
        if (pendingMoment != null) {
            moments.remove(pendingMoment);
            notifyDataSetChanged();
        }
    }

    /**
     * Only the first moment with a matching id is changed. An unknown id changes nothing and
     * causes no redraw.
     */
    public void updateMoment(long id, String title, int hideStatus) {
        if (moments.size() <= 0) {
            return;
        }
        boolean isFound=false;
        for (Moment m : moments) {
            if (m.id == id) {
                isFound=true;
                m.title = title;
                m.hideStatus = hideStatus;
                break;
            }
        }
        if(isFound){
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return moments == null ? 0 : moments.size();
    }

    public Object getItem(int position) {
        return moments == null ? null : moments.get(position);
    }

    /**
     * The id is the position, not the moment id, so an item's id shifts when earlier items are
     * removed or restored.
     */
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are. Inflating with a null parent drops the root's
        // layout attributes, which is why the lint warning is suppressed.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_suggestion_fragment, null);
            Logger.logDebug(getClass().getSimpleName(), "convertView is null at position===>" + position);
        }
        ImageView iv_left = findCachedView(convertView, R.id.iv_left);
        ImageView iv_right_top = findCachedView(convertView, R.id.iv_right_top);
        ImageView iv_bottom_left = findCachedView(convertView, R.id.iv_bottom_left);
        ImageView iv_bottom_right = findCachedView(convertView, R.id.iv_bottom_right);

        // Widths are reapplied on every bind. The cast requires each image view to sit inside a
        // RelativeLayout.
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) iv_left.getLayoutParams();
        params.width = leftWidth;
        iv_left.setLayoutParams(params);

        android.widget.RelativeLayout.LayoutParams params_right_top = (android.widget.RelativeLayout.LayoutParams) iv_right_top.getLayoutParams();
        params_right_top.width = rightWidth;
        iv_right_top.setLayoutParams(params_right_top);

        android.widget.RelativeLayout.LayoutParams params_bottom_left = (android.widget.RelativeLayout.LayoutParams) iv_bottom_left.getLayoutParams();
        params_bottom_left.width = bottomWidth;
        iv_bottom_left.setLayoutParams(params_bottom_left);

        android.widget.RelativeLayout.LayoutParams params_bottom_right = (android.widget.RelativeLayout.LayoutParams) iv_bottom_right.getLayoutParams();
        params_bottom_right.width = bottomWidth;
        iv_bottom_right.setLayoutParams(params_bottom_right);

        ImageView iv_menu = findCachedView(convertView, R.id.iv_explore_suggestion_menu);
        TextView tv_title = findCachedView(convertView, R.id.vtv_title);
        TextView tv_counter = findCachedView(convertView, R.id.vtv_counter);
        TextView tv_save_to_deck = findCachedView(convertView, R.id.vtv_save_to_deck);

        Moment moment = moments.get(position);

        // All rows share one listener. The moment's id is stored as the tag on both controls so
        // the listener can tell which moment was tapped.
        if (clickListener != null) {
            iv_menu.setOnClickListener(clickListener);
            tv_save_to_deck.setOnClickListener(clickListener);
            iv_menu.setTag(moment.id);
            tv_save_to_deck.setTag(moment.id);
        }

        // coverPath may hold several file paths joined by "####". It stays null when coverPath is
        // empty.
        String[] paths = null;
        if (!TextUtils.isEmpty(moment.coverPath)) {
            Logger.logDebug("SuggestionAdapter", "moment.coverPath >>> " + moment.coverPath);
            paths = moment.coverPath.split("####");
        }
        // four image slots, cycling through the available cover paths
        if (paths != null && paths.length > 0) {
            // The modulo repeats the available paths. With two paths the slots get indexes 0, 1,
            // 0, 1. With one path all four slots show the same image.
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(paths[0 % paths.length]), iv_left, imageOptions);
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(paths[1 % paths.length]), iv_right_top, imageOptions);
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(paths[2 % paths.length]), iv_bottom_left, imageOptions);
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(paths[3 % paths.length]), iv_bottom_right, imageOptions);
        } else {
            // Any pending loads are cancelled first, so a recycled row cannot receive an image
            // from the moment it showed before. Then the slots are cleared.
            ImageLoader.getInstance().cancelDisplayTask(iv_left);
            ImageLoader.getInstance().cancelDisplayTask(iv_right_top);
            ImageLoader.getInstance().cancelDisplayTask(iv_bottom_left);
            ImageLoader.getInstance().cancelDisplayTask(iv_bottom_right);
            iv_left.setImageDrawable(null);
            iv_right_top.setImageDrawable(null);
            iv_bottom_left.setImageDrawable(null);
            iv_bottom_right.setImageDrawable(null);
        }

        // A hideStatus of 1 hides the save-to-deck action. Any other value shows it.
        if (moment.hideStatus == 1) {
            tv_save_to_deck.setVisibility(View.GONE);
        } else {
            tv_save_to_deck.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(moment.title)) {
            tv_title.setText(moment.title);
        } else {
            tv_title.setText("");
        }

        // Shows the count, a space, then the localized photos string.
        tv_counter.setText(moment.photoCount + " " + activity.getResources().getString(R.string.photos));

        // A viewStatus of 0 means the moment has not been viewed. It is written to the database on
        // the UI thread while the row is bound. It is also set in memory, so later rebinds skip
        // the write and the broadcast. The broadcast uses the action "photo_taken_indicator".
        if (moment.viewStatus == 0) {
            Logger.logDebug("SuggestionAdapter", "moment.id >>> " + moment.id);
            MomentManager.markViewed(DatabaseHelper.getInstance(activity).getWritableDatabase(), moment.id);
            moment.viewStatus = 1;
            Intent intent = new Intent();
            intent.setAction("photo_taken_indicator");
            activity.sendBroadcast(intent);
        }

        return convertView;
    }

    // caches child views by id in a SparseArray stored as the parent's tag
    @SuppressWarnings("unchecked") private static <T extends View> T findCachedView(View parent, int id) {
        // The parent's tag must be either null or the SparseArray created here. Any other object
        // there would make this cast throw.
        SparseArray<View> holder = (SparseArray<View>) parent.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            parent.setTag(holder);
        }
        View childView = holder.get(id);
        if (childView == null) {
            // If the id is not found, null is stored, so the lookup is tried again on the next
            // call.
            childView = parent.findViewById(id);
            holder.put(id, childView);
        }
        return (T) childView;
    }
}
