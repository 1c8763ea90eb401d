package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;

/** J14: a PhotoLytics result screen sorts its grid, and leaving select mode brings its title back. */
@RunWith(RobolectricTestRunner.class)
public class PhotolyticsBaseSearchResultActivityTest {

    private final List<ServiceController<SearchResultService>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<SearchResultService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void sortsAndLeavesSelectModeWithTitle() throws Exception {
        SvcTestSupport.install();
        Note older = SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 2000, 0, 0);
        Note newer = SvcTestSupport.addNote("b.png", System.currentTimeMillis() - 1000, 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        for (Note note : Arrays.asList(older, newer)) {
            TagManager.addTagToNote(db, note, "Christmas Day", "holiday", "holiday", "en_US");
        }
        ArrayList<Tag> tags = new ArrayList<Tag>();
        tags.add(DatabaseController.getTag(SvcTestSupport.app(), "Christmas Day", "holiday", "holiday", null));
        Intent intent = new Intent(SvcTestSupport.app(), PhotolyticsSearchResultActivity.class).putExtra("tags", tags)
                .putExtra("header", 2);
        PhotolyticsSearchResultActivity activity = Robolectric.buildActivity(PhotolyticsSearchResultActivity.class, intent)
                .setup().get();
        SearchActivityTest.runSearch(services);
        assertEquals(Arrays.asList(newer, older), SearchActivityTest.shownNotes(activity));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        activity.onMenuItemClick(toolbar.getMenu().findItem(R.id.item_menu));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(SvcTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.rb_sort_by_oldest).performClick();
        assertEquals(Arrays.asList(older, newer), SearchActivityTest.shownNotes(activity));

        activity.onMenuItemClick(toolbar.getMenu().findItem(R.id.item_mutli_select));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.vtv_bar_title).getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vtv_bar_title).getVisibility());
        assertEquals(false, activity.isFinishing());
    }
}
