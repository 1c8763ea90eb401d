-- Moments: suggested groups of photos taken close together. cover holds "####"-joined paths.

CREATE TABLE moment (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    title TEXT,
    cover TEXT,
    address TEXT,
    ts_start INTEGER,
    ts_end INTEGER,
    viewed INTEGER DEFAULT 0,
    saved INTEGER DEFAULT 0,
    dismissed INTEGER DEFAULT 0,
    expired INTEGER DEFAULT 0
);
