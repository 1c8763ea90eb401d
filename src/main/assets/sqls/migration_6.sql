-- A note remembers the MediaStore image it was made from.

ALTER TABLE note ADD COLUMN media_id INTEGER;

CREATE INDEX note_media_id ON note (media_id);
