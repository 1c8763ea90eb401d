/*
 * Drives the home screen's PhotoLytics dashboard under Robolectric and reads each of its sections
 * by view id. Notes are seeded with SvcTestSupport and then tagged and placed with the inherited
 * tag and locate helpers, before the dashboard toggle is clicked. Clicks on the country, selfie
 * and month sections are checked through the next started intent. The month intent is then
 * replayed into a result activity, whose search output is compared with the seeded notes. The
 * second test detaches and reattaches the dashboard fragment to check that its rebuilt view is
 * filled again.
 */
package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.R;
import it.selretra.app.activity.HomeTestSupport;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.activity.PhotolyticsSearchResultActivity;
import it.selretra.app.activity.PhotolyticsSelfieSearchResultActivity;
import it.selretra.app.activity.SearchResultTestCase;
import it.selretra.app.bean.Note;
import it.selretra.app.service.SvcTestSupport;

/** The home toggle opens the PhotoLytics dashboard, which counts the tagged notes; a month page opens their results. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLyticsFragmentTest extends SearchResultTestCase {

    @Test
    public void dashboardCountsTaggedNotesAndMonthPageOpensThem() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        // Rome is two days old and selfie one day old, so selfie is the newer note, which sets the
        // newest-first order expected at the end.
        Note rome = SvcTestSupport.addNote("a.png", now - 2 * 24 * 3600 * 1000L, 41.9, 12.5);
        Note selfie = SvcTestSupport.addNote("b.png", now - 24 * 3600 * 1000L, 0, 0);
        // The tag term is the current month's full English name from the pattern "MMMM". Both
        // notes carry it, which the monthly section's "2 photos" relies on.
        String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        tag(month, "date_taken", "month", rome, selfie);
        // Both notes get the Selfie camera tag, which gives the selfie counter "2 photos". Only
        // rome gets the holiday tag that the holiday cover shows.
        tag("Selfie", "exif", "camera", rome, selfie);
        tag("Christmas Day", "holiday", "holiday", rome);
        // Only rome has a place, so the travelled section reads one country and one city, and its
        // first country page leads to "Italy".
        locate(rome, "Italy", "Rome");

        MainActivity host = HomeTestSupport.launch(2).get();
        host.findViewById(R.id.rb_photo_lytics).performClick();
        // The dashboard fills asynchronously. This polls for up to 10000 ms until R.id.lytics
        // exists and is visible, and every read below depends on that.
        SvcTestSupport.waitFor("the dashboard", () -> host.findViewById(R.id.lytics) != null
                && host.findViewById(R.id.lytics).getVisibility() == View.VISIBLE, 10000);

        // The total counts both seeded notes.
        assertEquals("2", text(host.findViewById(R.id.layout_total), R.id.vtv_total_num));
        View travelled = host.findViewById(R.id.layout_travelled);
        assertEquals("1 country  1 city", text(travelled, R.id.vtv_info));
        ViewPager countries = (ViewPager) travelled.findViewById(R.id.viewpager);
        ((View) countries.getAdapter().instantiateItem(countries, 0)).findViewById(R.id.civ_country).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each later call sees
        // only the starts that follow.
        assertEquals("Italy", shadowOf(host).getNextStartedActivity().getStringExtra("country"));
        assertEquals("Christmas Day", text(host.findViewById(R.id.layout_holiday), R.id.vtv_cover_title));
        assertEquals("2 photos", text(host.findViewById(R.id.layout_selfies), R.id.vtv_selfie_counter));
        host.findViewById(R.id.layout_selfies).performClick();
        assertEquals(PhotolyticsSelfieSearchResultActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        View monthly = host.findViewById(R.id.layout_monthly);
        assertEquals("2 photos", text(monthly, R.id.vtv_info));

        ViewPager months = (ViewPager) monthly.findViewById(R.id.viewpager);
        // The page at the pager's current item is the one built and clicked here.
        View page = (View) months.getAdapter().instantiateItem(months, months.getCurrentItem());
        page.findViewById(R.id.civ_icon).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PhotolyticsSearchResultActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is read with a -1 default, so an intent without "header" fails this check.
        assertEquals(5, intent.getIntExtra("header", -1));

        // The captured intent is passed to a fresh activity, as the real start would deliver it.
        PhotolyticsSearchResultActivity results = Robolectric.buildActivity(PhotolyticsSearchResultActivity.class, intent)
                .setup().get();
        // runSearch and shownNotes come from SearchResultTestCase. The expected list is newest
        // first: selfie (one day old) before rome (two days old).
        runSearch();
        assertEquals(Arrays.asList(selfie, rome), shownNotes(results));
    }

    @Test
    public void dashboardViewMadeAgainIsFilled() throws Exception {
        SvcTestSupport.install();
        SvcTestSupport.addNote("a.png", System.currentTimeMillis(), 0, 0);
        MainActivity host = HomeTestSupport.launch(1).get();
        host.findViewById(R.id.rb_photo_lytics).performClick();
        SvcTestSupport.waitFor("the dashboard", () -> host.findViewById(R.id.lytics) != null
                && host.findViewById(R.id.lytics).getVisibility() == View.VISIBLE, 10000);

        // the view is dropped and made again on the same fragment, as on a return from the back stack
        Fragment dashboard = host.getSupportFragmentManager().findFragmentById(R.id.main);
        // Each commit is followed by executePendingTransactions, so the detach is applied and the
        // view dropped before the attach is committed.
        host.getSupportFragmentManager().beginTransaction().detach(dashboard).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().beginTransaction().attach(dashboard).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // Refilling is asynchronous too, so the test waits for visibility again before reading the
        // count.
        SvcTestSupport.waitFor("the dashboard filled again", () -> host.findViewById(R.id.lytics).getVisibility() == View.VISIBLE, 10000);
        // The single seeded note gives a total of "1".
        assertEquals("1", text(host.findViewById(R.id.layout_total), R.id.vtv_total_num));
    }

    /**
     * Finds a TextView by id inside one section. A wrong id makes the cast or the getText call
     * throw, which fails the test.
     */
    private static String text(View section, int id) {
        return ((TextView) section.findViewById(id)).getText().toString();
    }
}
