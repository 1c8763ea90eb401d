package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import com.etsy.android.grid.StaggeredGridView;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;

/** J14: a travelled country opens its city groups page, then the grid of the country's notes. */
@RunWith(RobolectricTestRunner.class)
public class PhotolyticsTravelledSearchResultActivityTest {

    private final List<ServiceController<SearchResultService>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<SearchResultService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void showsCityGroupsThenTheCountryGrid() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        Note rome = SvcTestSupport.addNote("a.png", now - 2000, 41.9, 12.5);
        Note milan = SvcTestSupport.addNote("b.png", now - 1000, 45.5, 9.2);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        String language = Locale.getDefault().toString();
        for (Note note : Arrays.asList(rome, milan)) {
            String city = note == rome ? "Rome" : "Milan";
            TagManager.addTagToNote(db, note, "Italy", "location", "country", language);
            TagManager.addTagToNote(db, note, city, "location", "locality", language);
            ContentValues location = new ContentValues();
            location.put("note_id", note.noteId);
            location.put("language", language);
            location.put("country", "Italy");
            location.put("locality", city);
            AddressManager.insertNoteLocation(db, location);
        }

        Intent intent = new Intent(SvcTestSupport.app(), PhotolyticsTravelledSearchResultActivity.class).putExtra("country", "Italy");
        final PhotolyticsTravelledSearchResultActivity activity = Robolectric
                .buildActivity(PhotolyticsTravelledSearchResultActivity.class, intent).setup().get();
        SvcTestSupport.waitFor("the city groups", () -> activity.findViewById(R.id.staggered_gridview) != null, 10000);

        StaggeredGridView cities = (StaggeredGridView) activity.findViewById(R.id.staggered_gridview);
        ListAdapter rows = cities.getAdapter();
        View header = rows.getView(0, null, cities);
        assertEquals("2 cities", ((TextView) header.findViewById(R.id.vtv_counter)).getText().toString());
        assertEquals(2, rows.getCount());
        ViewGroup row = (ViewGroup) rows.getView(1, null, cities);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(((TextView) row.getChildAt(i).findViewById(R.id.vtv_title)).getText().toString());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("Milan", "Rome"), names);

        SearchActivityTest.runSearch(services);
        ((ViewPager) activity.findViewById(R.id.main)).setCurrentItem(1);
        assertEquals(Arrays.asList(milan, rome), SearchActivityTest.shownNotes(activity));
    }
}
