-- Hidden decks: a note counts the hidden decks that hold it.

ALTER TABLE deck ADD COLUMN hide_status INTEGER DEFAULT 0;

ALTER TABLE note ADD COLUMN hide_decks_count INTEGER DEFAULT 0;
