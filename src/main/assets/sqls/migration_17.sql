-- Copy of the calendar events linked to notes; events_id is the calendar provider's _id.

CREATE TABLE calendar_events (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    events_id INTEGER UNIQUE,
    calendar_id INTEGER,
    title TEXT,
    description TEXT,
    eventLocation TEXT,
    dtstart INTEGER,
    dtend INTEGER,
    duration TEXT,
    allDay INTEGER,
    availability INTEGER,
    eventTimezone TEXT,
    eventEndTimezone TEXT,
    organizer TEXT,
    rdate TEXT,
    rrule TEXT,
    guestsCanInviteOthers INTEGER,
    guestsCanModify INTEGER,
    guestsCanSeeGuests INTEGER
);
