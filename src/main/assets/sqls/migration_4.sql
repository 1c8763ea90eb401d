-- Tags of a note. A note carries each tag once.

CREATE TABLE note_tag (
    note_id TEXT,
    tag_id INTEGER,
    UNIQUE (note_id, tag_id)
);

CREATE INDEX note_tag_tag_id ON note_tag (tag_id);
