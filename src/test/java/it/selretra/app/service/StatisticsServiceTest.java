package it.selretra.app.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.bean.Moment;
import it.selretra.app.data.DatabaseController;

/** J18: runs of more than 10 photos within an hour become moments, the last run included. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsServiceTest {

    @Test
    public void burstsOfMoreThanTenPhotosBecomeMoments() throws Exception {
        SvcTestSupport.install();
        long ten = burst("a", 2018, 7, 10, 10);    // 10 photos: not a moment
        long eleven = burst("b", 2018, 7, 14, 11); // 11 photos the same day: a moment
        long twelve = burst("c", 2018, 8, 9, 12);  // 12 photos, the last ones in the gallery: a moment

        Robolectric.buildIntentService(StatisticsService.class).create().handleIntent();
        SvcTestSupport.waitFor("the indicator broadcast", () -> SvcTestSupport.broadcasts("photo_taken_indicator") > 0, 10000);
        List<Long> starts = new ArrayList<Long>();
        for (Moment moment : DatabaseController.getMoments(SvcTestSupport.app())) {
            starts.add(moment.startTime);
        }
        Collections.sort(starts);
        assertEquals(2, starts.size());
        assertEquals(eleven, (long) starts.get(0));
        assertEquals(twelve, (long) starts.get(1));
    }

    /** count photos two minutes apart from hour:00 of the day (March 2018); returns the first one's time. */
    private static long burst(String name, int year, int day, int hour, int count) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, Calendar.MARCH, day, hour, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < count; i++) {
            SvcTestSupport.addPhoto(name + i + ".png", calendar.getTimeInMillis() + i * 120000L, "Camera", 0, 0);
        }
        return calendar.getTimeInMillis();
    }
}
