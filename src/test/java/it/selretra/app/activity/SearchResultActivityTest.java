/*
 * Robolectric tests of the results screen. Each test installs the test fixtures through
 * SvcTestSupport.install and adds notes timed relative to now. open() then builds the screen from
 * intent extras and runs SearchResultService on the last intent that screen started. shownNotes
 * reads back the grid after the main looper is idle. Sorting and the unfiled-only filter go
 * through the popup that the toolbar's item_menu opens, and they act on the grid that is already
 * loaded.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.R;
import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;

/** The results screen's rows, sort and unfiled-only options, select-mode actions, moment and this-day searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest extends SearchResultTestCase {

    /**
     * One day in milliseconds, 86,400,000. The 1000L factor makes the last product long, so sums
     * such as 365 * DAY stay long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void rowsSortAndUnfiledOnlyChangeTheGrid() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        // The three notes are three, two and one day old, so newest-first order is recent, filed,
        // old.
        Note old = SvcTestSupport.addNote("a.png", now - 3 * DAY, 0, 0);
        Note filed = SvcTestSupport.addNote("b.png", now - 2 * DAY, 0, 0);
        Note recent = SvcTestSupport.addNote("c.png", now - DAY, 0, 0);
        ArrayList<Tag> trip = tag("trip", "user_input", "name", old, filed, recent);
        // Only filed goes into a deck, so the unfiled-only option later removes just that note.
        HomeTestSupport.fileInNewDeck(SvcTestSupport.app(), "Holidays", filed);

        SearchResultActivity activity = open(new Intent().putExtra("tags", trip).putExtra("title", "trip"));
        // Switching to the five-column grid keeps the newest-first order that the search
        // delivered.
        activity.findViewById(R.id.rb_grid5).performClick();
        assertEquals(Arrays.asList(recent, filed, old), shownNotes(activity));
        assertEquals(5, ((GridView) activity.findViewById(R.id.gv_photos)).getNumColumns());

        // Oldest-first reverses the grid: old, filed, recent.
        sortMenu(activity, R.id.tool_bar_search_result).getContentView().findViewById(R.id.rb_sort_by_oldest).performClick();
        assertEquals(Arrays.asList(old, filed, recent), shownNotes(activity));

        // The unfiled checkbox keeps the oldest-first order and removes filed, leaving old and
        // recent.
        sortMenu(activity, R.id.tool_bar_search_result).getContentView().findViewById(R.id.cb_unfiled_photos).performClick();
        assertEquals(Arrays.asList(old, recent), shownNotes(activity));
    }

    @Test
    public void selectedResultsGoToDecksTakeAQuickNoteAndAreDeleted() throws Exception {
        SvcTestSupport.install();
        Note older = SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 2 * DAY, 0, 0);
        Note newer = SvcTestSupport.addNote("b.png", System.currentTimeMillis() - DAY, 0, 0);
        // Two days old against one day old, so newer is shown first. The shared helper relies on
        // that order.
        SearchResultActivity activity = open(new Intent().putExtra("tags", tag("trip", "user_input", "name", older, newer)));
        selectAddToDeckNoteAndDelete(activity, R.id.tool_bar_search_result, newer, older);
    }

    @Test
    public void momentAndThisDayInHistoryShowTheirNotes() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        Note lastYear = SvcTestSupport.addNote("a.png", now - 365 * DAY, 0, 0);
        Note inMoment = SvcTestSupport.addNote("b.png", now - 3 * DAY, 0, 0);
        // Taken one second ago, so it falls today and inside no window that ends before now.
        Note today = SvcTestSupport.addNote("c.png", now - 1000, 0, 0);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // taken at midnight: today, not before it
        Note atMidnight = SvcTestSupport.addNote("d.png", midnight.getTimeInMillis(), 0, 0);
        Moment moment = new Moment();
        // The window runs from four days ago to two days ago, so only inMoment (three days old)
        // falls inside it.
        moment.startTime = now - 4 * DAY;
        moment.endTime = now - 2 * DAY;
        assertEquals(Arrays.asList(inMoment),
                shownNotes(open(new Intent().putExtra("search_for_moment", true).putExtra("moment", moment))));

        // All three notes carry the holiday tag. Today's note and the one at midnight fall on the
        // current day, so the this-day-in-history search keeps only lastYear.
        ArrayList<Tag> christmas = tag("Christmas Day", "holiday", "holiday", lastYear, today, atMidnight);
        assertEquals(Arrays.asList(lastYear),
                shownNotes(open(new Intent().putExtra("tags", christmas).putExtra("search_for_taoday_in_history", true))));
    }

    @Test
    public void momentSearchWithoutMomentStopsTheScreen() throws Exception {
        SvcTestSupport.install();
        // The moment search flag is set without a moment extra.
        Intent intent = new Intent(SvcTestSupport.app(), SearchResultActivity.class).putExtra("search_for_moment", true);
        // Only create() runs here, because the screen is expected to finish during onCreate before
        // any search starts.
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        // No SearchResultService intent was started, so runSearch would have nothing to run.
        assertTrue(SvcTestSupport.started(SearchResultService.class).isEmpty());
    }

    /** Starts the results screen with the search extras and runs the search it asks for. */
    private SearchResultActivity open(Intent extras) {
        // setClass gives the bare test intent a target. setup() drives the screen through create,
        // start and resume, and that start sends the service intent.
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class,
                extras.setClass(SvcTestSupport.app(), SearchResultActivity.class)).setup().get();
        // The last SearchResultService intent is the one this screen just sent, and runSearch
        // serves it before the grid is read.
        runSearch();
        return activity;
    }
}
