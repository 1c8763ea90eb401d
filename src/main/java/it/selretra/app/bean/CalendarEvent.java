package it.selretra.app.bean;

/**
 * A copy of one CalendarContract.Events row (table calendar_events). id is the provider's _id,
 * stored as events_id.
 */
public class CalendarEvent {
    public long id;
    public long calendarId;
    /**
     * dtstart and dtend, in ms.
     */
    public long startTime;
    public long endTime;
    public int availability;
    public int allDay;
    public int guestsCanInviteOthers;
    public int guestsCanModify;
    public int guestsCanSeeGuests;
    public String title;
    public String description;
    public String duration;
    public String eventEndTimezone;
    public String eventLocation;
    public String eventTimezone;
    public String organizer;
    public String rdate;
    public String rrule;

    @Override
    public String toString() {
        return String.format("CalendarEvent(%s, %s, %s, %s-%s)", id, calendarId, title, startTime, endTime);
    }
}
