-- The place of a note.

CREATE TABLE note_venue (
    note_id TEXT,
    venue_id INTEGER
);

CREATE INDEX note_venue_note_id ON note_venue (note_id);
