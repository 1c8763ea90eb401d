/*
 * Opens PhotolyticsSearchResultActivity on a holiday tag covering two notes, using the
 * SearchResultTestCase helpers to run the search and read the grid. It checks newest-first order
 * and the oldest-first sort from the toolbar popup. It checks that select mode hides the bar title
 * and that back restores the title without finishing. It ends with the shared select, add-to-deck,
 * note and delete actions.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.service.SvcTestSupport;

/** A PhotoLytics result screen sorts its grid, leaving select mode brings its title back, and the select-mode actions work. */
@RunWith(RobolectricTestRunner.class)
public class PhotolyticsBaseSearchResultActivityTest extends SearchResultTestCase {

    @Test
    public void sortsSelectsAndActsOnTheSelection() throws Exception {
        SvcTestSupport.install();
        Note older = SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 2000, 0, 0);
        Note newer = SvcTestSupport.addNote("b.png", System.currentTimeMillis() - 1000, 0, 0);
        Intent intent = new Intent(SvcTestSupport.app(), PhotolyticsSearchResultActivity.class)
                .putExtra("tags", tag("Christmas Day", "holiday", "holiday", older, newer))
                .putExtra("header", 2);
        PhotolyticsSearchResultActivity activity = Robolectric.buildActivity(PhotolyticsSearchResultActivity.class, intent)
                .setup().get();
        // The grid holds no notes until runSearch, so no order is read before it.
        runSearch();
        assertEquals(Arrays.asList(newer, older), shownNotes(activity));

        sortMenu(activity, R.id.tool_bar).getContentView().findViewById(R.id.rb_sort_by_oldest).performClick();
        assertEquals(Arrays.asList(older, newer), shownNotes(activity));

        menu(activity, R.id.tool_bar, R.id.item_mutli_select);
        assertEquals(View.GONE, activity.findViewById(R.id.vtv_bar_title).getVisibility());
        activity.onBackPressed();
        // Idling the main looper runs whatever the back press queued, so the title check sees its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vtv_bar_title).getVisibility());
        assertEquals(false, activity.isFinishing());

        selectAddToDeckNoteAndDelete(activity, R.id.tool_bar, newer, older);
    }
}
