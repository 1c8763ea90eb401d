-- A note remembers the MediaStore image it was made from.

ALTER TABLE note ADD COLUMN media_id INTEGER;
