-- EXIF data read from a note's photo, cached. ts_created is epoch seconds.

CREATE TABLE exif_data (
    note_id TEXT UNIQUE,
    aperture TEXT,
    focal_length TEXT,
    flash_used INTEGER,
    make TEXT,
    model TEXT,
    exposure_time TEXT,
    date_time TEXT,
    gps_time INTEGER,
    orientation INTEGER,
    width INTEGER,
    height INTEGER,
    ts_created INTEGER DEFAULT (strftime('%s', 'now'))
);
