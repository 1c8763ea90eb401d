/*
 * Builds CalendarEvent objects from cursor rows. The two public methods differ only in which
 * column supplies the id, events_id or _id. Each checks that column first and returns null when it
 * is absent or empty. Otherwise it passes a new event to fillEvent, which copies the remaining
 * columns, and then logs the result.
 */
package it.selretra.app.model;

import android.database.Cursor;
import android.text.TextUtils;

import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.util.Logger;

public final class CalendarEventsModel {
    /**
     * Returns null unless the cursor has a non-empty events_id column. That value becomes the
     * event's id.
     */
    public static CalendarEvent getEventByEventsId(final Cursor cursor) {
        CalendarEvent dbEvent = null;

        // getColumnIndex gives -1 for an absent column, and TextUtils.isEmpty is true for both
        // null and "", so a row whose events_id is SQL NULL or an empty string yields null.
        if (cursor.getColumnIndex("events_id")!= -1&& !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("events_id")))) {
	        dbEvent = new CalendarEvent();
	        dbEvent.id = cursor.getLong(cursor.getColumnIndex("events_id"));
	        // fillEvent fills and returns the same object, so this reassignment keeps the same
	        // event rather than swapping in a new one.
	        dbEvent = fillEvent(cursor, dbEvent);
			Logger.logDebug("CalendarEventsModel", dbEvent.toString());
        }

        return dbEvent;
    }

    /**
     * Same as getEventByEventsId, but keyed by the _id column. The value is still stored in
     * id.
     */
    public static CalendarEvent getEventById(final Cursor cursor) {
        CalendarEvent dbEvent = null;

        // Only _id is checked here, so a cursor that carries events_id but no _id still returns
        // null.
        if (cursor.getColumnIndex("_id")!= -1&& !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("_id")))) {
            dbEvent = new CalendarEvent();
            dbEvent.id = cursor.getLong(cursor.getColumnIndex("_id"));
            dbEvent = fillEvent(cursor, dbEvent);
			Logger.logDebug("CalendarEventsModel", dbEvent.toString());
        }

        return dbEvent;
    }

    /**
     * Reads the other seventeen fields by name with getColumnIndex and no presence check, so the
     * cursor must be positioned on a row that holds all of those columns.
     */
    private static CalendarEvent fillEvent(Cursor cursor, CalendarEvent dbEvent) {
        dbEvent.calendarId = cursor.getLong(cursor.getColumnIndex("calendar_id"));
        dbEvent.availability = cursor.getInt(cursor.getColumnIndex("availability"));
        dbEvent.description = cursor.getString(cursor.getColumnIndex("description"));
        // dtend and dtstart are read as longs into endTime and startTime, while duration stays a
        // string; allDay and the three guest flags are kept as raw ints.
        dbEvent.endTime = cursor.getLong(cursor.getColumnIndex("dtend"));
        dbEvent.startTime = cursor.getLong(cursor.getColumnIndex("dtstart"));
        dbEvent.duration = cursor.getString(cursor.getColumnIndex("duration"));
        dbEvent.allDay = cursor.getInt(cursor.getColumnIndex("allDay"));
        dbEvent.eventEndTimezone = cursor.getString(cursor.getColumnIndex("eventEndTimezone"));
        dbEvent.eventLocation = cursor.getString(cursor.getColumnIndex("eventLocation"));
        dbEvent.eventTimezone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
        dbEvent.guestsCanInviteOthers = cursor.getInt(cursor.getColumnIndex("guestsCanInviteOthers"));
        dbEvent.guestsCanModify = cursor.getInt(cursor.getColumnIndex("guestsCanModify"));
        dbEvent.guestsCanSeeGuests = cursor.getInt(cursor.getColumnIndex("guestsCanSeeGuests"));
        dbEvent.organizer = cursor.getString(cursor.getColumnIndex("organizer"));
        dbEvent.rdate = cursor.getString(cursor.getColumnIndex("rdate"));
        dbEvent.rrule = cursor.getString(cursor.getColumnIndex("rrule"));
        dbEvent.title = cursor.getString(cursor.getColumnIndex("title"));
        return dbEvent;
    }
}
