-- Tags. occurrences is the number of notes that carry the tag, kept by the triggers on note_tag.

CREATE TABLE tag (
    tag_id INTEGER PRIMARY KEY AUTOINCREMENT,
    term TEXT,
    type TEXT,
    occurrences INTEGER DEFAULT 0
);
