-- Localized tags. Tags stored without a language are en_US ones.

ALTER TABLE tag ADD COLUMN language TEXT DEFAULT 'en_US';
