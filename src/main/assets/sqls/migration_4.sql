-- Tags of a note. A note carries each tag once.

CREATE TABLE note_tag (
    note_id TEXT,
    tag_id INTEGER,
    UNIQUE (note_id, tag_id)
);

CREATE TRIGGER note_tag_inserted AFTER INSERT ON note_tag
BEGIN
    UPDATE tag SET occurrences = occurrences + 1 WHERE tag_id = NEW.tag_id;
END;

CREATE TRIGGER note_tag_deleted AFTER DELETE ON note_tag
BEGIN
    UPDATE tag SET occurrences = occurrences - 1 WHERE tag_id = OLD.tag_id;
END;
