-- Calendar events of a note.

CREATE TABLE note_events (
    note_id TEXT,
    events_id INTEGER,
    UNIQUE (note_id, events_id)
);
