/*
 * Builds a tag search result screen whose look depends on an integer "header" kind from the
 * launching intent. onCreate reads the serialized tag list and that kind, tints the toolbar for
 * kinds 2 to 6 and makes it fully transparent, then fills a Bundle for a
 * SearchResultGridLayoutFragment with rows, kind, search term and share-cover title, drawable and
 * color. For season (4) and month (5) kinds the title and term are first turned into localized
 * text. When tags are present it also sets resultSource and starts SearchResultService with the
 * same tags. onProgress, reached through the fragment's progress listener, shows headerTitle in
 * the title bar.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import it.selretra.app.R;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Tag;
import it.selretra.app.fragment.SearchResultGridLayoutFragment;
import it.selretra.app.loader.SearchResultDataLoader;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.widgets.SelretraTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * context, toolbar, titleView, bottomBar, resultSource and selectMode are inherited from
 * PhotolyticsBaseSearchResultActivity; this class only assigns and reads them.
 */
public class PhotolyticsSearchResultActivity extends PhotolyticsBaseSearchResultActivity {
    //The tags related with this search result
    private ArrayList<Tag> tags = null;

    // Search Term in Search Result Page
    private String searchTerm;

    // Header of Search Result
    private String headerTitle;

    /**
     * Needed because the cast of getSerializableExtra to ArrayList<Tag> below is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photolytics_search_result);

        // Must be set before the listeners and the season branch, which read resources and log
        // events through context.
        context = this;

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ((Toolbar) toolbar).inflateMenu(R.menu.menu_photolytics_mutiple_select);
        ((Toolbar) toolbar).setTitle("");
        ((Toolbar) toolbar).setNavigationIcon(this.getResources().getDrawable(R.drawable.ic_back));
        ((Toolbar) toolbar).setNavigationOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {

                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");

                // While items are selected, back only leaves selection mode; otherwise it closes
                // the screen.
                if (selectMode) {
                    AnalyticsTracker.logEvent(context, "Click_GridView_TopBarCancelIcon");

                    exitSelectionMode();
                } else {
                    finish();
                }
            }
        });
        ((Toolbar) toolbar).setOnMenuItemClickListener(this);

        titleView = (SelretraTextView) findViewById(R.id.vtv_bar_title);

        Intent dataIntent = getIntent();
        tags = (ArrayList<Tag>) dataIntent.getSerializableExtra("tags");
        // A missing extra gives -1, which falls to the default branches of both switches: no tint
        // and no share-cover keys.
        int header = dataIntent.getIntExtra("header", -1);

        // Kinds 0 and 1 keep whatever background the layout gives the toolbar; only 2 to 6 set a
        // color here.
        switch (header) {
            case 0:
                //Travelled Result
                break;
            case 1:
                //Selfies Result
                break;
            case 2:
                //Holiday Result
                ColorDrawable holidayBG = new ColorDrawable(getResources().getColor(R.color.photolytics_holiday_bg));
                toolbar.setBackgroundDrawable(holidayBG);
                break;
            case 3:
                ColorDrawable unknownBG = new ColorDrawable(getResources().getColor(R.color.deck_color_gray));
                toolbar.setBackgroundDrawable(unknownBG);
                break;
            case 4:
                //Season Result
                ColorDrawable seasonBG = new ColorDrawable(getResources().getColor(R.color.photolytics_season_bg));
                toolbar.setBackgroundDrawable(seasonBG);
                break;
            case 5:
                //Monthly Result
                ColorDrawable monthBG = new ColorDrawable(getResources().getColor(R.color.photolytics_monthly_bg));
                toolbar.setBackgroundDrawable(monthBG);
                break;
            case 6:
                //Calendar Result
                ColorDrawable calendarBG = new ColorDrawable(getResources().getColor(R.color.photolytics_calendar_bg));
                toolbar.setBackgroundDrawable(calendarBG);
                break;
            default:
                break;
        }

        // Every kind starts with a fully transparent toolbar background.
        toolbar.getBackground().setAlpha(0);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SearchResultGridLayoutFragment gridLayoutFragment = new SearchResultGridLayoutFragment();
        Bundle b = new Bundle();
        b.putInt("rows", 3);
        b.putInt("header", header);

        // Only the first tag supplies the term; with null or empty tags, searchTerm stays null and
        // no "term" key is put.
        if (tags != null && tags.size() > 0) {
            Tag tag = tags.get(0);
            searchTerm = tag.term;
            b.putString("term", searchTerm);
        }

        // The calendar kind takes its title from the "calendar_title" extra; every other kind
        // shows the search term.
        if (header != 6) {
            headerTitle = searchTerm;
        } else {
            headerTitle = getIntent().getStringExtra("calendar_title");
        }

        switch (header) {
            case 0:
                b.putString("share_cover_title", headerTitle);
                b.putInt("share_cover_drawable", R.drawable.bg_travel);
                b.putInt("share_cover_color", Color.argb(255, 40, 181, 245));
                break;
            case 1:
                b.putString("share_cover_title", headerTitle);
                b.putInt("share_cover_drawable", 0);
                b.putInt("share_cover_color", Color.argb(255, 239, 97, 145));
                break;
            case 2:
                // Holiday names are matched case-insensitively against fixed English strings; if
                // none matches, no share_cover_drawable key is put. The names differ, so at most
                // one of these checks can match.
                if (!TextUtils.isEmpty(headerTitle) && headerTitle.equalsIgnoreCase("New Year's Day")) {
                    b.putInt("share_cover_drawable", R.drawable.bg_nyd);
                }
                if (!TextUtils.isEmpty(headerTitle) && headerTitle.equalsIgnoreCase("Christmas Day")) {
                    b.putInt("share_cover_drawable", R.drawable.bg_mc);
                }
                if (!TextUtils.isEmpty(headerTitle) && headerTitle.equalsIgnoreCase("Thanksgiving Day")) {
                    b.putInt("share_cover_drawable", R.drawable.bg_tgd);
                }
                if (!TextUtils.isEmpty(headerTitle) && headerTitle.equalsIgnoreCase("Valentine's Day")) {
                    b.putInt("share_cover_drawable", R.drawable.bg_valentine);
                }
                if (!TextUtils.isEmpty(headerTitle) && headerTitle.equalsIgnoreCase("April Fool's Day")) {
                    b.putInt("share_cover_drawable", R.drawable.bg_fool);
                }

                b.putString("share_cover_title", headerTitle);
                b.putInt("share_cover_color", Color.argb(255, 239, 97, 145));
                break;
            case 3:
                b.putString("share_cover_title", headerTitle);
                b.putInt("share_cover_drawable", R.drawable.bg_travel);
                b.putInt("share_cover_color", Color.argb(255, 40, 181, 245));
                break;
            case 4:
                // With a null or empty title the bundle keeps the term from the first tag and gets
                // no share-cover keys.
                if (!TextUtils.isEmpty(headerTitle)) {
                    // An English season name, for example "summer", is replaced by the matching
                    // localized string, and the cover gets that season's color and drawable.
                    if (headerTitle.equalsIgnoreCase("spring")) {
                        headerTitle = context.getResources().getString(R.string.photolytics_spring_hint);
                        b.putString("share_cover_title", headerTitle);
                        b.putInt("share_cover_color", Color.argb(255, 123, 178, 66));
                        b.putInt("share_cover_drawable", R.drawable.bg_spring);
                    }
                    if (headerTitle.equalsIgnoreCase("summer")) {
                        headerTitle = context.getResources().getString(R.string.photolytics_summer_hint);
                        b.putString("share_cover_title", headerTitle);
                        b.putInt("share_cover_color", Color.argb(255, 255, 110, 0));
                        b.putInt("share_cover_drawable", R.drawable.bg_summer);
                    }
                    if (headerTitle.equalsIgnoreCase("fall")) {
                        headerTitle = context.getResources().getString(R.string.photolytics_autumn_hint);
                        b.putString("share_cover_title", headerTitle);
                        b.putInt("share_cover_color", Color.argb(255, 255, 178, 0));
                        b.putInt("share_cover_drawable", R.drawable.bg_fall);
                    }
                    if (headerTitle.equalsIgnoreCase("winter")) {
                        headerTitle = context.getResources().getString(R.string.photolytics_winter_hint);
                        b.putString("share_cover_title", headerTitle);
                        b.putInt("share_cover_color", Color.argb(255, 37, 197, 217));
                        b.putInt("share_cover_drawable", R.drawable.bg_winter);
                    }

                    // The term is overwritten even when no season matched; in that case it equals
                    // the original search term.
                    b.putString("term", headerTitle);
                }
                break;
            case 5:
                // Must run before share_cover_title is put, so the cover shows the localized month
                // rather than the English one.
                localizeMonthTerm(b);
                b.putString("share_cover_title", headerTitle);
                b.putInt("share_cover_drawable", 0);
                b.putInt("share_cover_color", Color.argb(255, 0, 171, 192));
                break;
            case 6:
                //Calendar Result
                b.putString("share_cover_title", headerTitle);
                b.putInt("share_cover_drawable", 0);
                b.putInt("share_cover_color", Color.argb(255, 0, 171, 192));

                break;
            default:
                break;
        }

        // Arguments and both listeners are attached before the commit, so selection and progress
        // callbacks reach this activity.
        gridLayoutFragment.setArguments(b);
        gridLayoutFragment.setSelectionListener(this);
        gridLayoutFragment.setProgressListener(this);
        // commit is asynchronous, so the fragment attaches to R.id.main after onCreate has
        // returned.
        ft.replace(R.id.main, gridLayoutFragment).commit();

        bottomBar = findViewById(R.id.add_quick_note);
        bottomBar.setOnClickListener(PhotolyticsSearchResultActivity.this);

        // Without tags, resultSource is not assigned here and no service is started.
        if (tags != null && tags.size() > 0) {
            resultSource = new SearchResultDataLoader.TagSearchParams();
            resultSource.tags = tags;

            Intent sintent = new Intent(PhotolyticsSearchResultActivity.this, SearchResultService.class);
            sintent.putExtra("tags", tags);
            startService(sintent);
        }
    }

    @Override
    public void onProgress(float progress) {
        super.onProgress(progress);

        // Each progress callback sets the text again after the base class has handled the value.
        titleView.setText(headerTitle);
    }

    /**
     * Maps an English month name to its name in the device language. For example, with headerTitle
     * "march" and an Italian device, the loop stops at i=2, where df1 gives "March" and df2 gives
     * "marzo". headerTitle and the bundle term then become "marzo". If no month matches, both stay
     * unchanged.
     */
    private void localizeMonthTerm(Bundle b) {
        if (!TextUtils.isEmpty(headerTitle)) {
            // Formats English month names so they can be compared with the stored term. df2 uses
            // only the device language and drops its country.
            final SimpleDateFormat df1 = new SimpleDateFormat("MMMM", new Locale("en"));

            String languageCode = Locale.getDefault().getLanguage();
            final SimpleDateFormat df2 = new SimpleDateFormat("MMMM", new Locale(languageCode));

            Calendar cal = Calendar.getInstance();
            // Day 1 is set before the month changes because Calendar is lenient. On the 31st,
            // setting February would otherwise roll over into March and make the names disagree.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 12; i++) {
                cal.set(Calendar.MONTH, i);
                String month_name_1 = df1.format(cal.getTimeInMillis());
                String month_name_2 = df2.format(cal.getTimeInMillis());

                if (month_name_1.equalsIgnoreCase(headerTitle)) {
                    headerTitle = month_name_2;
                    b.putString("term", headerTitle);
                    break;
                }
            }
        }
    }
}
