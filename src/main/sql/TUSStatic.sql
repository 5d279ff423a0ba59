-- Static database, shipped as the asset database/TUSStatic and attached as StaticDB.
-- book_id 0 is "other", 1-19 a book, 20-499 a path, 500 and up a series. Projects with several
-- segments share book_id and project_num, with segment_num 1, 2, ...
PRAGMA user_version = 5;

CREATE TABLE TMSpeech (
    _id INTEGER PRIMARY KEY NOT NULL,
    book_id INTEGER NOT NULL DEFAULT 0,
    book_name TEXT,
    project_num INTEGER,
    project_name TEXT NOT NULL,
    segment_num INTEGER,
    segment_type TEXT,
    path_level INTEGER,
    green_seconds INTEGER NOT NULL,
    amber_seconds INTEGER NOT NULL,
    red_seconds INTEGER NOT NULL,
    revised_date TEXT
);

INSERT INTO TMSpeech VALUES (1, 1, 'Basic Manual', 1, 'Opening Speech', NULL, NULL, NULL, 240, 300, 360, '2014');
INSERT INTO TMSpeech VALUES (2, 1, 'Basic Manual', 2, 'Organize Your Speech', NULL, NULL, NULL, 300, 360, 420, '2014');
INSERT INTO TMSpeech VALUES (3, 1, 'Basic Manual', 3, 'Get to the Point', NULL, NULL, NULL, 300, 360, 420, '2014');
INSERT INTO TMSpeech VALUES (11, 2, 'Discussion Manual', 1, 'Panel Talk', 1, 'Speech', NULL, 300, 360, 420, '2012');
INSERT INTO TMSpeech VALUES (12, 2, 'Discussion Manual', 1, 'Panel Talk', 2, 'Questions', NULL, 120, 180, 240, '2012');
INSERT INTO TMSpeech VALUES (13, 2, 'Discussion Manual', 2, 'Moderate a Panel', NULL, NULL, NULL, 600, 720, 900, '2012');
INSERT INTO TMSpeech VALUES (101, 20, 'Speaking Path', 1, 'First Steps', NULL, NULL, 1, 240, 300, 360, '2018');
INSERT INTO TMSpeech VALUES (102, 20, 'Speaking Path', 2, 'Tell a Story', NULL, NULL, 2, 300, 360, 420, '2018');
INSERT INTO TMSpeech VALUES (103, 21, 'Leading Path', 1, 'Know Your Style', NULL, NULL, 1, 300, 360, 420, '2018');
INSERT INTO TMSpeech VALUES (104, 21, 'Leading Path', 2, 'Mentor a Member', NULL, NULL, 2, 300, 360, 420, '2018');
INSERT INTO TMSpeech VALUES (501, 500, 'Success Series', 1, 'Running a Meeting', NULL, NULL, NULL, 900, 1080, 1200, '2010');
INSERT INTO TMSpeech VALUES (502, 500, 'Success Series', 2, 'Better Listening', NULL, NULL, NULL, 900, 1080, 1200, '2010');
INSERT INTO TMSpeech VALUES (901, 0, NULL, NULL, 'Evaluation', NULL, NULL, NULL, 120, 150, 180, '2014');
INSERT INTO TMSpeech VALUES (902, 0, NULL, NULL, 'Table Topics', NULL, NULL, NULL, 60, 90, 120, '2014');
INSERT INTO TMSpeech VALUES (903, 0, NULL, NULL, 'General Evaluation', NULL, NULL, NULL, 300, 360, 420, '2014');

-- The name lists of the selection spinners, and the speeches of each kind. Later segments of a
-- project are left out: a slot is made for them when its first segment is saved.
CREATE VIEW tm_book_list AS SELECT book_name FROM TMSpeech WHERE book_id BETWEEN 1 AND 19 GROUP BY book_id ORDER BY book_id;
CREATE VIEW tm_path_list AS SELECT book_name FROM TMSpeech WHERE book_id BETWEEN 20 AND 499 GROUP BY book_id ORDER BY book_id;
CREATE VIEW tm_series_list AS SELECT book_name FROM TMSpeech WHERE book_id >= 500 GROUP BY book_id ORDER BY book_id;
CREATE VIEW tm_books AS SELECT _id, project_name, revised_date, book_name, path_level FROM TMSpeech
    WHERE book_id BETWEEN 1 AND 19 AND ifnull(segment_num, 1) = 1 ORDER BY project_num;
CREATE VIEW tm_paths AS SELECT _id, project_name, revised_date, book_name, path_level FROM TMSpeech
    WHERE book_id BETWEEN 20 AND 499 AND ifnull(segment_num, 1) = 1 ORDER BY project_num;
CREATE VIEW tm_series AS SELECT _id, project_name, revised_date, book_name, path_level FROM TMSpeech
    WHERE book_id >= 500 AND ifnull(segment_num, 1) = 1 ORDER BY project_num;
CREATE VIEW tm_other AS SELECT _id, project_name, revised_date, book_name, path_level FROM TMSpeech
    WHERE book_id = 0;
