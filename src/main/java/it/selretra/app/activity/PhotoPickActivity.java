/*
 * Shows the device's MediaStore images in a three-column grid, lets the user narrow them to one
 * album through a slide-down list, and passes the chosen image on for cropping. Loader 0 queries
 * MediaStore filtered by bucketName. Its cursor feeds PhotoGridAdapter, which loads each thumbnail
 * through the shared ImageLoader. Picking an album updates bucketName and selectedPosition and
 * restarts the loader. Tapping a cell starts PhotoCropActivity with the file path, and an OK
 * result from it is returned to this activity's caller before it finishes.
 */
package it.selretra.app.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.adapter.AlbumDropDownAdapter;
import it.selretra.app.bean.Bucket;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.widgets.SelretraTextView;

public class PhotoPickActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener, AlbumDropDownAdapter.OnAlbumSelectedListener {

    /**
     * Binds MediaStore image rows to square grid cells; the cursor starts null and is supplied
     * later through swapCursor by the loader callbacks.
     */
    final class PhotoGridAdapter extends CursorAdapter {

        private int columns = 3;

        private AbsListView.LayoutParams itemLayoutParams;
        private RelativeLayout.LayoutParams indicatorLayoutParams;

        private DisplayImageOptions displayOptions;
        private ContentResolver contentResolver;
        private int itemSize;

