/*
 * Reads calendar events from the Android calendar provider and mirrors them into a local SQLite
 * database, which also has a note_events table linking note identifiers to event ids. Provider
 * reads go through a ContentResolver, and each cursor row becomes a CalendarEvent through
 * CalendarEventsModel.getEventById. Reads from the local calendar_events table use
 * getEventByEventsId instead. getEventsAtTime and getEventIdsInRange first call
 * getHolidayCalendarIds and leave those calendars out. On SQLiteException each method prints the
 * trace and returns an empty list, null, -1, 0 or false, and any cursor it opened is closed in
 * finally.
 */
package it.selretra.app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.model.CalendarEventsModel;

public final class CalendarEventQueries {

    /**
     * Queries every provider event with all columns and no filter; the list stays empty when the
     * query returns no cursor or throws SQLiteException.
     */
    public static List<CalendarEvent> getAllEvents(Context context) {
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cur = cr.query(Events.CONTENT_URI,
                    null, null, null, null);
            while (cur != null && cur.moveToNext()) {
                events.add(CalendarEventsModel.getEventById(cur));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return events;
    }

    /**
     * Returns events in progress at the given instant: start strictly before time and end strictly
     * after it. An event starting exactly at time is excluded, and rows with a null end fail the
     * comparison. A time of 0 is rejected before any query runs.
     */
    public static List<CalendarEvent> getEventsAtTime(Context context, long time) {
        if (time == 0) {
            throw new IllegalArgumentException(">>> time should not be 0");
        }
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        Cursor cur = null;
        String whichCalendars = getHolidayCalendarIds(context);
        try {
            ContentResolver cr = context.getContentResolver();
            String selection;
            String[] selectionArgs;
            String timeString = String.valueOf(time);
            // With holiday ids "3,7" and time 1000, the loop writes one placeholder per id, giving
            // "NOT IN (?,?)". Joining and splitting then yields the args ["1000","1000","3","7"],
            // so the placeholder count and argument order line up.
            if (whichCalendars.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%s < ? AND %s > ? AND %s NOT IN (", Events.DTSTART, Events.DTEND, Events.CALENDAR_ID));
                for (int i = 0; i < whichCalendars.split(",").length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("?");
                }
                sb.append(")");
                selection = sb.toString();
                sb = new StringBuilder();
                sb.append(timeString).append(",").append(timeString)
                        .append(",").append(whichCalendars);
                // Splitting on commas works because decimal longs never contain a comma, so each
                // token is exactly one argument.
                selectionArgs = sb.toString().split(",");
            } else {
                selection = String.format("%s < ? AND %s > ?", Events.DTSTART, Events.DTEND);
                selectionArgs = new String[] {timeString, timeString};
            }
            cur = cr.query(Events.CONTENT_URI,
                    null, selection, selectionArgs, null);
            while (cur != null && cur.moveToNext()) {
                CalendarEvent ce = CalendarEventsModel.getEventById(cur);

                events.add(ce);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return events;
    }

    /**
     * Sorts provider events by _id descending and maps only the first row, giving the event with
     * the highest id, or null when there is none.
     */
    public static CalendarEvent getLatestEvent(Context context) {
        CalendarEvent ce = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(Events.CONTENT_URI,
                    null, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                ce = CalendarEventsModel.getEventById(cursor);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ce;
    }

    /**
     * Does the same against the local calendar_events table: it orders by events_id descending
     * with a limit of "1", so at most one row is read.
     */
    public static CalendarEvent getLatestEventFromDb(SQLiteDatabase db) {
        CalendarEvent calendarEvent = null;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "calendar_events",
                    null, null, null, null, null,
                    "events_id DESC",
                    "1");
            if (cursor != null && cursor.moveToFirst()) {
                calendarEvent = CalendarEventsModel.getEventByEventsId(cursor);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return calendarEvent;
    }

    /**
     * Collects the _id of each provider calendar whose ownerAccount matches the LIKE pattern
     * "%holiday%" and joins them with commas, e.g. "3,7". It returns an empty string when nothing
     * matches or the query fails. Callers check length() for that case and drop the NOT IN clause.
     */
    public static String getHolidayCalendarIds(Context context) {
        Cursor cursor2 = null;
        StringBuilder sb = new StringBuilder();
        String selection = String.format("%s like ?", "ownerAccount");
        String[] selectionArgs = new String[] {"%holiday%"};
        try {
            cursor2 = context.getContentResolver().query(
                    Calendars.CONTENT_URI,
                    new String[] {"_id"},
                    selection,
                    selectionArgs, null);
            int i = 0;
            while (cursor2 != null && cursor2.moveToNext()) {
                long calendarId = cursor2.getLong(cursor2.getColumnIndex("_id"));
                // The counter puts a comma only between ids, never before the first one.
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(calendarId);
                i++;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }

        return sb.toString();
    }

    /**
     * Returns provider event ids as strings in the half-open range (fromEventId, toEventId],
     * leaving out holiday calendars. For 10 and 15 that means whichever of ids 11 through 15
     * exist. Only the _id column is projected.
     */
    public static ArrayList<String> getEventIdsInRange(Context context, long fromEventId, long toEventId) {
        Cursor cursor = null;
        ArrayList<String> events = new ArrayList<String>();
        String whichCalendars = getHolidayCalendarIds(context);
        try {
            String selection;
            String[] selectionArgs;
            ContentResolver cr = context.getContentResolver();
            if (whichCalendars.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%s > ? AND %s <= ? AND %s NOT IN (", Events._ID, Events._ID, Events.CALENDAR_ID));
                for (int i = 0; i < whichCalendars.split(",").length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("?");
                }
                sb.append(")");
                selection = sb.toString();
                sb = new StringBuilder();
                // Args are built as in getEventsAtTime: the two bounds come first, then each
                // holiday id, matching the placeholders in order.
                sb.append(fromEventId).append(",").append(toEventId).append(",")
                        .append(whichCalendars);
                selectionArgs = sb.toString().split(",");
            } else {
                selection = String.format("%s > ? AND %s <= ?", Events._ID, Events._ID);
                selectionArgs = new String[] {String.valueOf(fromEventId), String.valueOf(toEventId)};
            }
            cursor = cr.query(Events.CONTENT_URI, new String[] {Events._ID}, selection,
                    selectionArgs, null);
            while (cursor != null && cursor.moveToNext()) {
                String eventId = cursor.getString(cursor.getColumnIndex(Events._ID));
                events.add(eventId);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Looks up one row of the local calendar_events table by its events_id column, which
     * insertEvent fills with the provider id; returns null if no row matches.
     */
    public static CalendarEvent getEventFromDb(SQLiteDatabase db, long eventsId) {
        CalendarEvent calendarEvent = null;
        Cursor cursor = null;
        String selection = String.format("%s = ?", "events_id");
        String[] selectionArgs = new String[] {String.valueOf(eventsId)};
        try {
            cursor = db.query(
                    "calendar_events",
                    null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                calendarEvent = CalendarEventsModel.getEventByEventsId(cursor);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return calendarEvent;
    }

    /**
     * Looks up a single provider event by _id; returns null if it is missing or the query fails.
     */
    public static CalendarEvent getEventById(Context context, long id) {
        CalendarEvent calendarEvent = null;
        Cursor cursor = null;
        String selection = String.format("%s = ?", Events._ID);
        String[] selectionArgs = new String[] {String.valueOf(id)};
        try {
            cursor = context.getContentResolver().query(
                    Events.CONTENT_URI,
                    null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                calendarEvent = CalendarEventsModel.getEventById(cursor);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return calendarEvent;
    }

    /**
     * Copies the event's fields into a calendar_events row under the provider's column names. It
     * returns the new row id, or -1 when the insert fails or throws.
     */
    public static long insertEvent(SQLiteDatabase db, CalendarEvent ce) {
        ContentValues values = new ContentValues();
        // events_id holds the provider id, the key that getEventFromDb and getLatestEventFromDb
        // search on.
        values.put("events_id", ce.id);
        values.put(Events.ALL_DAY, ce.allDay);
        values.put(Events.AVAILABILITY, ce.availability);
        values.put(Events.CALENDAR_ID, ce.calendarId);
        values.put(Events.DESCRIPTION, ce.description);
        values.put(Events.DTEND, ce.endTime);
        values.put(Events.DTSTART, ce.startTime);
        values.put(Events.DURATION, ce.duration);
        values.put(Events.EVENT_END_TIMEZONE, ce.eventEndTimezone);
        values.put(Events.EVENT_LOCATION, ce.eventLocation);
        values.put(Events.EVENT_TIMEZONE, ce.eventTimezone);
        values.put(Events.GUESTS_CAN_INVITE_OTHERS, ce.guestsCanInviteOthers);
        values.put(Events.GUESTS_CAN_MODIFY, ce.guestsCanModify);
        values.put(Events.GUESTS_CAN_SEE_GUESTS, ce.guestsCanSeeGuests);
        values.put(Events.ORGANIZER, ce.organizer);
        values.put(Events.RDATE, ce.rdate);
        values.put(Events.RRULE, ce.rrule);
        values.put(Events.TITLE, ce.title);

        long rowId = -1;
        try {
            rowId = db.insert("calendar_events", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return rowId;
    }

    /**
     * Links a note to an event by inserting the pair into note_events and returns the row id or
     * -1. Nothing here checks for an existing pair; hasNoteEvent reports whether one is already
     * stored.
     */
    public static long insertNoteEvent(SQLiteDatabase db, String noteUuid, CalendarEvent ce) {
        long rowId = -1;
        ContentValues values = new ContentValues();
        values.put("events_id", ce.id);
        values.put("note_id", noteUuid);
        try {
            rowId = db.insert("note_events", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Removes every note_events row for the note and returns how many were deleted, or 0 on
     * failure. A null or empty uuid throws instead of deleting.
     */
    public static int deleteNoteEvents(SQLiteDatabase db, String noteUuid) {
        if (TextUtils.isEmpty(noteUuid)) {
            throw new IllegalArgumentException(">>> noteId should not be empty");
        }
        String whereClause = String.format("%s = ?", "note_id");
        String[] whereArgs = new String[] {noteUuid};
        int rowsAffected = 0;
        try {
            rowsAffected = db.delete("note_events", whereClause, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Reports whether a link between the note and the event exists. An empty uuid or an eventsId
     * of 0 throws before the query runs.
     */
    public static boolean hasNoteEvent(SQLiteDatabase db, String noteUuid, long eventsId) {
        boolean hasEvent = false;
        if (TextUtils.isEmpty(noteUuid) || eventsId == 0) {
            throw new IllegalArgumentException("noteId or eventsId should not be null or 0");
        }
        Cursor cursor = null;
        String selection = String.format("%s = ? AND %s = ?", "note_id", "events_id");
        String[] selectionArgs = new String[] {noteUuid, String.valueOf(eventsId)};
        try {
            cursor = db.query("note_events",
                    null,
                    selection,
                    selectionArgs,
                    null, null, null);
            // Only the row count matters here; any matching row makes the result true.
            if (cursor != null && cursor.getCount() > 0) {
                hasEvent = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasEvent;
    }

}
