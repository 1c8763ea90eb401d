-- Tag subtypes (month, country, camera...).

ALTER TABLE tag ADD COLUMN subtype TEXT;
