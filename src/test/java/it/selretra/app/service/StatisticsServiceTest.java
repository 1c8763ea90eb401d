package it.selretra.app.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.bean.Moment;
import it.selretra.app.data.DatabaseController;

/** Runs of more than 10 photos within an hour become moments, the last run included, titled by date or holiday. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsServiceTest {

    @Test
    public void burstsOfMoreThanTenPhotosBecomeMoments() throws Exception {
        SvcTestSupport.install();
        burst("a", Calendar.MARCH, 7, 10, 10);                // 10 photos: not a moment
        long eleven = burst("b", Calendar.MARCH, 7, 14, 11);  // 11 photos the same day: a moment
        long twelve = burst("c", Calendar.APRIL, 1, 9, 12);   // 12 photos, the last ones in the gallery: a moment

        Robolectric.buildIntentService(StatisticsService.class).create().handleIntent();
        SvcTestSupport.waitFor("the indicator broadcast", () -> SvcTestSupport.broadcasts("photo_taken_indicator") > 0, 10000);
        Map<Long, String> titles = new TreeMap<Long, String>();
        for (Moment moment : DatabaseController.getMoments(SvcTestSupport.app())) {
            titles.put(moment.startTime, moment.title);
        }
        assertEquals(Arrays.asList(eleven, twelve), new ArrayList<Long>(titles.keySet()));
        // titled by the date, or by the holiday of that day
        assertEquals(Arrays.asList("March 07, 2018", "April Fool's Day"), new ArrayList<String>(titles.values()));
    }

    /** count photos two minutes apart from hour:00 of the day (in 2018); returns the first one's time. */
    private static long burst(String name, int month, int day, int hour, int count) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2018, month, day, hour, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < count; i++) {
            SvcTestSupport.addPhoto(name + i + ".png", calendar.getTimeInMillis() + i * 120000L, "Camera", 0, 0);
        }
        return calendar.getTimeInMillis();
    }
}
