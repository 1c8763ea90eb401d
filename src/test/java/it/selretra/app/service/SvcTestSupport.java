package it.selretra.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import it.selretra.app.activity.BaseActivity;
import it.selretra.app.activity.LaunchActivity;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.SelretraMedia;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.NoteManager;
import it.selretra.app.stubs.CalendarStubProvider;
import it.selretra.app.stubs.MediaStoreStubProvider;

/** A fresh database, the device stand-ins, photo files and waiting for the services' threads. */
public final class SvcTestSupport {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drops the database helper of an earlier test and installs the MediaStore and calendar stand-ins. */
    public static ContentResolver install() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Listeners of screens that earlier tests left open.
        for (Class<?> service : new Class<?>[] {DataSyncService.class, DataLoadingService.class, SearchResultService.class}) {
            Field listeners = service.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.Collection<?>) listeners.get(null)).clear();
        }
        TagSaveService.holidayCache = null;
        BaseActivity.resumed = false; // no screen of the app in front (another test may leave one)
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, "media");
        Robolectric.setupContentProvider(CalendarStubProvider.class, "com.android.calendar");
        return app().getContentResolver();
    }

    /** Writes a small image file and hands it to the MediaStore stand-in; returns its _id. */
    public static long addPhoto(String name, long takenAt, String bucket, double lat, double lng) throws IOException {
        File dir = new File(app().getCacheDir(), "DCIM/" + bucket);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        }
        return MediaStoreStubProvider.addImage(app().getContentResolver(), file, takenAt, bucket, lat, lng);
    }

    /** A photo both in the MediaStore stand-in and imported as a note (lat/lng 0 = no location). */
    public static Note addNote(String name, long takenAt, double lat, double lng) throws IOException {
        SelretraMedia media = new SelretraMedia();
        media.id = addPhoto(name, takenAt, "Camera", lat, lng);
        media.path = new File(app().getCacheDir(), "DCIM/Camera/" + name).getAbsolutePath();
        media.fileName = name;
        media.bucket = "Camera";
        media.bucketId = "1";
        media.date_taken = takenAt;
        media.latitude = lat;
        media.longitude = lng;
        ArrayList<SelretraMedia> medias = new ArrayList<SelretraMedia>();
        medias.add(media);
        DatabaseController.insertMedias(app(), medias);
        return NoteManager.getNoteByMediaId(DatabaseHelper.getInstance(app()).getReadableDatabase(), media.id);
    }

    /** The terms of the note's tags of one type. */
    public static List<String> tagTerms(String noteId, String type) {
        List<String> terms = new ArrayList<String>();
        try (Cursor cursor = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(
                "SELECT tag.term FROM note_tag JOIN tag ON tag.tag_id = note_tag.tag_id"
                        + " WHERE note_tag.note_id = ? AND tag.type = ?", new String[]{noteId, type})) {
            while (cursor.moveToNext()) terms.add(cursor.getString(0));
        }
        return terms;
    }

    /** The device's geocoder: answers every reverse look-up with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        public static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    /** The first column of the first row of a query on the app's database. */
    public static int count(String sql, String... args) {
        try (Cursor cursor = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** How many broadcasts of the action were sent. */
    public static int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) count++;
        }
        return count;
    }

    /** The app's notes (an empty list when there are none). */
    public static List<Note> notes() {
        List<Note> notes = DatabaseController.getAllNotes(app());
        return notes == null ? new ArrayList<Note>() : notes;
    }

    /** The intents that started the given service so far. */
    public static List<Intent> started(Class<?> service) {
        List<Intent> intents = new ArrayList<Intent>();
        // a copy: the services' threads may start more while this reads
        for (Intent intent : new ArrayList<Intent>(shadowOf(app()).getAllStartedServices())) {
            if (service.getName().equals(intent.getComponent().getClassName())) intents.add(intent);
        }
        return intents;
    }

    /** The next alarm set on the device's AlarmManager. */
    public static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** The intent that the notification with this id opens, or null when there is no such notification. */
    public static Intent notified(int id) {
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Opens a notification's intent as a tap does (LaunchActivity, then MainActivity); returns the screen started next. */
    public static Intent follow(Intent notification) {
        assertEquals(LaunchActivity.class.getName(), notification.getComponent().getClassName());
        Robolectric.buildActivity(LaunchActivity.class, notification).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        Intent next = shadowOf(app()).getNextStartedActivity();
        main.pause().stop().destroy();
        return next;
    }

    /** Runs the main looper and waits (background threads of the services) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
