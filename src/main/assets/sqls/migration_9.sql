-- Tag subtypes (month, country, camera...).

ALTER TABLE tag ADD COLUMN subtype TEXT;

CREATE INDEX tag_type_subtype ON tag (type, subtype);
