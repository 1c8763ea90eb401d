-- Places picked for notes. latitude/longitude are plain degrees here.

CREATE TABLE venue (
    venue_id INTEGER PRIMARY KEY AUTOINCREMENT,
    place_id TEXT,
    name TEXT,
    address TEXT,
    types TEXT,
    latitude REAL,
    longitude REAL,
    raw_response TEXT,
    icon TEXT,
    phone_number TEXT,
    website TEXT
);
