-- Decks and the notes assigned to them.

CREATE TABLE deck (
    deck_id TEXT PRIMARY KEY,
    deck_name TEXT,
    color TEXT
);

CREATE TABLE deck_note (
    deck_id TEXT,
    note_id TEXT,
    UNIQUE (deck_id, note_id)
);
