-- Tags.

CREATE TABLE tag (
    tag_id INTEGER PRIMARY KEY AUTOINCREMENT,
    term TEXT,
    type TEXT
);
