package it.selretra.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.framework.camera.HolidayFinder;
import it.selretra.app.stubs.ReportServerStub;
import it.selretra.app.util.Prefs;

/** The two daily alarms; the afternoon run's notifications, each opening its screen, and the usage report POST. */
@RunWith(RobolectricTestRunner.class)
public class DailyCheckServiceTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A time zone in which it is now hour:xx, so the service takes that branch whatever the clock says. */
    private static void localHour(int hour) {
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @Test
    public void alarmsNotificationsOpeningTheirScreensAndTheReport() throws Exception {
        localHour(15);
        SvcTestSupport.install();
        Context app = SvcTestSupport.app();
        ReportServerStub server = ReportServerStub.start();
        Prefs.saveString(app, "stats_report_url", server.url());
        // A photo taken on this day two years ago, with its date tags.
        Calendar taken = Calendar.getInstance();
        taken.add(Calendar.YEAR, -2);
        Note old = SvcTestSupport.addNote("old.png", taken.getTimeInMillis(), 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        for (Tag tag : HolidayFinder.createDateTakenTags(old.dateTaken)) {
            TagManager.addTagToNote(db, old, tag.term, "date_taken", tag.subtype, null);
        }
        // Not launched for eight days, and 14 photos not imported yet.
        Prefs.saveLong(app, "date_of_last_launch", System.currentTimeMillis() - 8 * 86400000L);
        for (int i = 0; i < 14; i++) {
            SvcTestSupport.addPhoto("new" + i + ".png", System.currentTimeMillis(), "Camera", 0, 0);
        }

        // The two daily alarms: 9:00, whose run arms 12:00, whose run arms the next 9:00.
        localHour(8);
        DailyCheckService.scheduleChecks(app);
        assertEquals(9, nextAlarmHour());
        localHour(10);
        Robolectric.buildIntentService(DailyCheckService.class).create().handleIntent();
        assertEquals(12, nextAlarmHour());
        localHour(15);
        Robolectric.buildIntentService(DailyCheckService.class).create().handleIntent();
        assertEquals(9, nextAlarmHour());

        // Each notification opens its screen through LaunchActivity and MainActivity.
        assertEquals("daily_check", SvcTestSupport.notified(1).getAction());
        assertNull(SvcTestSupport.follow(SvcTestSupport.notified(1))); // the home screen itself
        if (TextUtils.isEmpty(HolidayFinder.findHoliday(app, System.currentTimeMillis()))) {
            Intent history = SvcTestSupport.follow(SvcTestSupport.notified(5));
            assertEquals(SearchResultActivity.class.getName(), history.getComponent().getClassName());
            assertTrue(history.getBooleanExtra("search_for_taoday_in_history", false));
            assertTrue(!history.getParcelableArrayListExtra("tags").isEmpty());
        } else {
            assertTrue(SvcTestSupport.notified(3) != null);
        }

        // The report goes out after a random delay of up to a minute.
        SvcTestSupport.waitFor("the report", () -> !server.requests().isEmpty(), 70000);
        ReportServerStub.Request report = server.requests().get(0);
        assertEquals("POST", report.method);
        assertEquals("/report/", report.path);
        assertTrue(report.body, report.body.contains("photo_count=1") && report.body.contains("device_id="));
        server.stop();
    }

    private static int nextAlarmHour() {
        ShadowAlarmManager.ScheduledAlarm alarm = SvcTestSupport.nextAlarm();
        assertEquals(DailyCheckService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.getTriggerAtMs());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
