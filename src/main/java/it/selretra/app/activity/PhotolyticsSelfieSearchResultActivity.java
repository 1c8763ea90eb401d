/*
 * Shows selfie search results with header kind 1 and a fixed title and pink share cover. onCreate
 * wires the toolbar like the general search activity and starts SearchResultService when tags are
 * given. It then records the newest media id. Each onResume queries notes for media between that
 * recorded id and the current newest id, broadcasts them as "create_selfie", and queues the
 * "Selfie" tag term for their note ids. It then moves the recorded id forward, so the next resume
 * only looks at media added since.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import it.selretra.app.R;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.NoteManager;
import it.selretra.app.fragment.SearchResultGridLayoutFragment;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.loader.SearchResultDataLoader;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.TagSaveService;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;

public class PhotolyticsSelfieSearchResultActivity extends PhotolyticsBaseSearchResultActivity {
    private final static String TAG = "PhotolyticsSelfieSearchResultActivity";

    //The tags related with this search result
    private ArrayList<Tag> tags = null;

    /**
     * Lower bound of the media range handled by onResume. It is set at the end of onCreate and
     * advanced on every resume.
     */
    private long startMediaId = 0;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photolytics_search_result);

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

        ColorDrawable calendarBG = new ColorDrawable(getResources().getColor(R.color.photolytics_selfies_bg));
        toolbar.setBackgroundDrawable(calendarBG);

        // The selfie color is assigned first and then hidden at alpha 0, so the toolbar starts
        // transparent.
        toolbar.getBackground().setAlpha(0);

        titleView = (SelretraTextView) findViewById(R.id.vtv_bar_title);

        Intent dataIntent = getIntent();
        tags = (ArrayList<Tag>) dataIntent.getSerializableExtra("tags");

        // Without tags, resultSource stays unassigned here and the service is not started.
        if (tags != null && tags.size() > 0) {
            resultSource = new SearchResultDataLoader.TagSearchParams();
            resultSource.tags = tags;

            Intent sintent = new Intent(PhotolyticsSelfieSearchResultActivity.this, SearchResultService.class);
            sintent.putExtra("tags", tags);
            startService(sintent);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SearchResultGridLayoutFragment gridLayoutFragment = new SearchResultGridLayoutFragment();
        Bundle b = new Bundle();
        b.putInt("rows", 3);
        // Header kind is fixed at 1, the same value the general search activity treats as selfies.
        b.putInt("header", 1);
        b.putString("share_cover_title", getResources().getString(R.string.photolytics_selfie_title));
        b.putInt("share_cover_drawable", 0);
        b.putInt("share_cover_color", Color.argb(255, 239, 97, 145));
        gridLayoutFragment.setArguments(b);
        gridLayoutFragment.setSelectionListener(this);
        gridLayoutFragment.setProgressListener(this);
        ft.replace(R.id.main, gridLayoutFragment).commit();

        bottomBar = findViewById(R.id.add_quick_note);
        bottomBar.setOnClickListener(PhotolyticsSelfieSearchResultActivity.this);

        // The snapshot is taken last in onCreate, so the onResume that follows right after usually
        // finds little or nothing new.
        startMediaId = DatabaseController.getLastMediaId(PhotolyticsSelfieSearchResultActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Upper bound of this pass, read fresh on every resume.
        long endMediaId = DatabaseController.getLastMediaId(PhotolyticsSelfieSearchResultActivity.this);
        Logger.logDebug(TAG, ">>> startMediaId : " + startMediaId + ", lastMediaId : " + endMediaId);

        SQLiteDatabase db = DatabaseHelper.getInstance(PhotolyticsSelfieSearchResultActivity.this).getReadableDatabase();

        // The same range is queried twice: ids for tagging and full Note objects for the
        // broadcast.
        ArrayList<String> noteIds = NoteManager.getNoteIdsByMediaIdRange(db, startMediaId, endMediaId);
        Logger.logDebug(TAG, ">>> noteIds.size : " + noteIds.size());

        ArrayList<Note> selfieNotes = NoteManager.getNotesByMediaIdRange(db, startMediaId, endMediaId);
        // The broadcast is sent only when at least one note falls in the range.
        if (selfieNotes != null && selfieNotes.size() > 0) {
            DBBroadcastIntent mIntent = new DBBroadcastIntent("create_selfie", "Note", selfieNotes);
            context.sendBroadcast(mIntent);
        }

        if (noteIds.size() > 0) {
            // Queues the term "Selfie" with the values "exif" and "camera" for every note id in
            // the range.
            TagSaveService.enqueueTagTerm(PhotolyticsSelfieSearchResultActivity.this, noteIds,
                    "exif", "camera", "Selfie");
        }

        // Advancing the bound keeps the next resume from broadcasting or tagging the same media
        // again. For example, start 100 and newest 105 are handled, and start becomes 105.
        startMediaId = endMediaId;
    }

    @Override
    public void onProgress(float progress) {
        super.onProgress(progress);
        // The title is always the fixed selfie string, whatever the progress value.
        titleView.setText(getResources().getString(R.string.photolytics_selfie_title));
    }
}
