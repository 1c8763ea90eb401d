/*
 * Traces the camera-use path from CameraUsedReceiver to NewPhotoTakenCheckService. The receiver
 * stores a timestamp and the album set in Prefs and arms an alarm for the check service at least
 * an hour later. The saved alarm intent is then run by hand: Camera photos taken since the stamp
 * become a moment, the stamp is cleared, and either a notification or, with the app in front, an
 * indicator broadcast follows. With too few photos, no moment is made.
 */
package it.selretra.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import it.selretra.app.activity.BaseActivity;
import it.selretra.app.activity.ExplorePhotosActivity;
import it.selretra.app.bean.Moment;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.NewPhotoTakenCheckService;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.util.Prefs;

/** Camera use is noted, an hour later the photos taken since become a moment and a notification or the indicator. */
@RunWith(RobolectricTestRunner.class)
public class CameraUsedReceiverTest {

    @Test
    public void newPictureThenCheckMakesMomentAndNotification() throws Exception {
        SvcTestSupport.install();
        Context app = SvcTestSupport.app();
        // addPhoto returns the media id, which becomes the URI of the picture the receiver is told
        // about.
        long first = SvcTestSupport.addPhoto("p0.png", System.currentTimeMillis() - 60000L, "Camera", 0, 0);

        new CameraUsedReceiver().onReceive(app, new Intent("android.hardware.action.NEW_PICTURE",
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, first)));
        long stamp = Prefs.loadLong(app, "last_photo_taken_time", 0);
        assertTrue(stamp > 0);
        // The album of the reported picture is recorded as a one-element set.
        assertEquals(new HashSet<String>(java.util.Collections.singleton("Camera")),
                Prefs.loadStringSet(app, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, null));
        ShadowAlarmManager.ScheduledAlarm alarm = SvcTestSupport.nextAlarm();
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NewPhotoTakenCheckService.class.getName(), check.getComponent().getClassName());
        // The check is armed at least 3600000 ms after the stamp.
        assertTrue(alarm.getTriggerAtMs() >= stamp + 3600000L);

        for (int i = 1; i <= 4; i++) {
            SvcTestSupport.addPhoto("p" + i + ".png", stamp + i * 1000L, "Camera", 0, 0);
        }
        SvcTestSupport.addPhoto("shot.png", stamp + 5000L, "Screenshots", 0, 0); // another album: not counted
        // The saved alarm intent is run synchronously through handleIntent, standing in for the
        // alarm firing.
        Robolectric.buildIntentService(NewPhotoTakenCheckService.class, check).create().handleIntent();

        List<Moment> moments = DatabaseController.getMoments(app);
        assertEquals(1, moments.size());
        // The moment spans the first to the last Camera photo after the stamp: stamp + 1000 to
        // stamp + 4000. p0 comes before the stamp, and the screenshot is in another album.
        assertEquals(stamp + 1000L, moments.get(0).startTime);
        assertEquals(stamp + 4000L, moments.get(0).endTime);
        // After the check, the stamp is reset to 0.
        assertEquals(0, Prefs.loadLong(app, "last_photo_taken_time", -1));
        // The notification leads to the suggestions tab of ExplorePhotosActivity.
        Intent explore = SvcTestSupport.follow(SvcTestSupport.notified(5));
        assertEquals(ExplorePhotosActivity.class.getName(), explore.getComponent().getClassName());
        assertTrue(explore.getBooleanExtra("view_suggestion", false));
    }

    @Test
    public void appInFrontGetsTheIndicatorAndTooFewPhotosNothing() throws Exception {
        SvcTestSupport.install();
        Context app = SvcTestSupport.app();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long stamp = System.currentTimeMillis() - 60000L;
        for (int i = 0; i < 4; i++) {
            SvcTestSupport.addPhoto("p" + i + ".png", stamp + i * 1000L, "Camera", 0, 0);
        }
        // resumed is static, so the finally block restores it for other tests.
        BaseActivity.resumed = true;
        try {
            Prefs.saveLong(app, "last_photo_taken_time", stamp);
            Robolectric.buildIntentService(NewPhotoTakenCheckService.class).create().handleIntent();
            // With the app in front, one indicator broadcast is sent and no notification is
            // posted.
            assertEquals(1, SvcTestSupport.broadcasts("photo_taken_indicator"));
            assertEquals(0, shadowOf(manager).size());

            // A later stamp sees 3 photos only: no moment.
            Prefs.saveLong(app, "last_photo_taken_time", stamp + 1000L);
            Robolectric.buildIntentService(NewPhotoTakenCheckService.class).create().handleIntent();
            // The moment from the first run is the only one. The indicator broadcast count also
            // stays at 1.
            assertEquals(1, DatabaseController.getMoments(app).size());
            assertEquals(1, SvcTestSupport.broadcasts("photo_taken_indicator"));
        } finally {
            BaseActivity.resumed = false;
        }
    }
}
