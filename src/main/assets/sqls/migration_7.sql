-- Copy of the MediaStore image rows; media_id is the MediaStore _ID.

CREATE TABLE media (
    media_id INTEGER PRIMARY KEY,
    path TEXT,
    latitude REAL,
    longitude REAL,
    bucket TEXT,
    date_added INTEGER,
    date_modified INTEGER,
    date_taken INTEGER,
    height INTEGER,
    width INTEGER,
    size INTEGER,
    orientation INTEGER
);
