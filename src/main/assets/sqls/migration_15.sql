-- The place of a note.

CREATE TABLE note_venue (
    note_id TEXT,
    venue_id INTEGER
);
