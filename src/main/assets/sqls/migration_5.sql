-- Reverse-geocoded addresses, one per coordinate (degrees x 10^4, as in note) and language.

CREATE TABLE address (
    latitude INTEGER,
    longitude INTEGER,
    full_address TEXT,
    language TEXT,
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
    UNIQUE (latitude, longitude, language)
);