        public PhotoGridAdapter(Context context) {
            super(context, null, false);
            // Cell side is the screen width minus the gaps between columns, split evenly with
            // integer division; e.g. a 1080 px screen with 6 px spacing gives (1080 - 6 * 2) / 3 =
            // 356 px.
            itemSize = (ScreenUtils.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.gallery_view_item_spacing) * (columns - 1)) / columns;
            itemLayoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
            indicatorLayoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
            // Thumbnails are cached in memory and on disk, decoded as RGB_565 and honour EXIF
            // orientation; resetViewBeforeLoading clears a recycled cell so it does not show the
            // previous row's image while loading.
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).resetViewBeforeLoading(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            contentResolver = getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_image, null);
            view.setLayoutParams(itemLayoutParams);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView imagePickView = findCachedView(view, R.id.iv_picture);
            ImageView selectIndicatorView = findCachedView(view, R.id.iv_selector_indicator);
            // Both the picture and the selection overlay are sized to the full cell so the
            // indicator covers the whole thumbnail.
            imagePickView.setLayoutParams(indicatorLayoutParams);
            selectIndicatorView.setLayoutParams(indicatorLayoutParams);
            // The "_data" column holds the file path, which is wrapped into a file URI that
            // ImageLoader can read.
            String uri = ImageDownloader.Scheme.FILE.wrap(cursor.getString(cursor.getColumnIndex("_data")));
            ImageLoader.getInstance().displayImage(uri, imagePickView, displayOptions);
        }

        // Looks a child view up once and caches it in the item view's tag.
        private <T extends View> T findCachedView(View view, int id) {
            // The tag of each inflated cell holds a SparseArray from view id to child, so a
            // recycled cell's findViewById runs only on its first bind.
            SparseArray views = (SparseArray) view.getTag();
            if (views == null) {
                views = new SparseArray<>();
                view.setTag(views);
            }
            View child = (View) views.get(id);
            if (child == null) {
                child = view.findViewById(id);
                views.put(id, child);
            }
            return (T) child;
        }
    }

    private GridView gridView;
    private ListView dropDownList;
    private Toolbar toolbar;
    View maskView;
    ImageView arrowView;
    private SelretraTextView titleView;
    private View dropDownMenu;

    private Context context;
    private PhotoGridAdapter photoAdapter;
    /**
     * Display name of the chosen album, or null to show every image; onCreateLoader reads it.
     */
    private String bucketName;
    /**
     * Index of the chosen album in the drop-down; 0 means all images.
     */
    private int selectedPosition;


    /**
     * An empty or null bucketName drops the WHERE clause so every external image is returned;
     * otherwise rows must match the bucket display name exactly. Rows come back by descending _id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = String.format("%s = ?", MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        String[] selectArguments = new String[]{bucketName};
        if (TextUtils.isEmpty(bucketName)) {
            selectArguments = null;
            selection = null;
        }
        return new CursorLoader(context, uri, null, selection, selectArguments, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // Called on the first load and again after each restartLoader, replacing the grid's data.
        photoAdapter.swapCursor((Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's hold on the cursor before the loader closes it.
        photoAdapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_mask:
                // Tapping the mask only closes the menu if it is currently open.
                if (dropDownMenu != null && dropDownMenu.getVisibility() == View.VISIBLE) {
                    hideDropDownMenu();
                }
                break;
            case R.id.layout_drop_down_menu:
                // The title bar toggles the menu: GONE means closed, so it opens; any other state
                // closes it.
                if (dropDownMenu.getVisibility() == View.GONE) {
                    // A new adapter is built on every opening, so the album list is read fresh
                    // each time.
                    AlbumDropDownAdapter dropDownAdapter = new AlbumDropDownAdapter(context);
                    dropDownList.setAdapter(dropDownAdapter);
                    dropDownAdapter.setListener(this);
                    dropDownList.setSelection(selectedPosition);
                    dropDownAdapter.setSelectedPosition(selectedPosition);
                    TranslateAnimation animation =
                            new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                    animation.setDuration(200);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            arrowView.setImageResource(R.drawable.ic_album_select_arrow_up);

                            maskView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The menu must be made visible before the animation starts, or the slide
                    // would not be drawn.
                    dropDownMenu.setVisibility(View.VISIBLE);
                    dropDownMenu.startAnimation(animation);
                } else {
                    hideDropDownMenu();
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop is forwarded; on cancel the picker stays open for another choice.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pick);
        context = this;
        gridView = (GridView) findViewById(R.id.gv_images);
        // Must match the adapter's columns value of 3, which the cell size is computed from.
        gridView.setNumColumns(3);
        dropDownList = (ListView) findViewById(R.id.lv_drop_down_menu);
        maskView = findViewById(R.id.fl_mask);
        maskView.setOnClickListener(this);
        dropDownMenu = findViewById(R.id.drop_down_menu_list);
        View dropDownBar = findViewById(R.id.layout_drop_down_menu);
        arrowView = (ImageView) dropDownBar.findViewById(R.id.iv_indicator_arrow);
        titleView = (SelretraTextView) dropDownBar.findViewById(R.id.vtv_title);
        dropDownBar.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_gray));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        photoAdapter = new PhotoGridAdapter(context);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(this);
        // The loader starts with bucketName null, so the grid first shows all images.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent intent = new Intent();
        // CursorAdapter.getItem returns the shared cursor moved to this position, so the path is
        // read from the tapped row.
        Cursor cursor = (Cursor) photoAdapter.getItem(position);
        intent.putExtra("image_path", cursor.getString(cursor.getColumnIndex("_data")));
        intent.setClass(this, PhotoCropActivity.class);
        startActivityForResult(intent, 0);
    }


    @Override
    public final void onAlbumSelected(Bucket bucket, int position) {
        selectedPosition = position;
        // Position 0 is the "all images" entry; it clears the filter, but its name is still shown
        // as the title.
        if (position != 0) {
            bucketName = bucket.name;
        } else {
            bucketName = null;
        }
        titleView.setText(bucket.name);
        hideDropDownMenu();
        // restartLoader discards the old query so onCreateLoader runs again with the new
        // bucketName.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Slides the menu up by its own height. The mask goes at the start, while the menu stays
     * VISIBLE until the end so the slide is seen.
     */
    private void hideDropDownMenu() {
        TranslateAnimation animation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                maskView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting GONE here is what makes the next title-bar tap open the menu again.
                dropDownMenu.setVisibility(View.GONE);
                arrowView.setImageResource(R.drawable.ic_album_select_arrow_down);
            }
        });
        dropDownMenu.startAnimation(animation);
    }
}
