-- Address parts of each note, per language (MigrationService fills it for existing notes).

CREATE TABLE note_location (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    note_id TEXT,
    language TEXT,
    formatted_address TEXT,
    country TEXT,
    locality TEXT,
    sublocality TEXT,
    administrative_area_level_1 TEXT,
    administrative_area_level_2 TEXT,
    neighborhood TEXT,
    route TEXT,
    premise TEXT,
    airport TEXT,
    natural_feature TEXT,
    establishment TEXT,
    postal_code TEXT,
    point_of_interest TEXT,
    park TEXT,
    UNIQUE (note_id, language)
);
