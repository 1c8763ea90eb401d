package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import it.selretra.app.R;
import it.selretra.app.activity.PhotolyticsSearchResultActivity;
import it.selretra.app.activity.SearchActivityTest;
import it.selretra.app.bean.Note;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;

/** J14: the PhotoLytics dashboard counts the tagged notes, and a month page opens their results. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLyticsFragmentTest {

    private final List<ServiceController<SearchResultService>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<SearchResultService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void dashboardCountsTaggedNotesAndMonthPageOpensThem() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        Note rome = SvcTestSupport.addNote("a.png", now - 2 * 24 * 3600 * 1000L, 41.9, 12.5);
        Note selfie = SvcTestSupport.addNote("b.png", now - 24 * 3600 * 1000L, 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        for (Note note : Arrays.asList(rome, selfie)) {
            TagManager.addTagToNote(db, note, month, "date_taken", "month", "en_US");
            TagManager.addTagToNote(db, note, "Selfie", "exif", "camera", "en_US");
        }
        TagManager.addTagToNote(db, rome, "Christmas Day", "holiday", "holiday", "en_US");
        ContentValues location = new ContentValues();
        location.put("note_id", rome.noteId);
        location.put("language", Locale.getDefault().toString());
        location.put("country", "Italy");
        location.put("locality", "Rome");
        AddressManager.insertNoteLocation(db, location);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PhotoLyticsFragment()).commitNow();
        final View content = host.findViewById(R.id.lytics);
        SvcTestSupport.waitFor("the dashboard", () -> content.getVisibility() == View.VISIBLE, 10000);

        assertEquals("2", text(host.findViewById(R.id.layout_total), R.id.vtv_total_num));
        assertEquals("1 country  1 city", text(host.findViewById(R.id.layout_travelled), R.id.vtv_info));
        assertEquals("Christmas Day", text(host.findViewById(R.id.layout_holiday), R.id.vtv_cover_title));
        assertEquals("2 photos", text(host.findViewById(R.id.layout_selfies), R.id.vtv_selfie_counter));
        View monthly = host.findViewById(R.id.layout_monthly);
        assertEquals("2 photos", text(monthly, R.id.vtv_info));

        ViewPager months = (ViewPager) monthly.findViewById(R.id.viewpager);
        View page = (View) months.getAdapter().instantiateItem(months, months.getCurrentItem());
        page.findViewById(R.id.civ_icon).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PhotolyticsSearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, intent.getIntExtra("header", -1));

        PhotolyticsSearchResultActivity results = Robolectric.buildActivity(PhotolyticsSearchResultActivity.class, intent)
                .setup().get();
        SearchActivityTest.runSearch(services);
        assertEquals(Arrays.asList(selfie, rome), SearchActivityTest.shownNotes(results));
    }

    private static String text(View section, int id) {
        return ((TextView) section.findViewById(id)).getText().toString();
    }
}
