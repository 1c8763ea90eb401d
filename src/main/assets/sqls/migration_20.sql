-- Shares per target app. last_share_time is epoch milliseconds.

CREATE TABLE share_event (
    app_name TEXT PRIMARY KEY,
    share_count INTEGER DEFAULT 0,
    share_photo_count INTEGER DEFAULT 0,
    last_share_time INTEGER
);
