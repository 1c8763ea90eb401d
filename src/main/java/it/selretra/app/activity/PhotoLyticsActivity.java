/*
 * Shows a screen of photo statistics. Each onResume starts a worker thread that fills the shared
 * labels map with display strings, loads a statistics map from DatabaseController and posts it to
 * a main-thread Handler. The handler swaps that map into stats, hides the progress bar, and shows
 * the container only for a non-empty, non-zero photo count. It then shows or hides each key/value
 * row from its entry. Clicks on rows 3 to 10 log an analytics event and open either search results
 * for one Tag or the search screen for a tag type. Scrolling toggles a title that carries the
 * photo count.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.selretra.app.R;
import it.selretra.app.bean.Tag;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.widgets.SelretraScrollView;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PhotoLyticsActivity extends BaseActivity implements View.OnClickListener, SelretraScrollView.OnScrollChangedListener {

    /**
     * The activity itself, used for resources, analytics events, DatabaseController calls and
     * startActivity.
     */
    private Context context;
    /**
     * Views for rows 2 to 10, kept only to attach click listeners; showKeyValue looks rows up
     * again by id, and row 1 views are reached only there.
     */
    private SelretraTextView titleView, key2View, key3View, key4View, key5View, key6View
            , key7View, key8View, key9View, key10View, value2View, value3View, value4View
            , value5View, value6View, value7View, value8View, value9View, value10View;
    private ProgressBar loadingBar;
    /**
     * Created in onCreate on the main thread, so handleMessage runs on the main thread and may
     * touch views.
     */
    private Handler handler;

    /**
     * Written by the worker thread started in onResume and read on the main thread in
     * showKeyValue; both sides lock on this map.
     */
    private HashMap<String,String> labels = new HashMap<>();
    /**
     * Replaced as a whole by each handled message; onClick reads the favorite city, country and
     * season names from it. It starts empty, so lookups before the first message return null.
     */
    private LinkedHashMap<String, String> stats = new LinkedHashMap<>();
    private Resources resources;
    /**
     * Copied from the "Photos" entry by the handler and used by onScrolled to build the title;
     * null until the first message arrives.
     */
    private String photoCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        Logger.logDebug("PhotoLyticsActivity", "onCreate");

        context = PhotoLyticsActivity.this;
		setContentView(R.layout.activity_photo_lytics);
        resources = context.getResources();

        // Written on every creation of the screen, not only the first.
        Prefs.saveBoolean(this, "photo_statistic_viewed", true);

		titleView = (SelretraTextView) findViewById(R.id.tv_title);
		SelretraScrollView scrollView = (SelretraScrollView) findViewById(R.id.sv_lytics);

        // container
        findViewById(R.id.lytics).setVisibility(View.GONE);

        // keys
        key2View = (SelretraTextView) findViewById(R.id.tv_key_2); key2View.setOnClickListener(this);
        key3View = (SelretraTextView) findViewById(R.id.tv_key_3); key3View.setOnClickListener(this);
        key4View = (SelretraTextView) findViewById(R.id.tv_key_4); key4View.setOnClickListener(this);
        key5View = (SelretraTextView) findViewById(R.id.tv_key_5); key5View.setOnClickListener(this);
        key6View = (SelretraTextView) findViewById(R.id.tv_key_6); key6View.setOnClickListener(this);
        key7View = (SelretraTextView) findViewById(R.id.tv_key_7); key7View.setOnClickListener(this);
        key8View = (SelretraTextView) findViewById(R.id.tv_key_8); key8View.setOnClickListener(this);
        key9View = (SelretraTextView) findViewById(R.id.tv_key_9); key9View.setOnClickListener(this);
        key10View = (SelretraTextView) findViewById(R.id.tv_key_10); key10View.setOnClickListener(this);

        // values
        value2View = (SelretraTextView) findViewById(R.id.tv_value_2); value2View.setOnClickListener(this);
        value3View = (SelretraTextView) findViewById(R.id.tv_value_3); value3View.setOnClickListener(this);
        value4View = (SelretraTextView) findViewById(R.id.tv_value_4); value4View.setOnClickListener(this);
        value5View = (SelretraTextView) findViewById(R.id.tv_value_5); value5View.setOnClickListener(this);
        value6View = (SelretraTextView) findViewById(R.id.tv_value_6); value6View.setOnClickListener(this);
        value7View = (SelretraTextView) findViewById(R.id.tv_value_7); value7View.setOnClickListener(this);
        value8View = (SelretraTextView) findViewById(R.id.tv_value_8); value8View.setOnClickListener(this);
        value9View = (SelretraTextView) findViewById(R.id.tv_value_9); value9View.setOnClickListener(this);
        value10View = (SelretraTextView) findViewById(R.id.tv_value_10); value10View.setOnClickListener(this);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        if (ivBack != null) {
            ivBack.setOnClickListener(this);
        }

        loadingBar = (ProgressBar) findViewById(R.id.pb_loading_photoLyticdata);
        // The tint is applied only on Lollipop or later; older versions keep the default drawable
        // colour.
        if (VersionUtils.isLollipopOrLater()) {
            Drawable mDrawable = loadingBar.getIndeterminateDrawable();
            if(mDrawable != null) {
                // SRC_IN replaces the drawable's colour with the resource colour while keeping its
                // alpha, so the spinner shape stays the same.
                mDrawable.setColorFilter(getResources().getColor(R.color.photo_lytics_value_color),
                        PorterDuff.Mode.SRC_IN);

                loadingBar.setIndeterminateDrawable(mDrawable);
            }
        }

        // Each message carries a complete statistics map, and every row below is set to VISIBLE or
        // GONE on each message, so a later message fully overrides an earlier one.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Unchecked cast: msg.obj must be the LinkedHashMap posted by the onResume
                // runnable, because msg.what is not checked.
                stats = (LinkedHashMap<String, String>) msg.obj;

                // The bar is hidden on every message, even when the map is empty and the container
                // stays hidden.
                loadingBar.setVisibility(View.GONE);

                // count
                photoCount = stats.get("Photos");
                // A missing key gives null, which TextUtils.isEmpty treats as empty. For example,
                // "Photos" = "0" or absent leaves the container GONE, while "Photos" = "12" shows
                // 12 and the container.
                if (!TextUtils.isEmpty(photoCount) && !photoCount.equals("0")) {
                    SelretraTextView totalCount = (SelretraTextView) findViewById(R.id.tv_total_count);
                    totalCount.setText(photoCount);

                    findViewById(R.id.lytics).setVisibility(View.VISIBLE);
                }


                // NOTES
                String notes = stats.get("Notes");
                // Notes and Notes in Decks are shown for any non-empty value, including "0",
                // unlike the count rows below, which are also hidden on "0".
                if (!TextUtils.isEmpty(notes)) {
                    showKeyValue("Notes", notes, R.id.tv_key_1, R.id.tv_value_1);
                    findViewById(R.id.kv1).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv1).setVisibility(View.GONE);
                }

                // NOTES IN DECKS
                String notes_in_decks = stats.get("Notes in Decks");
                if (!TextUtils.isEmpty(notes_in_decks)) {
                    showKeyValue("Notes in Decks", notes_in_decks, R.id.tv_key_2, R.id.tv_value_2);
                    findViewById(R.id.kv2).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv2).setVisibility(View.GONE);
                }

                // PHOTOS IN 2015
                String photos2015 = stats.get("Photos in 2015");
                // Example: "Photos in 2015" = "0" hides kv3, and "37" shows it with the label from
                // labels and the value 37.
                if (!TextUtils.isEmpty(photos2015) && !photos2015.equals("0")) {
                    showKeyValue("Photos in 2015", photos2015, R.id.tv_key_3, R.id.tv_value_3);
                    findViewById(R.id.kv3).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv3).setVisibility(View.GONE);
                }

                // PHOTOS IN 2014
                String photos2014 = stats.get("Photos in 2014");
                if (!TextUtils.isEmpty(photos2014) && !photos2014.equals("0")) {
                    showKeyValue("Photos in 2014", photos2014, R.id.tv_key_4, R.id.tv_value_4);
                    findViewById(R.id.kv4).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv4).setVisibility(View.GONE);
                }

                // CITIES
                String cities = stats.get("Cities");
                if (!TextUtils.isEmpty(cities) && !cities.equals("0")) {
                    showKeyValue("Cities", cities, R.id.tv_key_5, R.id.tv_value_5);
                    findViewById(R.id.kv5).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv5).setVisibility(View.GONE);
                }

                // COUNTRIES
                String countries = stats.get("Countries");
                if (!TextUtils.isEmpty(countries) && !countries.equals("0")) {
                    showKeyValue("Countries", countries, R.id.tv_key_6, R.id.tv_value_6);
                    findViewById(R.id.kv6).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv6).setVisibility(View.GONE);
                }

                // SELFIES
                String selfies = stats.get("Selfies");
                if (!TextUtils.isEmpty(selfies) && !selfies.equals("0")) {
                    showKeyValue("Selfies", selfies, R.id.tv_key_7, R.id.tv_value_7);
                    findViewById(R.id.kv7).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv7).setVisibility(View.GONE);
                }

                // Favorite City
                String favorite_city = stats.get("Favorite City");
                // Favorite City and Favorite Country are names, so only an empty or missing value
                // hides their row.
                if (!TextUtils.isEmpty(favorite_city)) {
                    showKeyValue("Favorite City", favorite_city, R.id.tv_key_8, R.id.tv_value_8);
                    findViewById(R.id.kv8).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv8).setVisibility(View.GONE);
                }

                // Favorite Country
                String favorite_country = stats.get("Favorite Country");
                if (!TextUtils.isEmpty(favorite_country)) {
                    showKeyValue("Favorite Country", favorite_country, R.id.tv_key_9, R.id.tv_value_9);
                    findViewById(R.id.kv9).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv9).setVisibility(View.GONE);
                }

                // Favorite Season
                String favorite_season = stats.get("Favorite Season");
                // Favorite Season also hides on the literal "0", like the count rows.
                if (!TextUtils.isEmpty(favorite_season) && !favorite_season.equals("0")) {
                    showKeyValue("Favorite Season", favorite_season, R.id.tv_key_10, R.id.tv_value_10);
                    findViewById(R.id.kv10).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.kv10).setVisibility(View.GONE);
                }
            }
        };

        Logger.logDebug("PhotoLyticsActivity", "---- stats begin ----");
        // Runs before any message is handled, so it lists stats as it stands in onCreate, not the
        // statistics loaded later in onResume.
        for(Map.Entry<String, String> entry : stats.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            Logger.logDebug("PhotoLyticsActivity", "Stats: " + key + " = " + value);
        }
        Logger.logDebug("PhotoLyticsActivity", "---- stats end ----");

        // onScrolled receives the scroll offset and toggles the title.
        scrollView.setOnScrollChangedListener(this);

        // This leaves titleView VISIBLE with empty text, which isTitleVisible counts as visible;
        // see there.
        showTitle("");
	}

	@Override
	protected void onResume() {
	    super.onResume();

        // Runs off the main thread. Every onResume starts a new Thread, so returning to the screen
        // several times can put several loads in flight; each posts its own message, and the last
        // one handled sets stats.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // The lock pairs with the one in showKeyValue. Labels are filled before the
                // message is posted, so the handler for this round finds them in place; repeated
                // puts on later resumes only overwrite the same keys.
                synchronized (labels) {
                labels.put("Photos", resources.getString(R.string.photolytics_photos));
                labels.put("Notes", resources.getString(R.string.photolytics_notes));
                labels.put("Notes in Decks", resources.getString(R.string.photolytics_notes_in_decks));
                labels.put("Photos in 2015", resources.getString(R.string.photolytics_photos_in_2015));
                labels.put("Photos in 2014", resources.getString(R.string.photolytics_photos_in_2014));
                labels.put("Countries", resources.getString(R.string.photolytics_countries));
                labels.put("Favorite Country", resources.getString(R.string.photolytics_favorite_country));
                labels.put("Cities", resources.getString(R.string.photolytics_cities));
                labels.put("Favorite City", resources.getString(R.string.photolytics_favorite_city));
                labels.put("Selfies", resources.getString(R.string.photolytics_selfies));
                labels.put("Night Photos", resources.getString(R.string.photolytics_night_photos));
                labels.put("Morning Photos", resources.getString(R.string.photolytics_morning_photos));
                labels.put("Favorite Season", resources.getString(R.string.photolytics_favorite_season));
                // These three keys map to an empty label, and none of the handler's rows use them.
                labels.put("Photos Per Month on Average", "");
                labels.put("Photos Per Week on Average", "");
                labels.put("Night Owl ?", "");
                }

                // The freshly loaded map travels with the message, and the handler swaps it in
                // for the whole map rather than filling in place. The handler and the click cases
                // always read whichever map is current.
                LinkedHashMap<String, String> loaded = DatabaseController.getStatistics(context);

                // what = 0 with the map as obj; sendToTarget queues it on the main-thread handler
                // created in onCreate.
                handler.obtainMessage(0, loaded).sendToTarget();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, including home after finishing, still falls through to the superclass, whose
		// result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
            AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");
			// The action-bar home button finishes after the exit transition where supported. The
			// back icon in onClick calls plain finish() instead.
			if (VersionUtils.isLollipopOrLater()) {
				finishAfterTransition();
			} else {
				finish();
			}
			break;
        }
        return super.onOptionsItemSelected(item);
	}

    @Override
    public void onClick(View view) {
        // A fresh list for each click, holding at most one tag.
        ArrayList<Tag> tags = new ArrayList<>();
        // Rows 1 and 2 have no case here, so a click on a row 2 view, which has this listener,
        // does nothing.
        switch (view.getId()) {
            case R.id.iv_back:
                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");
                finish();
                break;

            case R.id.tv_key_3:
            case R.id.tv_value_3:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_TotalPhotos2015");
                // If getTag returns null, only the analytics event is logged and no screen opens.
                Tag tag = DatabaseController.getTag(context, "2015", "date_taken", "year", null);
                if (tag != null) {
                    tags.add(tag);
                    openSearchResults(tags, "2015");
                }
                break;

            case R.id.tv_key_4:
            case R.id.tv_value_4:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_TotalPhotos2014");
                tag = DatabaseController.getTag(context, "2014", "date_taken", "year", null);
                if (tag != null) {
                    tags.add(tag);
                    openSearchResults(tags, "2014");
                }
                break;

            case R.id.tv_key_5:
            case R.id.tv_value_5:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_CitiesTravelled");
                // Cities and Countries open the search screen by tag type and subtype instead of a
                // single Tag.
                openSearch("location", "locality");
                break;

            case R.id.tv_key_6:
            case R.id.tv_value_6:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_ContriesTravelled");
                openSearch("location", "country");
                break;

            case R.id.tv_key_7:
            case R.id.tv_value_7:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_Selfie");
                tag = DatabaseController.getTag(context, "Selfie", "exif", "camera", null);
                if (tag != null) {
                    tags.add(tag);
                    openSearchResults(tags, "Selfie");
                }
                break;

            case R.id.tv_key_8:
            case R.id.tv_value_8:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_FavoriteCity");
                // The name comes from the current stats map and is null if the map lacks the key,
                // for example before the first message is handled. It serves both as the tag name
                // and as the result screen's title.
                String name = stats.get("Favorite City");
                tag = DatabaseController.getTag(context, name, "location", "locality", null);
                if (tag != null) {
                    tags.add(tag);
                    openSearchResults(tags, name);
                }
                break;

            case R.id.tv_key_9:
            case R.id.tv_value_9:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_FavoriteCountry");
                name = stats.get("Favorite Country");
                tag = DatabaseController.getTag(context, name, "location", "country", null);
                if (tag != null) {
                    tags.add(tag);
                    openSearchResults(tags, name);
                }
                break;

            case R.id.tv_key_10:
            case R.id.tv_value_10:
                AnalyticsTracker.logEvent(context, "Click_PhotoLytics_FavoriteSeason");
                name = stats.get("Favorite Season");
                tag = DatabaseController.getTag(context, name, "date_taken", "season", null);
                if (tag != null) {
                    tags.add(tag);
                    openSearchResults(tags, name);
                }
                break;
        }
    }

    /**
     * The ArrayList is passed through the putExtra(String, Serializable) overload. Because the
     * intent is started from the activity context, no new-task flag is needed.
     */
    private void openSearchResults(ArrayList<Tag> pTags, String title) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra("tags", pTags);
        intent.putExtra("title", title);

        context.startActivity(intent);
    }

    /**
     * Passes the tag type and subtype as string extras, such as "location" and "locality", for the
     * search screen to read.
     */
    private void openSearch(String tagType, String tagSubtype) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("tag_type", tagType);
        intent.putExtra("tag_subtype", tagSubtype);

        context.startActivity(intent);
    }

    @Override
    public final void onScrolled(int pY) {
        ActionBar actionBar;
        // The show branch needs an offset above 132 and the hide branch one below it, so an offset
        // of exactly 132 changes nothing. For example, 200 shows the title when it is hidden, and
        // 50 hides it when it is shown.
        if (pY > 132 && !isTitleVisible()) {
            String title = getString(R.string.total_photos);
            // Example: photoCount "250" gives "250 " followed by the total_photos string.
            title = photoCount + " " + title;
            showTitle(title);

        } else if (pY < 132 && isTitleVisible()) {
            actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }

            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A VISIBLE titleView counts even when its text is empty. Otherwise a non-empty action bar
     * title decides. Because onCreate calls showTitle(""), this returns true before any scroll.
     * The first scroll below 132 hides titleView, and only after that can a scroll above 132 show
     * the count.
     */
    private boolean isTitleVisible() {
        boolean value = false;
        if (titleView != null && titleView.getVisibility() == View.VISIBLE) {
            value = true;

        } else {
            ActionBar actionBar = getActionBar();
            value = actionBar != null && !TextUtils.isEmpty(actionBar.getTitle());
        }

        return value;
    }

    /**
     * Sets the same text on the action bar, if present, and on titleView, and always makes
     * titleView VISIBLE, even for an empty string.
     */
    private void showTitle(String pTitle) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(pTitle);
        }
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(pTitle);
        }
    }

    /**
     * Looks both views up by id on each call, so any row's ids work without the stored fields. The
     * label text is read from labels under its lock, since the worker thread writes that map.
     */
    private void showKeyValue(String key, String value, int keyViewId, int valueViewId) {
        SelretraTextView view = (SelretraTextView) findViewById(keyViewId);
        synchronized (labels) {
            view.setText(labels.get(key));
        }
        view = (SelretraTextView) findViewById(valueViewId);
        view.setText(value);
    }
}
