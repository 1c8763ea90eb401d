-- Holiday tags depend on the countries the notes were taken in.

CREATE INDEX note_location_country ON note_location (country);
