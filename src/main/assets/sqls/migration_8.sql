-- Albums: the MediaStore bucket of a note.

ALTER TABLE note ADD COLUMN bucket_id INTEGER;

ALTER TABLE note ADD COLUMN bucket_name TEXT;
