-- Tags that are kept but not shown.

ALTER TABLE tag ADD COLUMN show_status INTEGER DEFAULT 1;
