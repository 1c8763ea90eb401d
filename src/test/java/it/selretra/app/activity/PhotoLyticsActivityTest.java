/*
 * Loads PhotoLyticsActivity over notes created in the test. It waits until the statistics
 * container becomes visible before reading any row, because the statistics load after setup
 * returns. The first test checks the total, a notes row that counts only the note with text, and a
 * row that stays hidden. The second adds a Selfie tag after the first load and checks that a pause
 * and resume reloads the rows and reveals the selfies row.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SvcTestSupport;

/** The older statistics screen shows its key/value rows once the statistics are loaded. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLyticsActivityTest {

    @Test
    public void showsItsRows() throws Exception {
        SvcTestSupport.install();
        SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 1000, 0, 0);
        Note noted = SvcTestSupport.addNote("b.png", System.currentTimeMillis(), 0, 0);
        noted.text = "a note";
        // Only one of the two notes gets text, so the notes row reads 1 against a total of 2.
        DatabaseController.saveNote(SvcTestSupport.app(), noted, null);

        final PhotoLyticsActivity activity = Robolectric.buildActivity(PhotoLyticsActivity.class).setup().get();
        // Rows are read only once the lytics container is visible, the signal the test uses for a
        // finished load.
        SvcTestSupport.waitFor("the rows", () -> activity.findViewById(R.id.lytics).getVisibility() == View.VISIBLE, 10000);

        assertEquals("2", text(activity, R.id.tv_total_count));
        assertEquals(activity.getString(R.string.photolytics_notes), text(activity, R.id.tv_key_1));
        assertEquals("1", text(activity, R.id.tv_value_1));
        // Rows with nothing to show for these notes stay GONE; kv3 is one of them.
        assertEquals(View.GONE, activity.findViewById(R.id.kv3).getVisibility());
    }

    @Test
    public void rowEmptyOnOneLoadShowsOnTheNext() throws Exception {
        SvcTestSupport.install();
        Note selfie = SvcTestSupport.addNote("a.png", System.currentTimeMillis(), 0, 0);
        ActivityController<PhotoLyticsActivity> screen = Robolectric.buildActivity(PhotoLyticsActivity.class).setup();
        final PhotoLyticsActivity activity = screen.get();
        SvcTestSupport.waitFor("the rows", () -> activity.findViewById(R.id.lytics).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, activity.findViewById(R.id.kv7).getVisibility());

        // The tag is written straight into the database, behind the screen's back, so only a
        // reload can show it.
        TagManager.addTagToNote(DatabaseHelper.getInstance(activity).getWritableDatabase(), selfie, "Selfie", "exif", "camera",
                Locale.getDefault().toString());
        // The pause and resume are what trigger the second load that picks up the new tag.
        screen.pause().resume();
        SvcTestSupport.waitFor("the selfies row", () -> activity.findViewById(R.id.kv7).getVisibility() == View.VISIBLE, 10000);
        assertEquals("1", text(activity, R.id.tv_value_7));
    }

    private static String text(PhotoLyticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
