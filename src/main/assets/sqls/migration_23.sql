-- Number of notes that carry each tag, kept up to date by the triggers below.

ALTER TABLE tag ADD COLUMN occurrences INTEGER DEFAULT 0;

UPDATE tag SET occurrences = (SELECT count(1) FROM note_tag WHERE note_tag.tag_id = tag.tag_id);

CREATE TRIGGER note_tag_inserted AFTER INSERT ON note_tag
BEGIN
    UPDATE tag SET occurrences = occurrences + 1 WHERE tag_id = NEW.tag_id;
END;

CREATE TRIGGER note_tag_deleted AFTER DELETE ON note_tag
BEGIN
    UPDATE tag SET occurrences = occurrences - 1 WHERE tag_id = OLD.tag_id;
END;
