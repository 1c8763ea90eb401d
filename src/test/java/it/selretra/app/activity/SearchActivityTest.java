package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;

/** J12 and J13: a tag search from SearchActivity shows the tagged notes in SearchResultActivity's grid. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private final List<ServiceController<SearchResultService>> services = new ArrayList<>();
    private Note beachAndSunset;
    private Note beachOnly;

    @Before
    public void notes() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        beachAndSunset = SvcTestSupport.addNote("a.png", now - 3 * DAY, 0, 0);
        beachOnly = SvcTestSupport.addNote("b.png", now - 2 * DAY, 0, 0);
        SvcTestSupport.addNote("c.png", now - DAY, 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        TagManager.addTagToNote(db, beachAndSunset, "beach", "user_input", "name", "en_US");
        TagManager.addTagToNote(db, beachAndSunset, "sunset", "user_input", "name", "en_US");
        TagManager.addTagToNote(db, beachOnly, "beach", "user_input", "name", "en_US");
    }

    @After
    public void stopServices() {
        for (ServiceController<SearchResultService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void tagSearchShowsTaggedNotesInResultsGrid() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, "bea");

        GridView tags = (GridView) search.findViewById(R.id.gv_tags);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("beach", ((Tag) tags.getAdapter().getItem(0)).term);

        List<Note> shown = openResults(search, tags);
        assertEquals(2, shown.size());
        assertEquals(beachOnly, shown.get(0));
        assertEquals(beachAndSunset, shown.get(1));
    }

    @Test
    public void matchAllLeavesOutNoteMissingOneWord() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, "beach sunset");

        GridView tags = (GridView) search.findViewById(R.id.gv_tags);
        Tag mix = (Tag) tags.getAdapter().getItem(0);
        assertEquals("beach, sunset", mix.term);
        assertEquals(1, mix.occurrences);

        List<Note> shown = openResults(search, tags);
        assertEquals(1, shown.size());
        assertEquals(beachAndSunset, shown.get(0));
    }

    @Test
    public void emptyQueryStartsNoSearch() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, "   ");

        assertEquals(View.GONE, search.findViewById(R.id.gv_tags).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_search_result_tip).getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void typeAndSubtypeListingShowsOnlyThatSubtype() throws Exception {
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        TagManager.addTagToNote(db, beachOnly, "Rome", "location", "locality", "en_US");
        TagManager.addTagToNote(db, beachOnly, "Italy", "location", "country", "en_US");
        Intent intent = new Intent(SvcTestSupport.app(), SearchActivity.class)
                .putExtra("tag_type", "location").putExtra("tag_subtype", "locality");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        GridView tags = (GridView) search.findViewById(R.id.gv_tags);
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("Rome", ((Tag) tags.getAdapter().getItem(0)).term);
    }

    /** Types the query in the search field and presses the keyboard's search key. */
    static void type(SearchActivity search, String query) {
        SearchView searchView = (SearchView) search.findViewById(R.id.search_view_tag);
        SearchView.SearchAutoComplete field = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first tag cell, opens the results screen it starts, runs the search and returns the grid's notes. */
    private List<Note> openResults(SearchActivity search, GridView tags) {
        tags.performItemClick(null, 0, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        runSearch(services);
        return shownNotes(results);
    }

    /** Runs SearchResultService on the last intent a screen started it with. */
    public static void runSearch(List<ServiceController<SearchResultService>> services) {
        List<Intent> started = SvcTestSupport.started(SearchResultService.class);
        services.add(Robolectric.buildService(SearchResultService.class, started.get(started.size() - 1)).create()
                .startCommand(0, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notes the results grid (gv_photos) of the screen shows, in order. */
    public static List<Note> shownNotes(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.gv_photos)).getAdapter();
        List<Note> notes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Note) notes.add((Note) adapter.getItem(i));
        }
        return notes;
    }
}
