/*
 * Fills a two-column grid of tag groups, each cell showing a cover photo sized to its aspect
 * ratio, the group name, a moment count and a date range. getView sizes the cover from the file's
 * bounds, then hands the load to Universal Image Loader. A post-processor samples the loaded
 * bitmap with Palette and stores a vibrant background color and a body-text color per position in
 * two shared maps. The loading listener then applies those colors to the text strip. Clicking a
 * cell that has tags logs an analytics event and starts the configured activity with the tags, the
 * name and, after setHeaderStyle, a header value. setHeaderStyle and setCountryFilter only change
 * what later clicks send, so they take effect without a rebind.
 */
package it.selretra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import it.selretra.app.R;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.TagGroup;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.SelretraTextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExplorePhotosAdapter2 extends BaseAdapter {
    /** Map to store and accessed stored color values <Index position of the view, color value for the index>  */
    private Map<Integer, Integer> backgroundColors;
    /** Map to store and accessed stored color values <Index position of the view, color value for the index>  */
    private Map<Integer, Integer> textColors;
    /** Palette to hold sampled color information from the cover image */
    private Palette palette = null;
    /** List of Tag group to display in grid */
    private List<TagGroup> groups;
    /** Parent context */
    private Context context;
    /** Header style passed to the launched activity, -1 for none */
    private int headerRes = -1;
    /** Width of image and layout */
    private int imageWidth;
    /** Class name to be launched */
    private Class<?> activityClass;
    /** Layout params for cover image */
    private LinearLayout.LayoutParams coverLayoutParams;
    /** Country filter header name */
    private String countryFilter;

    /**
     * Keeps the list by reference, so later changes to it show after notifyDataSetChanged.
     * imageWidth splits the screen into two columns with three gaps, at both edges and in the
     * middle: on a 1080 px screen with a 12 px span it is (1080 - 36) / 2 = 522. The color maps
     * are concurrent because the post-processor fills them on the loader's worker thread while the
     * listener reads them on the main thread.
     */
    public ExplorePhotosAdapter2(Context context, List<TagGroup> tagGroups, Class<?> activityClass) {
        this.context = context;
        groups = tagGroups;
        this.imageWidth = (ScreenUtils.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.explore_photos_item_span) * 3) / 2;
        backgroundColors = new ConcurrentHashMap<Integer, Integer>();
        textColors = new ConcurrentHashMap<Integer, Integer>();
        this.activityClass = activityClass;
    }

    /**
     * Sets the header value to 3. No method here sets it back to -1, so after this call every
     * launched activity gets the header extra.
     */
    public void setHeaderStyle() {
        headerRes = 3;
    }

    /**
     * A non-empty country switches the click event name to the traveled-country one; null or empty
     * keeps the explore-screen name.
     */
    public void setCountryFilter(String country) {
        countryFilter = country;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid asks for no cells.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns null for a null or empty list; for a non-empty list an out-of-range position
        // still throws from List.get.
        final TagGroup g;
        if (groups != null && !groups.isEmpty()) {
            g = groups.get(pos);
        } else {
            g = null;
        }
        return g;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent) {

        final View view;
        // Inflating against parent with attachToRoot false gives the cell the grid's layout params
        // without adding it to the grid.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_explore_photos, parent, false);
        } else {
            view = v;
        }
        final ImageView image = findChildView(view, R.id.image);
        final View textLayout = findChildView(view, R.id.text);
        final SelretraTextView titleText = findChildView(view, R.id.vtv_title);
        final SelretraTextView countText = findChildView(view, R.id.vtv_moments);
        final SelretraTextView dateText = findChildView(view, R.id.vtv_date);

        if (groups != null && groups.size() != 0) {
            final TagGroup group = groups.get(pos);
            if (group != null) {

                // Options are built on each call because the post-processor must capture this
                // row's position. Colors are computed only for positions absent from
                // backgroundColors, so each position is sampled once for the adapter's lifetime,
                // even as cells are recycled.
                palette = null;
                DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).postProcessor(new BitmapProcessor() {

                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        if (!backgroundColors.containsKey(pos)) {
                            // Palette works on a mutable RGB_565 copy, while the original bitmap
                            // is returned unchanged for display.
                            final Bitmap image = bitmap.copy(Bitmap.Config.RGB_565, true);
                            //Steps for analyzing the current bitmap using palette library and calculating color and text color values
                            palette = Palette.from(image).generate();
                            if (palette != null) {
                                Palette.Swatch swatch = palette.getVibrantSwatch();
                                // Without a vibrant swatch neither map gets an entry, so the
                                // listener leaves this cell's colors as they were.
                                if (swatch != null) {
                                    //backGroundColor value of swatch is color source image. This is hex color which will be applied when image is rendered on screen
                                    if (!backgroundColors.containsKey(pos)) {
                                        backgroundColors.put(pos, swatch.getRgb());
                                    }
                                    //textColor value of swatch is color which will be applied to all text color in view
                                    if (!textColors.containsKey(pos)) {
                                        textColors.put(pos, swatch.getBodyTextColor());
                                    }
                                    if (image != null && !image.isRecycled()) {
                                        image.recycle();
                                    }
                                }
                            }
                        }
                        return bitmap;
                    }
                }).build();
                // The same coverPath serves both the bounds read below and, wrapped as a file URI,
                // the loader.
                String uri = ImageDownloader.Scheme.FILE.wrap(group.coverPath);
                InputStream is = null;
                try {
                    is = new FileInputStream(group.coverPath);
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    //Only the image bounds are decoded, so decodeStream returns null here
                    options2.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options2);
                    int imgWidth = options2.outWidth;
                    int imgHeight = options2.outHeight;
                    int deviceWidth = (ScreenUtils.getScreenWidth(context) - context.getResources().getDimensionPixelOffset(R.dimen.explore_photos_item_span) * 3) / 2;
                    int image_height = deviceWidth;

                    // A cover whose pixel height is at least imageWidth gets a height of
                    // imageWidth times its height/width ratio, capped at 3. With imageWidth 522, a
                    // 1000 x 2000 image gets ratio 2 and height 1044, and a 4000 x 3000 one gets
                    // 0.75 and 391. If the bounds can't be read, BitmapFactory sets outWidth and
                    // outHeight to -1, both tests fail and the height stays deviceWidth.
                    if (!(imgHeight < imageWidth)) {
                        float ratio = (imgHeight * 1.0f) / imgWidth;
                        if (ratio > 3) {
                            ratio = 3;
                        }
                        image_height = (int) (ratio * imageWidth);
                    } else if (imgHeight >= deviceWidth) {
                        image_height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }

                    // A new params object is made for each cell because heights differ from row to
                    // row; the field holds only the last one made.
                    coverLayoutParams = new LinearLayout.LayoutParams(imageWidth, image_height);
                    image.setLayoutParams(coverLayoutParams);

                } catch (FileNotFoundException e) {
                    // If the file is missing, the cover falls back to the default square size.
                    e.printStackTrace();
                    coverLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                    image.setLayoutParams(coverLayoutParams);
                } finally {
                    // Closes the stream opened for the bounds read, whether or not that read
                    // succeeded.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                titleText.setText(group.name);
                // A listener is set on every bind and replaces the one from the cell's earlier
                // row, so a click always acts on the group now shown. Groups with no tags ignore
                // the click.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (group.tags != null && group.tags.size() > 0) {
                            Logger.logDebug("ExplorePhotoStaggeredStyleAdapter", "tag[0] : " + group.tags.get(0).id + ", " + group.tags.get(0).toString());
                            String flurryEventName = "CLick_ExploreScreen_PhotoGroup";
                            if (!TextUtils.isEmpty(countryFilter)) {
                                flurryEventName = "CLick_PhotoLytics_TraveledCountryPhotoGroup";
                            }
                            AnalyticsTracker.logEvent(context, flurryEventName);
                            // The raw cast needs group.tags to be an ArrayList at runtime; the
                            // list is then put as a Serializable extra.
                            ArrayList<Tag> tags = (ArrayList)group.tags;
                            Intent intent = new Intent(context, activityClass);
                            intent.putExtra("tags", tags);
                            intent.putExtra("title", group.name);
                            // -1 means setHeaderStyle was never called, so no header extra is
                            // sent.
                            if (headerRes != -1) {
                                intent.putExtra("header", headerRes);
                            }
                            context.startActivity(intent);
                        }
                    }
                });
                //Setting number of notes captured
                int noteCount = group.noteCount;
                // A count of zero or less clears countText.
                if (noteCount > 0) {
                    // Exactly one uses the singular string; two or more use the plural one.
                    if (noteCount == 1) {
                        countText.setText(noteCount + " " + context.getResources().getString(R.string.explore_photos_moment));
                    } else {
                        countText.setText(noteCount + " " + context.getResources().getString(R.string.explore_photos_moments));
                    }
                } else {
                    countText.setText("");
                }
                // The date text is built from the '-' pieces of each formatted date: piece 1 goes
                // through monthName, piece 2 follows it, and piece 0 comes after a comma.
                long min = group.firstNoteTakenTime;
                long max = group.lastNoteTakenTime;
                String firstDate = DateFormatUtil.formatIsoDate(min);
                String lastDate = DateFormatUtil.formatIsoDate(max);

                // Both dates must be non-empty, and each must split into at least three pieces, or
                // the indexing below throws.
                if (!TextUtils.isEmpty(firstDate) && !TextUtils.isEmpty(lastDate)){
                    StringBuilder builder = new StringBuilder();
                    // With p and q as the first and last date's pieces and M as monthName, there
                    // are three layouts. Equal full strings give "M(p1) p2, p0" once. An equal
                    // piece 0 gives "M(p1) p2 - M(q1) q2, q0". Anything else gives "M(p1) p2, p0 -
                    // M(q1) q2, q0".
                    if (firstDate.equals(lastDate)) {
                        String[] split = firstDate.split("-");
                        builder.append(monthName(split[1]) + " ");
                        builder.append(split[2] + ", ");
                        builder.append(split[0]);
                    } else {
                        String[] minSplit = firstDate.split("-");
                        String[] maxSplit = lastDate.split("-");
                        builder.append(monthName(minSplit[1]) + " ");
                        builder.append(minSplit[2]);
                        if (minSplit[0].equals(maxSplit[0])) {
                            builder.append(" - ");
                            builder.append(monthName(maxSplit[1]) + " ");
                            builder.append(maxSplit[2] + ", ");
                            builder.append(maxSplit[0]);
                        } else {
                            builder.append(", ");
                            builder.append(minSplit[0]);
                            builder.append(" - ");
                            builder.append(monthName(maxSplit[1]) + " ");
                            builder.append(maxSplit[2] + ", ");
                            builder.append(maxSplit[0]);
                        }
                    }
                    dateText.setText(builder.toString());
                } else {
                    dateText.setText("");
                }

                // The post-processor runs before display, so by the time this listener fires the
                // maps hold this position's colors if a vibrant swatch was found.
                ImageLoader.getInstance().displayImage(uri, image, options, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        //Setting the text background color and text color based on color extracted from cover image
                        if (backgroundColors.containsKey(pos)) {
                            textLayout.setBackgroundColor(backgroundColors.get(pos));
                        }
                        if (textColors.containsKey(pos)) {
                            titleText.setTextColor(textColors.get(pos));
                            countText.setTextColor(textColors.get(pos));
                            dateText.setTextColor(textColors.get(pos));
                        }
                    }
                });
            }
        }
        return view;
    }

    /**
     * Caches child lookups in a SparseArray kept as the cell's tag, so each id is searched for
     * once per cell. The tag must hold nothing else, or the cast throws. A lookup that finds
     * nothing stores null and is searched again on the next call.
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

    /**
     * Maps a two-digit month number to its short month name
     */
    private static String monthName(String month) {
        // Starts from "Dec", so "12" and any string outside "01" to "11", such as "1" without its
        // leading zero, come back as "Dec".
        String value = "Dec";
        if (month.equals("01")) {
            value = "Jan";
        } else if (month.equals("02")) {
            value = "Feb";
        } else if (month.equals("03")) {
            value = "Mar";
        } else if (month.equals("04")) {
            value = "Apr";
        } else if (month.equals("05")) {
            value = "May";
        } else if (month.equals("06")) {
            value = "Jun";
        } else if (month.equals("07")) {
            value = "Jul";
        } else if (month.equals("08")) {
            value = "Aug";
        } else if (month.equals("09")) {
            value = "Sep";
        } else if (month.equals("10")) {
            value = "Oct";
        } else if (month.equals("11")) {
            value = "Nov";
        }
        return value;
    }
}
