/*
 * Runs a tag search screen: a search box with autocomplete suggestions drawn from stored tags, and
 * a grid showing the tags that match the query. onCreate wires the views and starts a background
 * thread that loads tags; messageHandler then fills the autocomplete list on the main thread.
 * Typed queries, picked suggestions, the search icon and incoming intents all go through search().
 * That method matches the whole query against notes and, for multi-word queries, intersects
 * per-word matches into one combined tag. The searching flag, the two word lists and tagGroups
 * carry state between searches until clearSearch resets them.
 */
package it.selretra.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.selretra.app.R;
import it.selretra.app.adapter.TagGridAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.model.TagModel;
import it.selretra.app.util.DatabaseBackup;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.CustomToast;
import it.selretra.app.widgets.SelretraTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchActivity extends BaseActivity {

    // data
    Activity activity = null;
    /**
     * Obtained in onCreate; search() uses it to hide the soft keyboard before showing results.
     */
    private InputMethodManager inputMethodManager = null;

    // adapter
    TagGridAdapter tagAdapter = null;

    // views
    private GridView tagGrid = null;
    private Toolbar toolBar = null;

    // search
    SearchView.SearchAutoComplete searchEditText; // 搜索输入框
    /**
     * Filled by search() from the current query and moved into pendingWords in the same call, so
     * it is normally empty between searches.
     */
    ArrayList<String> searchWords = new ArrayList<>();// 搜索的多个，已经选择的词
    /**
     * Holds the words of the latest non-empty query, so a search with an empty string can re-run
     * the previous multi-word match.
     */
    private ArrayList<String> pendingWords = new ArrayList<>();  // 上次搜索的关键词列表

    private SelretraTextView searchResultTip;
    private SelretraTextView hintView;
    private SearchView searchView;
    private ImageView hintIcon;

    // data
    private List<Tag> tags = null;
    private ProgressBar loadingBar;
    /**
     * Non-null and non-empty only after a multi-word search where every word matched at least one
     * tag; the grid click handler then opens results for all groups instead of one tag.
     */
    ArrayList<List<Tag>> tagGroups = null; // matching tags for each word of a multi-word search
    /**
     * Set either to the clicked tag's term or to the comma-joined words of a combined search, and
     * sent as the results screen title.
     */
    String selectedTerm = null; // tags 关键词

    /**
     * Notes matching every group in tagGroups; its size and first image feed the combined tag
     * built in search().
     */
    private List<Note> notes = null;

    /**
     * Loaded on a background thread in onCreate and read by messageHandler to build autocomplete
     * suggestions.
     */
    private List<Tag> allTags = null;

    /**
     * True from the start of search() until clearSearch(); while true, back and toolbar navigation
     * reset the search instead of leaving the screen.
     */
    boolean searching = false;

    // message handler
    private Handler messageHandler = new Handler() {
        // The Handler is created on the main thread, so this runs there and can touch views after
        // the background load posts message 1.
        @Override
        public final void handleMessage(Message msg) {
            // handle message
            switch (msg.what) {
                case 1: {
                    loadingBar.setVisibility(View.GONE);
                    // allTags stays null if the background load produced nothing, in which case no
                    // suggestions are set.
                    if (null != allTags) {

                        List<String> tagStrs = new ArrayList<>();
                        for (Tag tag : allTags) {
                            // Tags with an empty term are skipped so the dropdown has no blank
                            // rows.
                            if (TextUtils.isEmpty(tag.term))
                                continue;

                            tagStrs.add(tag.term);
                            Logger.logDebug("SearchActivity", ">>> tag string : " + tag.term);
                        }

                        // Each suggestion is rendered with the item_tag layout; the adapter
                        // replaces any previous suggestion list.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.item_tag, tagStrs);

                        if (null != searchEditText)
                            searchEditText.setAdapter(adapter);
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that anonymous listeners and the handler can use the activity as a Context.
        this.activity = this;

        // set layout
        setContentView(R.layout.activity_search);

        loadingBar = (ProgressBar) findViewById(R.id.pb_loading_searchdata);

        // On Lollipop and later the spinner's indeterminate drawable is tinted with SRC_IN, so
        // only its opaque pixels take the colour.
        if (VersionUtils.isAtLeastLollipop()) {
            Drawable loadingDrawable = loadingBar.getIndeterminateDrawable();
            if (null != loadingDrawable) {
                loadingDrawable.setColorFilter(getResources().getColor(R.color.basic_photo_notes_color), PorterDuff.Mode.SRC_IN);
                loadingBar.setIndeterminateDrawable(loadingDrawable);
            }
        }

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // 初始化标签网格，及其适配器
        tagGrid = (GridView) findViewById(R.id.gv_tags);
        // allTags has not been loaded yet at this point; the grid gets real contents only when
        // showResults assigns tagAdapter.tags.
        tagAdapter = new TagGridAdapter(this, allTags);
        tagGrid.setAdapter(tagAdapter);
        // Grid taps open the results screen, passing either every per-word tag group or just the
        // tapped tag.
        tagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // statistic analytics
                AnalyticsTracker.logEvent(activity, "Click_SearchExplore_TagCover");

                // tagGroups similar tags
                if (null != tagGroups && tagGroups.size() > 0) {
                    // After a combined search the grid holds only the synthetic combined tag, so
                    // the tap sends all groups rather than that tag.
                    Intent intent = new Intent(activity, SearchResultActivity.class);
                    intent.putExtra("mixTags", tagGroups);
                    intent.putExtra("title", selectedTerm);
                    activity.startActivity(intent);
                } else if (null == tagGroups || tagGroups.size() == 0) {
                    // Single-tag case: the tapped tag is wrapped in a one-element list so the
                    // results screen receives the same list type as other callers.
                    Tag selectedTag = (Tag) tagAdapter.getItem(position);

                    selectedTerm = selectedTag.term;

                    ArrayList<Tag> clickedTagSet = new ArrayList<>();
                    clickedTagSet.add(selectedTag);

                    Intent intent = new Intent(activity, SearchResultActivity.class);
                    intent.putExtra("tags", clickedTagSet);
                    intent.putExtra("title", selectedTerm);
                    activity.startActivity(intent);
                }
            }
        });

        // initial views
        toolBar = (Toolbar) findViewById(R.id.tool_bar_search);
        toolBar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_venue_search));
        // Toolbar back mirrors onBackPressed: first tap clears an active search, a later tap
        // closes the screen.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // statistic analytics
                AnalyticsTracker.logEvent(activity, "Click_GlobalTopBar_Back");

                if (searching) {
                    clearSearch();
                } else {
                    // finishAfterTransition lets a shared-element or activity transition play in
                    // reverse before closing.
                    if (VersionUtils.isAtLeastLollipop()) {
                        finishAfterTransition();
                    } else {
                        finish();
                    }
                }
            }
        });

        searchResultTip = (SelretraTextView) findViewById(R.id.tv_search_result_tip);

        hintView = (SelretraTextView) findViewById(R.id.tv_search_hint);
        hintIcon = (ImageView) findViewById(R.id.iv_search_hint_icon);

        searchView = (SearchView) findViewById(R.id.search_view_tag);
        if (null != searchView) {
            // The inner text field of the SearchView is looked up by id so its text, hint,
            // listeners and dropdown can be set directly.
            searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

            searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // statistic analytics
                        AnalyticsTracker.logEvent(activity, "Type_SearchExplore_SearchWords");
                    }
                }
            });
        }

        if (null != searchEditText) {
            // Keyboard action key: searches the typed text, then closes the dropdown and empties
            // the field for the next word.
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // statistic analytics
                    AnalyticsTracker.logEvent(activity, "Click_SearchExplore_SearchKeyOnKeyboard");

                    String searchedStr = null == searchEditText ? null : searchEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(searchedStr)) {
                        // The toast appears only when the field has text and five or more words
                        // are already held; the search below still runs.
                        if (null != searchWords && searchWords.size() >= 5) {
                            new CustomToast(activity).showShortText(getResources().getString(R.string.toast_search_tag_size_limit));
                        }
                    }
                    // 从键盘去搜索，处理输入框中的字串
                    String str = (null == searchEditText) ? null : searchEditText.getText().toString().trim();
                    // The text is read again here because search() needs the raw trimmed input
                    // even when it is empty, which re-runs the previous words.
                    search(str);

                    searchEditText.dismissDropDown();

                    // Clearing the field after searching leaves the query only in pendingWords.
                    searchEditText.setText("");

                    return true;
                }
            });

            // Picking a suggestion searches that exact tag term, but is refused with a toast once
            // five or more words are held.
            searchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // statistic analytics
                    AnalyticsTracker.logEvent(activity, "Click_SearchExplore_AutoCompleteSuggestItem");

                    if (null != searchWords && searchWords.size() >= 5) {
                        new CustomToast(activity).showShortText(getResources().getString(R.string.toast_search_tag_size_limit));
                        return;
                    }

                    // The adapter is the ArrayAdapter of strings built in messageHandler, so the
                    // cast matches.
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();
                    String searchedStr = adapter.getItem(position);

                    // search the selected suggestion
                    search(searchedStr);

                    searchEditText.dismissDropDown();

                    searchEditText.setText("");
                }
            });
        }

        // handle intents
        handleIntent(getIntent());

        // init data
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Tag loading runs off the main thread; the result is handed back through message
                // 1 rather than touching views here.
                allTags = TagManager.findTagsWithLimit(DatabaseHelper.getInstance(activity).getReadableDatabase());

                // handle message to update views
                Message msg = new Message();
                msg.what = 1;
                messageHandler.sendMessage(msg);
            }
        }).start();

        String hintStr = getResources().getString(R.string.hint_search_photos);
        SpannableStringBuilder builder = new SpannableStringBuilder(hintStr);

        if (null != searchView) {
            // Keeping the SearchView expanded means the field and the magnifier icon are always
            // shown.
            searchView.setIconifiedByDefault(false);
            // The magnifier icon is made clickable and searches the current field text, trimmed,
            // without clearing it.
            ImageView imgMagnifyingGlass = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            imgMagnifyingGlass.setImageResource(R.drawable.ic_search_venue);
            imgMagnifyingGlass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // statistic analytics
                    AnalyticsTracker.logEvent(activity, "Click_SearchExplore_TopBarSearchIcon");

                    String str = (null == searchEditText) ? null : searchEditText.getText().toString().trim();
                    search(str);
                }
            });

            // Only the close button's image is replaced; its click behaviour is left to
            // SearchView.
            ImageView imgClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
            imgClose.setImageResource(R.drawable.ic_clean_venue);

            View searchBg = searchView.findViewById(R.id.search_plate);
            searchBg.setBackgroundResource(R.drawable.bg_auto_complete);
        }

        if (null != searchEditText) {
            searchEditText.setTextColor(getResources().getColor(R.color.search_photos_auto_complete_text_color));
            searchEditText.setTextSize(16);
            searchEditText.setHint(builder);
            searchEditText.setHintTextColor(getResources().getColor(R.color.auto_complete_hint_color));
            // Requesting focus here also triggers the focus listener, which logs the typing
            // analytics event.
            searchEditText.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        Logger.logDebug("SearchActivity", ">>> onResume");

        super.onResume();

        // mark the tutorial as completed
        boolean isSearchTutorialDisplayed = Prefs.loadBoolean(this, "tutorial_search_finished", false);
        // The flag is written only on the first visit; later visits find it already true.
        if (!isSearchTutorialDisplayed) {
            Prefs.saveBoolean(this, "tutorial_search_finished", true);
        }

        UmengAnalytics.onPageStart("SearchActivity");
        UmengAnalytics.onResume(activity);
    }

    @Override
    protected void onPause() {
        super.onPause();

        UmengAnalytics.onPageEnd("SearchActivity");
        UmengAnalytics.onPause(activity);
    }

    /**
     * Handles intents delivered to an existing instance the same way as the launch intent in
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hardware back follows the same rule as the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        if (searching) {
            clearSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Space key presses that reach the activity are consumed with true and only logged; all other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logDebug("SearchActivity", ">>> keyCode : " + keyCode);

        boolean ret = true;

        switch( keyCode ) {
            case KeyEvent.KEYCODE_SPACE: {
                // 在文字框，空格键按下
                Logger.logDebug("SearchActivity", "<<< space is clicked...");
                break;
            }
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    // method
    private void handleIntent(Intent intent) {
        // Three inputs are accepted: a system search query, a ready list of tags under "tags", or
        // a tag_type and tag_subtype pair looked up in the database.
        if (null != intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SEARCH.equals(action)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                search(query);
            } else {
                @SuppressWarnings("unchecked") ArrayList<Tag> t = (ArrayList<Tag>) intent.getSerializableExtra("tags");
                if (null != t) {
                    tags = t;

                    showResults();
                } else {
                    final String type = intent.getStringExtra("tag_type");
                    final String subtype = intent.getStringExtra("tag_subtype");
                    // Both fields must be non-empty; otherwise nothing is shown and the hint stays
                    // visible.
                    if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subtype)) {
                        tags = DatabaseController.getTagsByField(activity, type, subtype, null);

                        showResults();
                    }
                }
            }
        }
    }

    /**
     * Returns the screen to its idle state: no words remembered, grid and empty tip hidden, hint
     * shown.
     */
    final void clearSearch() {
        // clear flag
        searching = false;

        // Clearing pendingWords matters because search() falls back to it when called with empty
        // text.
        pendingWords.clear();
        searchWords.clear();
        tagGrid.setVisibility(View.GONE);
        searchResultTip.setVisibility(View.GONE);
        hintView.setVisibility(View.VISIBLE);
        hintIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Flow: reset previous results, split the query into words, look up tags for the whole query,
     * and when nothing matches and there are several words, intersect per-word matches into one
     * combined tag.
     */
    private void search(String str) {
        // A query equal to this fixed string writes every row of the tag table to a text file
        // before the normal search continues.
        if ("DT2F".equals(str)) {
            // dump all tags into a txt file
            Log.e("H", "File write start");

            Cursor cursor = null;
            List<Tag> tags = null;
            try {
                // All columns of every row are read and converted with TagModel.tagFromCursor; the
                // cursor is closed in finally even if reading fails.
                cursor = DatabaseHelper.getInstance(this).getReadableDatabase().query("tag", null, null, null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    tags = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        Tag item = TagModel.tagFromCursor(cursor);
                        tags.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != cursor)
                    cursor.close();
            }

            StringBuilder builder = new StringBuilder();
            builder.append("======All Tags======\n");
            builder.append("======Type======SubType======Term======\n");
            if (null != tags) {
                for (Tag tag : tags) {
                    if (null == tag) {
                        continue;
                    }
                    builder.append(tag.type).append("      ").append(tag.subtype).append("      ").append(tag.term).append("\n\n");
                }
            }

            String filename = "tag_";
            // The file goes in a directory on external storage, created with mkdirs if missing,
            // named tag_ plus the current time in milliseconds and .txt.
            String dump_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vibintags";
            File directory = new File(dump_path);
            directory.mkdirs();
            filename += Calendar.getInstance().getTimeInMillis() + ".txt";
            File reportFile = new File(directory, "/" + filename);
            try {
                reportFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String string = builder.toString();

            try {
                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(reportFile));
                out.write(string);
                out.close();
                Log.e("dump", "File write successful");
            } catch (IOException e) {
                Log.e("dump", "File write failed: " + e.toString());
            }

            Log.e("dump", "File write successful >>> " + reportFile.getAbsolutePath());
        }

        // This other fixed string triggers a database backup, after which the normal search runs
        // on the same text.
        if ("DD2F".equals(str)) {
            DatabaseBackup.backupDatabases();
        }

        // clear last search data
        if (null != tagGroups && tagGroups.size() > 0) {
            // Earlier groups are cleared so a grid tap after this search cannot reuse them.
            tagGroups.clear();
        }

        // clear
        if (null != tags && tags.size() > 0) {
            // tags may be the same list object the adapter holds after showResults, so clearing it
            // in place also empties the displayed data.
            tags.clear();
        }

        // change flag
        searching = true;

        // Any view attached to the window supplies the token needed to hide the keyboard.
        if (searchResultTip != null)
            inputMethodManager.hideSoftInputFromWindow(searchResultTip.getWindowToken(), 0);

        // 针对多选的TAG搜索
        if (!TextUtils.isEmpty(str)) {
            if (str.indexOf(" ") != -1) {
                // Splitting on one or more spaces collapses runs, so "cat  dog" gives the two
                // words cat and dog.
                String strs[] = str.split(" +");

                int size = strs.length;
                if (size > 0) {
                    for (String string : strs) {
                        searchWords.add(string);
                    }
                }
            } else {
                searchWords.add(str);
            }
        }

        // 没有结果
        if ((searchWords == null || searchWords.size() == 0)
                && (null == pendingWords || pendingWords.size() == 0)) {
            // Nothing typed now and nothing remembered from before, so the empty tip is shown
            // without touching the database.
            showEmpty();

            // clear previous searching data
            if (tagGroups != null && tagGroups.size() > 0) {
                tagGroups.clear();
            }

            return;
        }

        // New words replace the remembered ones; with empty input pendingWords is kept, so the
        // previous words are searched again.
        if (searchWords.size() > 0) {
            // 将上次搜索的条件删除
            pendingWords.clear();

            pendingWords.addAll(searchWords);
            searchWords.clear();
        }

        // search tags by the whole query
        if (!TextUtils.isEmpty(str)) {
            // The whole query, spaces included, is tried first; only when it matches nothing does
            // the per-word path below run.
            tags = DatabaseController.getTagsByNote(activity, str, 0);
        }

        if (tags == null || tags.size() == 0) {
            // The per-word path needs at least two remembered words; a single word that failed the
            // whole-query lookup ends as an empty result.
            if (pendingWords != null && pendingWords.size() > 1) {

                // tags is left empty here so that only the combined tag, if any, is added below.
                if (null == tags) {
                    tags = new ArrayList<>();
                } else if (tags.size() > 0) {
                    tags.clear();
                }

                // get all tags according to word key list
                tagGroups = new ArrayList<>();

                for (int ai = 0; ai < pendingWords.size(); ai++) {
                    // Each word is looked up alone; for "cat dog" this makes one group for cat and
                    // one for dog.
                    List<Tag> repeatTags = DatabaseController.getTagsByNote(activity, pendingWords.get(ai), 0);

                    if (null != repeatTags && repeatTags.size() > 0) {
                        tagGroups.add(repeatTags);
                    } else {
                        // One word with no tags means no note can match all words, so the loop
                        // stops and tagGroups becomes null.
                        tagGroups.clear();
                        tagGroups = null;

                        break;
                    }
                }

                // get all notes
                if (null != tagGroups && tagGroups.size() > 0) {
                    // Notes are fetched using all groups, giving those that match every word; the
                    // count is logged for debugging.
                    notes = DatabaseController.getNotesMatchingAll(activity, tagGroups);
                    Logger.logDebug("SearchActivity", ">>> notes.size : " + (null != notes ? notes.size() : 0));
                } else if (null != notes && notes.size() > 0) {
                    notes.clear();
                }

                // The combined tag exists only in memory: its term names the words, its count is
                // the matching note count, and its cover is the first note's image.
                if (null != notes && notes.size() > 0) {
                    // handle similar tags structure
                    Tag similarTag = new Tag();

                    StringBuilder similarTagNameBuilder = new StringBuilder();
                    for( String word : pendingWords ) {
                        similarTagNameBuilder.append(word).append(", ");
                    }

                    // The loop leaves a trailing comma and space; two deletions drop them, so cat
                    // and dog give "cat, dog, " and then "cat, dog".
                    similarTagNameBuilder.deleteCharAt(similarTagNameBuilder.length() - 1);
                    similarTagNameBuilder.deleteCharAt(similarTagNameBuilder.length() - 1);

                    selectedTerm = similarTagNameBuilder.toString();
                    similarTag.term = similarTagNameBuilder.toString();
                    // occurrences is set to the number of matched notes, e.g. 3 notes give 3.
                    similarTag.occurrences = Long.parseLong("" + notes.size());
                    similarTag.coverPath = notes.get(0).imagePath;

                    Logger.logDebug("SearchActivity", ">>> similar tag : " + similarTag.toString());

                    tags.add(similarTag);
                }
            }
        }

        // Either the whole-query tags, the single combined tag, or nothing decides between the
        // grid and the empty tip.
        if (tags == null || tags.size() == 0) {
            showEmpty();
        } else {
            showResults();
        }
    }

    /**
     * Shows the grid with the current tags and hides the hint and the empty tip.
     */
    private void  showResults() {
        tagGrid.setVisibility(View.VISIBLE);
        searchResultTip.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        hintIcon.setVisibility(View.GONE);
        // The adapter receives the tags list itself, so later in-place changes to tags reach the
        // grid once it is notified.
        tagAdapter.tags = tags;
        tagAdapter.notifyDataSetChanged();
    }

    /**
     * Shows only the no-result tip; the grid is hidden but its adapter data is left as it was.
     */
    private void showEmpty() {
        tagGrid.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        hintIcon.setVisibility(View.GONE);
        searchResultTip.setVisibility(View.VISIBLE);
    }
}
