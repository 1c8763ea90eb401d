/*
 * Shows one country's tag groups in a staggered grid under a header with the country name, a city
 * count and a background cover picked at random from the groups. The name and the groups come from
 * the fragment arguments read in onCreate, so arguments carrying "country_name" and "tag_group"
 * must be set before the fragment is created. The grid, its header, the indicators and the adapter
 * are only set up when at least one group exists. The adapter is filtered by the country name and
 * given PhotolyticsSearchResultActivity as its target class.
 */
package it.selretra.app.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.etsy.android.grid.StaggeredGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.R;
import it.selretra.app.activity.PhotolyticsSearchResultActivity;
import it.selretra.app.activity.PhotolyticsTravelledSearchResultActivity;
import it.selretra.app.adapter.ExplorePhotosAdapter2;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.TagGroup;
import it.selretra.app.widgets.SelretraTextView;

import java.util.List;
import java.util.Random;

public class PhotolyticsStaggeredFragment extends Fragment {

    // views
    private ImageView backgroundView;
    private StaggeredGridView gridView;

    // data and adapter
    private Activity activity;
    private ExplorePhotosAdapter2 gridAdapter;

    private String countryName;
    private List<TagGroup> tagGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle arguments = getArguments();
        // getArguments is dereferenced directly, so the fragment requires arguments to have been
        // set.
        countryName = arguments.getString("country_name");
        tagGroups = (List<TagGroup>) arguments.getSerializable("tag_group");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photolytics_staggered, container, false);
        View headerView = inflater.inflate(R.layout.item_header_photolytics_travelled, container, false);
        SelretraTextView titleView = (SelretraTextView) headerView.findViewById(R.id.vtv_title);
        titleView.setText(countryName);
        SelretraTextView counterView = (SelretraTextView) headerView.findViewById(R.id.vtv_counter);
        int numberOfCities = tagGroups == null ? 0 : tagGroups.size();
        // The plural string is used only for counts above 1, so both 0 and 1 use the singular. For
        // example, with 3 groups the plural string gets "NUMBER" replaced by "3".
        String cityStringFormat = numberOfCities > 1 ? activity.getResources().getString(
                R.string.photolytics_map_travelled_cities) : activity.getResources().getString(
                R.string.photolytics_map_travelled_city);
        counterView.setText(cityStringFormat.replace("NUMBER", String.valueOf(numberOfCities)));
        // Background
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY).considerExifParams(false).resetViewBeforeLoading(false).bitmapConfig(Bitmap.Config.RGB_565).build();

        backgroundView = (ImageView) headerView.findViewById(R.id.iv_background);

        if (numberOfCities > 0) {
            // A random index in the range 0 to numberOfCities - 1. The group is only read, not
            // removed, so the grid still shows every group.
            int toRemove = new Random().nextInt(numberOfCities);
            if (tagGroups != null && !tagGroups.isEmpty()) {
                TagGroup elementReplaced = tagGroups.get(toRemove);
                // coverPath is wrapped as a file-scheme URI, so it is treated as a local file
                // path.
                String uri = ImageDownloader.Scheme.FILE.wrap(elementReplaced.coverPath);
                ImageLoader.getInstance().displayImage(uri,
                        backgroundView, options);
            }

            // init indicators
            LinearLayout indicatorsLayout = (LinearLayout) headerView.findViewById(R.id.ll_indicators);
            // Requires ll_indicators in the header layout to have at least two children; the first
            // dot starts selected.
            indicatorsLayout.getChildAt(0).setBackgroundResource(R.drawable.bg_explore_indicator_selected);
            indicatorsLayout.getChildAt(1).setBackgroundResource(R.drawable.bg_explore_indicator_unselected);

            gridView = (StaggeredGridView) rootView.findViewById(R.id.staggered_gridview);
            gridView.addHeaderView(headerView);
            if (activity instanceof PhotolyticsTravelledSearchResultActivity) {
                // The host activity receives the grid's scroll events only when it is a
                // PhotolyticsTravelledSearchResultActivity.
                gridView.setOnScrollListener((PhotolyticsTravelledSearchResultActivity) activity);
            }
            gridAdapter = new ExplorePhotosAdapter2(activity, tagGroups, PhotolyticsSearchResultActivity.class);
            gridAdapter.setCountryFilter(countryName);
            gridAdapter.setHeaderStyle();

            gridView.setAdapter(gridAdapter);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.onPageStart("PhotolyticsStaggeredFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd("PhotolyticsStaggeredFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
