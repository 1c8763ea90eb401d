/*
 * Shows travel results for one country in a ViewPager whose covers are built from city tag groups.
 * onCreate sets up the toolbar and reads "country". Each onStart remembers the current page and
 * starts a fresh HandlerThread that runs loadDataTask. That task fills the tag groups and the
 * country tag off the main thread, then sends message 1 to loadHandler on the main thread.
 * loadHandler hides the spinner, starts SearchResultService for the country tag, and installs a
 * new CoverPagerAdapter at the remembered page. Grid scrolling drives onProgress, page changes
 * swap menus and title alpha, and onDestroy cancels the task, quits the thread and stops the
 * service.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.etsy.android.grid.StaggeredGridView;

import it.selretra.app.R;
import it.selretra.app.adapter.CoverPagerAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.TagGroup;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.loader.SearchResultDataLoader;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.util.ExploreHelper;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.Locale;

public class PhotolyticsTravelledSearchResultActivity extends PhotolyticsBaseSearchResultActivity
        implements AbsListView.OnScrollListener {
    private ViewPager pager;
    private ProgressBar loadingBar;

    //Search result view pager adapter
    private CoverPagerAdapter pagerAdapter;

    private String country;
    private Tag countryTag;

    private ArrayList<TagGroup> tagGroups;

    /**
     * Pixel distance the first grid item has scrolled above the top; recomputed on each scroll.
     */
    private int scrollOffset = 0;
    /**
     * Scroll distance over which progress runs from about 1 down to 0.
     */
    private int headerHeight = 0;
    private float scrollProgress = 0;
    /**
     * Holds the title alpha captured when page 1 is selected, that is the alpha page 0 had. It is
     * applied again when page 0 is selected. alphaOnPageZero works the same way for page 1.
     */
    private float alphaOnPageOne = 0;
    private float alphaOnPageZero = 0;
    /**
     * Page to restore once the pager is rebuilt after loading.
     */
    private int startPage = 0;

    /**
     * Recreated on every onStart and quit in onDestroy.
     */
    private HandlerThread dataThread;
    private Handler dataHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_travelled_cities);

        context = this;

        loadingBar = (ProgressBar) findViewById(R.id.pb_loading_explore_photos_data);
        loadingBar.setVisibility(View.VISIBLE);
        if (VersionUtils.isAtLeastLollipop()) {
            Drawable loadingIcon = loadingBar.getIndeterminateDrawable();
            if (loadingIcon != null) {
                loadingIcon.setColorFilter(getResources().getColor(R.color.basic_photo_notes_color),
                        PorterDuff.Mode.SRC_IN);
                loadingBar.setIndeterminateDrawable(loadingIcon);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ((Toolbar) toolbar).inflateMenu(R.menu.menu_explore_photos);
        ((Toolbar) toolbar).setTitle("");
        ((Toolbar) toolbar).setNavigationIcon(this.getResources().getDrawable(R.drawable.ic_back));
        ((Toolbar) toolbar).setNavigationOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");

                if (selectMode) {
                    AnalyticsTracker.logEvent(context, "Click_GridView_TopBarCancelIcon");

                    exitSelectionMode();
                } else {
                    finish();
                }
            }
        });
        ((Toolbar) toolbar).setOnMenuItemClickListener(this);

        ColorDrawable travelledBg = new ColorDrawable(getResources().getColor(R.color.photolytics_travelled_bg));
        toolbar.setBackgroundDrawable(travelledBg);

        toolbar.getBackground().setAlpha(0);

        titleView = (SelretraTextView) findViewById(R.id.vtv_bar_title);

        //Get the country name
        country = getIntent().getStringExtra("country");

        pager = (ViewPager) findViewById(R.id.main);

        bottomBar = findViewById(R.id.add_quick_note);
        bottomBar.setOnClickListener(PhotolyticsTravelledSearchResultActivity.this);

        // The tags stay unset until loadHandler finds a country tag.
        resultSource = new SearchResultDataLoader.TagSearchParams();

        // Cover height minus toolbar height, so progress reaches 0 when the cover has scrolled
        // under the toolbar.
        headerHeight = context.getResources().getDimensionPixelOffset(R.dimen.explore_photos_around_photos_height)
                - context.getResources().getDimensionPixelOffset(R.dimen.layout_size_tools_bar_height);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Keep the current page so it is restored once the data is loaded again
        if (pager != null)
            startPage = pager.getCurrentItem();

        //Start sub thread to load data asynchronously
        if (dataThread != null)
            dataThread.quit();
        // A new thread is started on every onStart, after quitting any thread left from an earlier
        // start.
        dataThread = new HandlerThread("Get All Data of Country Runnable");
        dataThread.start();
        dataHandler = new Handler(dataThread.getLooper());
        // loadDataTask runs on the background looper, not the main thread.
        dataHandler.post(loadDataTask);
    }

    @Override
    public void onProgress(float progress) {
        super.onProgress(progress);

        // The title always shows the country name after the base class handles progress.
        titleView.setText(country);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof StaggeredGridView) {
            // Only used when firstVisibleItem is 0, so this takes the first child.
            View firstVisibleItemView = ((StaggeredGridView) view).getChildAt(firstVisibleItem);
            if (firstVisibleItemView != null && firstVisibleItem == 0) {
                // Integer step for turning the offset into a percentage. For example, headerHeight
                // 400 gives step 4; a top of -100 gives offset 100 and num 300. 300/4 is 75, so
                // progress is 0.75.
                int step = headerHeight / 100;
                scrollOffset = Math.abs(firstVisibleItemView.getTop());
                // Once the offset reaches headerHeight, progress is no longer updated from this
                // branch.
                if (scrollOffset < headerHeight) {
                    int num = Math.abs(headerHeight - scrollOffset);
                    // num/step is integer division, so progress moves in whole hundredths.
                    scrollProgress = num / step;
                    scrollProgress = scrollProgress / 100;
                    onProgress(scrollProgress);
                }
            } else if (firstVisibleItem > 0) {
                // Past the first item, progress is forced to 0 once, not on every scroll event.
                if (scrollProgress != 0) {
                    scrollProgress = 0;
                    onProgress(scrollProgress);
                }
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 brings back the explore menu; page 1 uses the multi-select menu. Each switch
            // saves the current title alpha and restores the one kept for the page being entered.
            if (position == 0) {
                alphaOnPageZero = titleView.getAlpha();

                toolbar.getMenu().clear();
                ((Toolbar) toolbar).inflateMenu(R.menu.menu_explore_photos);
                toolbar.getBackground().setAlpha(Math.round(alphaOnPageOne * 255));
                titleView.setAlpha(alphaOnPageOne);

                AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_TraveledResultHeaderRight");
            }

            if (position == 1) {
                alphaOnPageOne = titleView.getAlpha();

                toolbar.getMenu().clear();
                ((Toolbar) toolbar).inflateMenu(R.menu.menu_photolytics_mutiple_select);
                toolbar.getBackground().setAlpha(Math.round(alphaOnPageZero * 255));
                titleView.setAlpha(alphaOnPageZero);

                AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_TraveledResultHeaderLeft");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private Runnable loadDataTask = new Runnable() {
        @Override
        public void run() {
            // Fields are filled only once, so later onStart runs reuse them and only rebuild the
            // pager.
            if (tagGroups == null)
                tagGroups = (ArrayList) ExploreHelper.buildCityTagGroups(context, country);

            // The country tag is looked up by location/country type in the device locale.
            if (countryTag == null)
                countryTag = DatabaseController.getTag(context, country, "location", "country", Locale.getDefault().toString());

            // Message 1 is the only one loadHandler acts on.
            Message message = new Message();
            message.what = 1;
            loadHandler.sendMessage(message);
        }
    };

    /**
     * Created during activity construction with no looper, so it is bound to the main thread and
     * may touch views.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadingBar.setVisibility(View.GONE);

                    // Without a country tag, no service is started and resultSource.tags stays
                    // unset, but the pager is still built.
                    if (countryTag != null) {
                        ArrayList<Tag> tags = new ArrayList<>();
                        tags.add(countryTag);
                        resultSource.tags = tags;

                        Intent sintent = new Intent(context, SearchResultService.class);
                        sintent.putExtra("tags", tags);
                        startService(sintent);
                    }

                    // A new adapter is built after every onStart load.
                    pagerAdapter = new CoverPagerAdapter(getSupportFragmentManager(), tagGroups, country, PhotolyticsTravelledSearchResultActivity.this);
                    pager.setAdapter(pagerAdapter);
                    // Removing before adding keeps repeated loads from registering the listener
                    // more than once.
                    pager.removeOnPageChangeListener(pageChangeListener);
                    pager.addOnPageChangeListener(pageChangeListener);
                    // Restores the page saved in onStart.
                    pager.setCurrentItem(startPage, true);

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // dataHandler and dataThread are set together in onStart, so a non-null handler means
        // there is a thread to quit.
        if (dataHandler != null) {
            dataHandler.removeCallbacks(loadDataTask);
            dataThread.quit();
        }

        // Stops the service started for the country tag, whether or not a tag was found.
        Intent intent = new Intent(PhotolyticsTravelledSearchResultActivity.this, SearchResultService.class);
        stopService(intent);
    }
}
