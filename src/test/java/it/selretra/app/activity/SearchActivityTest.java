/*
 * Covers tag search. The home menu's search item opens SearchActivity, where typing a query and
 * pressing the keyboard's search key lists the matching tags. Tapping a tag opens
 * SearchResultActivity, whose grid, once runSearch has run, shows the tagged notes newest first.
 * The @Before method builds three notes a day apart, tags two of them beach and one of those
 * sunset as well. That lets the tests check single-word matches, the all-words match and an
 * untagged note staying out. Other tests cover a blank query and a listing by tag type and subtype
 * taken from intent extras.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.service.SvcTestSupport;

/** A tag search from the home menu's SearchActivity shows the tagged notes in SearchResultActivity's grid. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends SearchResultTestCase {

    /**
     * One day in milliseconds, 86,400,000. Because DAY is a long, multiples such as 3 * DAY are
     * computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Note beachAndSunset;
    private Note beachOnly;

    @Before
    public void notes() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        // Ages of three, two and one days make a.png the oldest and c.png the newest.
        beachAndSunset = SvcTestSupport.addNote("a.png", now - 3 * DAY, 0, 0);
        beachOnly = SvcTestSupport.addNote("b.png", now - 2 * DAY, 0, 0);
        SvcTestSupport.addNote("c.png", now - DAY, 0, 0);
        // c.png gets no tag, so no search here should return it.
        tag("beach", "user_input", "name", beachAndSunset, beachOnly);
        tag("sunset", "user_input", "name", beachAndSunset);
    }

    @Test
    public void tagSearchShowsTaggedNotesInResultsGrid() throws Exception {
        MainActivity home = HomeTestSupport.launch(3).get();
        HomeTestSupport.menu(home, R.id.item_global_search);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        // A prefix of a tag term is enough to list that tag.
        type(search, "bea");

        GridView tags = (GridView) search.findViewById(R.id.gv_tags);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("beach", ((Tag) tags.getAdapter().getItem(0)).term);

        List<Note> shown = openResults(search, tags);
        assertEquals(2, shown.size());
        // Results are newest first, so the two-day-old note precedes the three-day-old one.
        assertEquals(beachOnly, shown.get(0));
        assertEquals(beachAndSunset, shown.get(1));
    }

    @Test
    public void matchAllLeavesOutNoteMissingOneWord() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Two words give a single combined tag row that counts only notes carrying both.
        type(search, "beach sunset");

        GridView tags = (GridView) search.findViewById(R.id.gv_tags);
        Tag mix = (Tag) tags.getAdapter().getItem(0);
        assertEquals("beach, sunset", mix.term);
        // occurrences is 1 because only a.png has both tags.
        assertEquals(1, mix.occurrences);

        List<Note> shown = openResults(search, tags);
        assertEquals(1, shown.size());
        assertEquals(beachAndSunset, shown.get(0));
    }

    @Test
    public void emptyQueryStartsNoSearch() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A whitespace-only query counts as empty: the tag grid stays hidden, the tip shows and no
        // activity is started.
        type(search, "   ");

        assertEquals(View.GONE, search.findViewById(R.id.gv_tags).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_search_result_tip).getVisibility());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void typeAndSubtypeListingShowsOnlyThatSubtype() throws Exception {
        // Locality and country tags on the same note check that the subtype extra filters the
        // country out.
        tag("Rome", "location", "locality", beachOnly);
        tag("Italy", "location", "country", beachOnly);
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
        // Idling runs the work the editor action queued, so the tag grid is filled before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first tag cell, opens the results screen it starts, runs the search and returns the grid's notes. */
    private List<Note> openResults(SearchActivity search, GridView tags) {
        tags.performItemClick(null, 0, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // The results grid stays empty until runSearch has run the search.
        runSearch();
        return shownNotes(results);
    }
}
