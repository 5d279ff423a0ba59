-- User database, shipped as the asset database/TUSUser at version 1. SQLHelper.onUpgrade adds
-- the organization tables and meeting.organization_id on the first start.
PRAGMA user_version = 1;

CREATE TABLE member (
    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    last_name TEXT NOT NULL COLLATE NOCASE,
    first_name TEXT NOT NULL DEFAULT '' COLLATE NOCASE,
    status TEXT NOT NULL DEFAULT 'A',
    use_sound INTEGER NOT NULL DEFAULT 0,
    use_blue_light INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE meeting (
    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    name TEXT NOT NULL COLLATE NOCASE,
    mdate TEXT NOT NULL
);

CREATE TABLE slot (
    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    meeting_id INTEGER NOT NULL,
    speaker_id INTEGER NOT NULL,
    speech_id INTEGER NOT NULL,
    start_time TEXT,
    end_time TEXT,
    min_seconds INTEGER,
    max_seconds INTEGER
);

CREATE TABLE related_slot (
    slot_id INTEGER NOT NULL,
    related_slot_id INTEGER NOT NULL,
    related_segment_num INTEGER NOT NULL,
    PRIMARY KEY (slot_id, related_slot_id)
);

CREATE TABLE custom (
    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    name TEXT NOT NULL COLLATE NOCASE,
    segment_type TEXT,
    segment_num INTEGER,
    green_seconds INTEGER NOT NULL DEFAULT 0,
    amber_seconds INTEGER NOT NULL DEFAULT 0,
    red_seconds INTEGER NOT NULL DEFAULT 0,
    autoreset INTEGER NOT NULL DEFAULT 0
);

CREATE VIEW custom_list AS SELECT _id, name AS project_name, '' AS revised_date FROM custom;

-- Member ids up to 10 are reserved (1 is "No Speaker"); custom speeches up to 3005 are built in.
INSERT INTO sqlite_sequence (name, seq) VALUES ('member', 10);
INSERT INTO custom VALUES (3001, 'Table Topics', NULL, NULL, 60, 90, 120, 1);
INSERT INTO custom VALUES (3002, 'Timer Report', NULL, NULL, 60, 90, 120, 0);
INSERT INTO custom VALUES (3003, 'Evaluation', NULL, NULL, 120, 150, 180, 0);
INSERT INTO custom VALUES (3004, 'Five Minute Talk', NULL, NULL, 240, 270, 300, 0);
INSERT INTO custom VALUES (3005, 'Ten Minute Talk', NULL, NULL, 480, 540, 600, 0);
