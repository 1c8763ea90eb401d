-- The date taken of each note split into parts, for statistics (MigrationService fills it for
-- existing notes). _day_of_week holds the short day name ("Sun").

CREATE TABLE formated_date_time (
    note_id TEXT,
    _original_ts INTEGER,
    _year INTEGER,
    _month INTEGER,
    _day INTEGER,
    _hour INTEGER,
    _minute INTEGER,
    _week_in_year INTEGER,
    _day_in_year INTEGER,
    _day_of_week TEXT
);
