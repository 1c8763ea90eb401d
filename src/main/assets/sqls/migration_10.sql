-- When each kind of tag was last generated for a note, per language.

CREATE TABLE note_tag_generated (
    note_id TEXT,
    type TEXT,
    language TEXT,
    ts_generated INTEGER,
    UNIQUE (note_id, type, language)
);
