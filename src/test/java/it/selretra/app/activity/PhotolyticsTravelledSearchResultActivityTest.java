/*
 * Places two notes in different Italian cities and opens the travelled result screen for Italy.
 * The first page is a staggered grid: row 0 is a header counting the cities, and row 1 holds one
 * tile per city. The tile titles are sorted before comparing, so their order does not matter.
 * After runSearch, moving the ViewPager to page 1 shows the country's notes, newer first.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.etsy.android.grid.StaggeredGridView;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.service.SvcTestSupport;

/** A travelled country opens its city groups page, then the grid of the country's notes. */
@RunWith(RobolectricTestRunner.class)
public class PhotolyticsTravelledSearchResultActivityTest extends SearchResultTestCase {

    @Test
    public void showsCityGroupsThenTheCountryGrid() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        Note rome = SvcTestSupport.addNote("a.png", now - 2000, 41.9, 12.5);
        Note milan = SvcTestSupport.addNote("b.png", now - 1000, 45.5, 9.2);
        locate(rome, "Italy", "Rome");
        locate(milan, "Italy", "Milan");

        Intent intent = new Intent(SvcTestSupport.app(), PhotolyticsTravelledSearchResultActivity.class).putExtra("country", "Italy");
        final PhotolyticsTravelledSearchResultActivity activity = Robolectric
                .buildActivity(PhotolyticsTravelledSearchResultActivity.class, intent).setup().get();
        // The city groups grid exists only after loading, so the view itself is awaited before it
        // is cast and read.
        SvcTestSupport.waitFor("the city groups", () -> activity.findViewById(R.id.staggered_gridview) != null, 10000);

        StaggeredGridView cities = (StaggeredGridView) activity.findViewById(R.id.staggered_gridview);
        ListAdapter rows = cities.getAdapter();
        View header = rows.getView(0, null, cities);
        assertEquals("2 cities", ((TextView) header.findViewById(R.id.vtv_counter)).getText().toString());
        assertEquals(2, rows.getCount());
        // Both city tiles sit inside the single row view at position 1, so its children are walked
        // for their titles.
        ViewGroup row = (ViewGroup) rows.getView(1, null, cities);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(((TextView) row.getChildAt(i).findViewById(R.id.vtv_title)).getText().toString());
        }
        // Sorting makes the check independent of tile order.
        Collections.sort(names);
        assertEquals(Arrays.asList("Milan", "Rome"), names);

        runSearch();
        ((ViewPager) activity.findViewById(R.id.main)).setCurrentItem(1);
        // Milan's note is newer by a second, so it comes first.
        assertEquals(Arrays.asList(milan, rome), shownNotes(activity));
    }
}
