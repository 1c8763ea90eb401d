/*
 * Stand-in for the device's calendar provider (authority "com.android.calendar"), which the host has
 * not. It serves CalendarContract.Events (/events, /events/ID) and CalendarContract.Calendars
 * (/calendars) from in-memory SQLite tables with the columns the app reads; events and calendars come
 * in through insert (or addEvent / addCalendar). Changes notify the observers of the Events URI.
 * Install (Robolectric): Robolectric.setupContentProvider(CalendarStubProvider.class, "com.android.calendar").
 */
package it.selretra.app.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarStubProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, ownerAccount TEXT,"
                + " account_name TEXT, calendar_displayName TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                + " allDay INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, eventTimezone TEXT,"
                + " eventEndTimezone TEXT, guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanModify INTEGER DEFAULT 0,"
                + " guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT, rdate TEXT, rrule TEXT)");
        return true;
    }

    /** Adds a calendar; an owner account holding "holiday" makes it a holiday calendar. Returns its _id. */
    public static long addCalendar(ContentResolver resolver, String ownerAccount) {
        ContentValues values = new ContentValues();
        values.put(Calendars.OWNER_ACCOUNT, ownerAccount);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, ownerAccount);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, values));
    }

    /** Adds an event from dtstart to dtend (ms) to a calendar through the resolver. Returns its _id. */
    public static long addEvent(ContentResolver resolver, long calendarId, String title, long dtstart, long dtend) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, dtstart);
        values.put(Events.DTEND, dtend);
        values.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("events") && !table.equals("calendars")) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return table;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(uri.getLastPathSegment());
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always a dir type, even for a single-row /events/ID URI; the platform's calendar
        // provider gives an item type for one event.
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No checks are run before the row is stored. The platform's calendar provider refuses an
        // event that lacks dtstart or eventTimezone, or that has neither dtend nor duration, but
        // this stub stores any row as given.
        long id = db.insert(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange("events".equals(table(uri)) ? Events.CONTENT_URI : Calendars.CONTENT_URI, null);
    }
}
