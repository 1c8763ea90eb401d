/*
 * Shows an explore screen: a horizontal strip of nearby items sits as a header above a staggered
 * grid of tag groups, and both lists are built off the main thread. requestLocation stores the
 * last known network or GPS fix in latitude and longitude, then posts loadRunnable to a handler on
 * a private HandlerThread. The runnable builds both lists and hands them back through uiHandler,
 * which stores them in explorePhotos and tagGroups and sends message 1. That message rebuilds both
 * adapters and stops the spinners. Pull to refresh repeats the same path, and the header's scroll
 * listener snaps the strip to an item and updates the indicator dots.
 */
package it.selretra.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.etsy.android.grid.StaggeredGridView;

import it.selretra.app.R;
import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.adapter.ExplorePhotosAdapter;
import it.selretra.app.adapter.ExplorePhotosAdapter2;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.SearchCriteria;
import it.selretra.app.bean.TagGroup;
import it.selretra.app.framework.util.ScreenUtils;
import it.selretra.app.util.ExploreHelper;
import it.selretra.app.util.Logger;
import it.selretra.app.util.VersionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExploreLocalFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Activity activity;
    private LinearLayoutManager layoutManager;
    private View headerView;

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loadingProgress;
    private LinearLayout indicatorsLayout;
    private StaggeredGridView gridView;
    private RecyclerView aroundPhotosView;

    private List<TagGroup> tagGroups;
    private List<SearchCriteria> explorePhotos;
    private ExplorePhotosAdapter2 gridAdapter;
    private Handler workerHandler;
    private HandlerThread handlerThread;
    private LocationManager locationManager;

    /**
     * Both stay 0.0 until a last known location is found; if none is found on a later call, the
     * previous values are reused by the next load.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    // Returning here also skips the setRefreshing(false) call below, so a refresh
                    // started on a finishing activity is never stopped.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // When the nearby list is null or empty, the header keeps whatever adapter it
                    // had from an earlier load.
                    if (explorePhotos != null && explorePhotos.size() > 0) {
                        ExplorePhotosAdapter mAroundPhotosAdapter = new ExplorePhotosAdapter(activity, explorePhotos);
                        aroundPhotosView.setAdapter(mAroundPhotosAdapter);
                        // 若有两个，设置 indicator 显示 (hidden again when a refresh brings one)
                        indicatorsLayout.setVisibility(explorePhotos.size() == 2 ? View.VISIBLE : View.GONE);
                    }
                    // The grid adapter is rebuilt on every load from the current tagGroups, which
                    // is whatever buildTagGroups returned, minus any group moved into the header.
                    gridAdapter = new ExplorePhotosAdapter2(activity, tagGroups, SearchResultActivity.class);
                    gridView.setAdapter(gridAdapter);
                    loadingProgress.setVisibility(View.GONE);
                // Case 1 falls through into default, which only breaks, so both paths reach the
                // refresh reset below.
                default:
                    break;
            }
            // Runs for any message code, so the pull-to-refresh spinner stops after every
            // delivered message.
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * Runs on handlerThread and reads activity, latitude and longitude, which are written on the
     * main thread.
     */
    private Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            // 0. 数据清空
            List<SearchCriteria> photos = null;
            List<TagGroup> groups = null;

            // 1. 获取围绕展示的
            photos = ExploreHelper.buildNearbyItems(activity, latitude, longitude, new Random());

            // 2. 获取各个 TagGroup
            groups = ExploreHelper.buildTagGroups(activity);

            // 3. 附近列表为空时，从 TagGroup 中随机取出一个
            if ((photos == null || photos.size() == 0) && groups != null && !groups.isEmpty()) {
                photos = new ArrayList<SearchCriteria>();
                int toRemove = new Random().nextInt(groups.size());
                TagGroup elementReplaced = groups.remove(toRemove);
                SearchCriteria item = new SearchCriteria();
                item.tags = elementReplaced.tags;
                item.noteCount = elementReplaced.noteCount;
                item.coverPath = elementReplaced.coverPath;
                item.title = elementReplaced.name;
                item.iconRes = -1;
                photos.add(item);
            }

            // Copied into final locals so the anonymous runnable below can capture them.
            final List<SearchCriteria> resultPhotos = photos;
            final List<TagGroup> resultGroups = groups;
            // The fields are assigned inside a runnable posted to uiHandler, so they are written
            // on the UI thread. The message is queued after that assignment, so handleMessage
            // always sees the new lists.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    explorePhotos = resultPhotos;
                    tagGroups = resultGroups;
                    Message msg = new Message();
                    msg.what = 1;
                    uiHandler.sendMessage(msg);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_local, container, false);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.pb_loading_explore_photos_data);
        // Stays visible until message 1 hides it at the end of the first load.
        loadingProgress.setVisibility(View.VISIBLE);
        if (VersionUtils.isAtLeastLollipop()) {
            Drawable indeterminateDrawable = loadingProgress.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the app
                // colour.
                indeterminateDrawable.setColorFilter(getResources().getColor(R.color.basic_photo_notes_color),
                        PorterDuff.Mode.SRC_IN);
                loadingProgress.setIndeterminateDrawable(indeterminateDrawable);
            }
        }

        // Next we start a new HandlerThread and get a Looper for it
        handlerThread = new HandlerThread("Get ExploreHeader Runnable");
        // Each onCreateView starts a fresh worker thread, and onDestroyView quits it;
        // workerHandler must exist before requestLocation is called at the end of this method.
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        workerHandler = new Handler(looper);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swip_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        gridView = (StaggeredGridView) rootView.findViewById(R.id.staggered_gridview);

        // Inflated without a parent, so its layout params are assigned explicitly further down
        // before it is added to the grid.
        headerView = (LayoutInflater.from(activity)).inflate(R.layout.header_explore_photos, null);
        aroundPhotosView = (RecyclerView) headerView.findViewById(R.id.recyclerview_around_photos);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        aroundPhotosView.setLayoutManager(layoutManager);
        // Clearing first ensures this is the only scroll listener on the strip.
        aroundPhotosView.clearOnScrollListeners();
        aroundPhotosView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Sums the absolute horizontal pixels scrolled since the last idle state.
            // scrollingForward only reflects the direction of the most recent onScrolled call.
            private int totalDx = 0;

            private boolean scrollingForward;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    int start;
                    int end;
                    // Picks the snap target. Take a 1080 px screen, where half is 540. A forward
                    // swipe of 600 px or a backward swipe of 300 px snaps to the last visible
                    // item. A backward swipe of 700 px snaps to the first visible item. Only
                    // forward swipes past half the width log the left event, and only backward
                    // swipes past half log the right event.
                    if ((scrollingForward && totalDx > ScreenUtils.getScreenWidth(activity) / 2)
                            || (!scrollingForward && totalDx < ScreenUtils.getScreenWidth(activity) / 2)) {
                        start = layoutManager.findLastVisibleItemPosition();
                        end = layoutManager.findLastCompletelyVisibleItemPosition();
                        if (scrollingForward && totalDx > ScreenUtils.getScreenWidth(activity) / 2) {
                            AnalyticsTracker.logEvent(activity, "Swipe_ExploreScreen_BigContainerLeft");
                        }
                    } else {
                        start = layoutManager.findFirstVisibleItemPosition();
                        end = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (!scrollingForward && totalDx > ScreenUtils.getScreenWidth(activity) / 2) {
                            AnalyticsTracker.logEvent(activity, "Swipe_ExploreScreen_BigContainerRight");
                        }
                    }
                    // When start and end differ, the target item is only partly on screen, so it
                    // is scrolled fully into view.
                    if (start != end) {
                        // snap to the start position
                        recyclerView.smoothScrollToPosition(start);
                    }

                    // Reset so the next gesture measures its own distance.
                    totalDx = 0;
                    // The dot whose index equals the first visible position is marked selected,
                    // and all other dots are marked unselected.
                    int currentPosition = layoutManager.findFirstVisibleItemPosition();
                    if (indicatorsLayout != null && indicatorsLayout.getVisibility() == View.VISIBLE) {
                        int size = indicatorsLayout.getChildCount();
                        for (int i = 0; i < size; i++) {
                            if (i == currentPosition) {
                                indicatorsLayout.getChildAt(i).setBackgroundResource(
                                        R.drawable.bg_explore_indicator_selected);
                            } else {
                                indicatorsLayout.getChildAt(i).setBackgroundResource(
                                        R.drawable.bg_explore_indicator_unselected);
                            }
                        }
                    }

                    // onScrolled disables pull to refresh during a horizontal drag; it is only
                    // re-enabled here once the strip is idle.
                    swipeRefresh.setEnabled(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                swipeRefresh.setEnabled(false);
                scrollingForward = dx > 0;
                totalDx += Math.abs(dx);
            }
        });
        int exploreHeaderHeight = getResources().getDimensionPixelOffset(R.dimen.explore_photos_around_photos_height);
        // AbsListView.LayoutParams is used because the header is placed inside the grid's list,
        // with the fixed height taken from the dimension resource.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                exploreHeaderHeight);
        headerView.setLayoutParams(params);
        gridView.addHeaderView(headerView);
        // Looked up before any load can finish, because requestLocation only posts work and the
        // result arrives later through uiHandler.
        indicatorsLayout = (LinearLayout) headerView.findViewById(R.id.ll_indicators);
        requestLocation();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.onPageStart("ExploreLocalFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd("ExploreLocalFragment");
    }

    @Override
    public void onRefresh() {
        Logger.logDebug("ExploreLocalFragment", "pull to refresh");
        // Reuses the initial load path; uiHandler stops the refresh spinner when the new data
        // arrives.
        AnalyticsTracker.logEvent(activity, "Swipe_ExploreScreen_PullToRefresh");
        // download new explore data;
        requestLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handlerThread != null) {
            // Quitting stops the worker looper, so any load still queued there does not run after
            // the view is gone.
            handlerThread.quit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any loadRunnable still queued on the worker handler.
        if (workerHandler != null) {
            workerHandler.removeCallbacks(loadRunnable);
        }
    }

    private void requestLocation() {
        // When no LocationManager is returned, nothing is posted and the current data stays on
        // screen.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Logger.logDebug("ExploreLocalFragment", "unable to get location !!! ");
            // The network provider is tried first, and GPS is used only when the network has no
            // cached fix.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Logger.logDebug("ExploreLocalFragment", "got last known location " + latitude + "," + longitude);
            } else {
                Logger.logDebug("ExploreLocalFragment", "no location");
            }
            // Every call queues another load, and loads run one at a time on the single worker
            // thread.
            workerHandler.post(loadRunnable);
        }
    }

}
