-- Colour taken from the photo's palette.

ALTER TABLE note ADD COLUMN palette_color TEXT;
