/*
 * Hosts a two-page pager, with the explore page at index 0 and collections at index 1, under a
 * toolbar that has back navigation and a search item. A boolean intent extra "view_suggestion"
 * chooses whether the pager opens on page 1 or page 0. Each creation also writes "reset" to a
 * stored preference and broadcasts the "today_in_history_indicator" action with
 * force_show_indicator set to false. The search menu item opens SearchActivity.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import it.selretra.app.R;
import it.selretra.app.adapter.ExploreTabsAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.util.Prefs;
import it.selretra.app.util.VersionUtils;

public class ExplorePhotosActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener{
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Context context;
    private Toolbar toolbar;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_explore_photos);

        context = this;

        // Stays false when there is no intent or the extra is missing, which selects the first
        // page.
        boolean viewRandom = false;
        Intent intent = getIntent();
        if (intent != null) {
            viewRandom = intent.getBooleanExtra("view_suggestion",false);
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.inflateMenu(R.menu.menu_explore_photos);
        toolbar.setTitle(getResources().getString(R.string.my_moments));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");
                if (VersionUtils.isLollipopOrLater()) {
                    // On Lollipop or later, finishAfterTransition lets any activity transition
                    // play in reverse; older versions call finish.
                    finishAfterTransition();
                } else {
                    finish();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.explore_view_pager);
        // Title order sets page order: index 0 is the explore page and index 1 is collections,
        // which setCurrentItem(1) below relies on.
        ExploreTabsAdapter tabAdapter =
                new ExploreTabsAdapter(getSupportFragmentManager(), new String[]{getString(R.string.explore), getString(R.string.collections)});

        viewPager.setAdapter(tabAdapter);

        if (viewRandom) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0); //Explore Tab is default
        }
        // Registered after the initial setCurrentItem, so a start on tab 1 logs no tab tap.
        ViewPager.OnPageChangeListener pageChangeListener = new ExplorePageChangeListener(context, tabAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        });
        tabLayout = (TabLayout) findViewById(R.id.explore_pager_tab_strip);
        // Linked after the adapter is set, so the tab strip takes its tab labels from the
        // adapter's titles.
        tabLayout.setupWithViewPager(viewPager);

        Prefs.saveString(ExplorePhotosActivity.this, "same_day_in_history","reset");

        // Receivers of this action are told not to force the indicator on, matching the preference
        // reset just stored.
        Intent sendIntent = new Intent();
        sendIntent.putExtra("force_show_indicator",false);
        sendIntent.setAction("today_in_history_indicator");
        sendBroadcast(sendIntent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengAnalytics.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.onPause(context);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                AnalyticsTracker.logEvent(context, "CLick_ExploreScreen_TopBarSearchIcon");
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Returns false even after handling search, reporting the item as not consumed.
        return false;
    }
}
