-- Notes: one row per photo. ts_* are epoch seconds; ts_deleted stays NULL until the note is deleted.
-- latitude/longitude are degrees x 10^4 (0, 0 = no location).

CREATE TABLE note (
    note_id TEXT PRIMARY KEY,
    path TEXT,
    title TEXT,
    note TEXT,
    ts_created INTEGER DEFAULT (strftime('%s', 'now')),
    ts_updated INTEGER DEFAULT (strftime('%s', 'now')),
    ts_deleted INTEGER,
    latitude INTEGER DEFAULT 0,
    longitude INTEGER DEFAULT 0,
    date_taken INTEGER
);
