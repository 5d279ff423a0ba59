/*
 * Drives the import/export screen through whole round trips. Each test writes club data with SQL,
 * launches the app, ticks the kinds to export and copies each shared file into Downloads as a
 * share target would. It then clears the user database and imports the files back, comparing every
 * row by names rather than ids. The tests also cover the refused and empty cases: nothing ticked,
 * no members, no file in Downloads, an older duplicate file, a meeting name already taken and a
 * speech id the app does not know.
 */
package com.obdelin.obdelin;

import static com.obdelin.obdelin.Host.click;
import static com.obdelin.obdelin.Host.menu;
import static com.obdelin.obdelin.Host.count;
import static com.obdelin.obdelin.Host.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * Base names of the four files for members, custom speeches, all meetings and organizations;
     * each test looks for them with ".txt" appended.
     */
    private static final String[] KINDS = {"TUSMembers", "TUSCustomSpeechs", "TUSAllMeetings", "TUSOrganizations"};
    /**
     * The public Downloads directory, where saveSharesToDownloads puts exported files and where
     * the import screen looks for them.
     */
    private File ioDownloads;

    @Before
    public void downloads() {
        ioDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The directory may not exist in a fresh test environment, and Files.copy into it would
        // fail without it.
        ioDownloads.mkdirs();
        // Switched on before every test, since both tests that tick the organization box rely on
        // it.
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", true).commit();
    }

    /**
     * Selects the import_export item from the menu as onPrepareOptionsMenu builds it, then opens
     * the screen from the intent the main screen sent; Host.open fails if any other screen was
     * started.
     */
    static ImportExportActivity open(Activity aoMain) {
        aoMain.onOptionsItemSelected(menu(aoMain).findItem(R.id.import_export));
        return Host.open(aoMain, ImportExportActivity.class);
    }

    static boolean ticked(Activity aoActivity, int aiId) {
        return ((CheckBox) aoActivity.findViewById(aiId)).isChecked();
    }

    /** A club of two organizations and a meeting with a standard, a two-segment and a custom speech. */
    private static void clubData() {
        int liNorth = sql("insert into organization (name) values ('North')");
        int liSouth = sql("insert into organization (name) values ('South')");
        int liAnn = sql("insert into member (last_name, first_name, use_sound) values ('Lee', 'Ann', 1)");
        // Ampersand and angle brackets in a name must survive the written text and come back
        // unchanged when the round trip compares userData.
        int liBob = sql("insert into member (last_name, first_name, status, use_blue_light) values ('Ray & <Sons>', 'Bob', 'I', 0)");
        // A member of status 'Q' is left out by userData and must not appear in the exported
        // members file.
        int liQuick = sql("insert into member (last_name, status) values ('Guest', 'Q')");
        // Three rows in one insert: one member in both organizations and one in the second only.
        sql("insert into member_organization values (?, ?), (?, ?), (?, ?)", liAnn, liNorth, liAnn, liSouth, liBob, liSouth);
        int liTalk = sql("insert into custom (name, green_seconds, amber_seconds, red_seconds, autoreset) values ('Short Talk', 60, 90, 120, 1)");
        int liMeeting = sql("insert into meeting (name, mdate, organization_id) values ('Club night', '2026-12-01', ?)", liNorth);
        // A meeting with no organization and quote, ampersand and angle-bracket characters in its
        // name; userData shows its organization as ''.
        sql("insert into meeting (name, mdate) values ('Q&A <Open> \"day\"', '2026-12-08')");
        // The only slot with start and end times; the other two keep nulls, which userData must
        // see again after import.
        sql("insert into slot (meeting_id, speaker_id, speech_id, start_time, end_time, min_seconds, max_seconds)"
            + " values (?, ?, 2, '2026-12-01 19:00:00', '2026-12-01 19:06:00', 300, 420)", liMeeting, liAnn);
        // This slot points at the custom speech, so the export must carry its name and not just
        // its id.
        sql("insert into slot (meeting_id, speaker_id, speech_id, min_seconds, max_seconds) values (?, ?, ?, 60, 120)", liMeeting, liBob, liTalk);
        sql("insert into slot (meeting_id, speaker_id, speech_id, min_seconds, max_seconds) values (?, ?, 2, 300, 420)", liMeeting, liQuick);
    }

    /** Every row of the user data, with names in place of ids, in one comparable list. */
    private static List<String> userData() {
        List<String> loRows = new ArrayList<>();
        // Every query skips the ids that a re-import could assign differently. Member row 1 and
        // 'Q' members are left out, as the export leaves them out.
        String[] lsQueries = {
            "select last_name, first_name, status, use_sound, use_blue_light from member where _id > 1 and status <> 'Q' order by 1",
            "select a.last_name, b.name from member a, member_organization c, organization b where a._id = c.member_id and b._id = c.organization_id order by 1, 2",
            "select name, status from organization order by 1",
            "select name, green_seconds, amber_seconds, red_seconds, autoreset from custom order by 1",
            "select a.name, a.mdate, ifnull(b.name, '') from meeting a left join organization b on a.organization_id = b._id order by 1",
            "select m.name, p.last_name, coalesce(c.name, s.speech_id), s.min_seconds, s.max_seconds, s.start_time, s.end_time"
                + " from slot s join meeting m on s.meeting_id = m._id join member p on s.speaker_id = p._id"
                + " left join custom c on s.speech_id = c._id where p.status <> 'Q' order by 1, 2"};
        for (String lsQuery : lsQueries) {
            try (Cursor loCursor = Host.app().ioDB.rawQuery(lsQuery, null)) {
                while (loCursor.moveToNext()) {
                    StringBuilder loRow = new StringBuilder();
                    for (int i = 0; i < loCursor.getColumnCount(); i++) {
                        // A null column comes back from getString as null and StringBuilder
                        // appends it as "null", so empty times still compare equal.
                        loRow.append(loCursor.getString(i)).append('|');
                    }
                    loRows.add(loRow.toString());
                }
            }
        }
        return loRows;
    }

    /** What the share of each exported file would give: the file in Downloads. */
    private void saveSharesToDownloads(Activity aoExport) throws Exception {
        Intent loShare;
        // getNextStartedActivity removes each intent it returns, so the loop walks every started
        // screen once and stops at null.
        while ((loShare = shadowOf(aoExport).getNextStartedActivity()) != null) {
            if (!Intent.ACTION_SEND.equals(loShare.getAction())) {
                continue;
            }
            // The stream Uri's path is the exported file, which is copied under its own name, e.g.
            // TUSMembers.txt.
            File loFile = new File(((Uri) loShare.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            Files.copy(loFile.toPath(), new File(ioDownloads, loFile.getName()).toPath());
        }
    }

    @Test
    public void exportWritesAndSharesEachTickedKind() throws Exception {
        clubData();
        Activity loMain = StartApp.launch();
        ImportExportActivity loExport = open(loMain);
        // With no box ticked, the export only shows a toast and stays open.
        click(loExport, R.id.cb_import_export);
        assertEquals("Tick what to export.", ShadowToast.getTextOfLatestToast());

        // Ticking all meetings after the single meeting unticks and disables the single one, so
        // the two are never exported together.
        click(loExport, R.id.checkBox_meeting);
        click(loExport, R.id.checkBox_all_meetings);
        assertFalse(ticked(loExport, R.id.checkBox_meeting));
        assertFalse(loExport.findViewById(R.id.checkBox_meeting).isEnabled());
        for (int liId : new int[] {R.id.checkBox_member, R.id.checkBox_custom, R.id.checkBox_organization}) {
            click(loExport, liId);
        }
        click(loExport, R.id.cb_import_export);
        // A successful export finishes the screen after starting its share intents.
        assertTrue(loExport.isFinishing());
        saveSharesToDownloads(loExport);
        for (String lsKind : KINDS) {
            assertTrue(lsKind, new File(ioDownloads, lsKind + ".txt").exists());
        }
        String lsMembers = new String(Files.readAllBytes(new File(ioDownloads, "TUSMembers.txt").toPath()));
        assertTrue(lsMembers.contains("<LastName>Lee</LastName>") && lsMembers.contains("<Organization>South</Organization>"));
        // The 'Q' member inserted by clubData is not written.
        assertFalse(lsMembers.contains("Guest"));
        String lsMeetings = new String(Files.readAllBytes(new File(ioDownloads, "TUSAllMeetings.txt").toPath()));
        // A standard speech is written by its number, while a custom one is written by its name.
        assertTrue(lsMeetings.startsWith("<AllMeetings>") && lsMeetings.contains("<MOrganization>North</MOrganization>")
            && lsMeetings.contains("<CName>Short Talk</CName>") && lsMeetings.contains("<SpeechID>2</SpeechID>"));

        // Leaves only member row 1 and 'Q' members, neither of which the export takes.
        sql("delete from member where status <> 'Q' and _id > 1");
        loExport = open(loMain);
        click(loExport, R.id.checkBox_member);
        click(loExport, R.id.cb_import_export);
        assertEquals("There are no members to export.", Host.dialogMessage());
    }

    @Test
    public void importReadsTheNewestFilesBackIntoAClearedDatabase() throws Exception {
        clubData();
        List<String> loBefore = userData();
        Activity loMain = StartApp.launch();
        ImportExportActivity loExport = open(loMain);
        for (int liId : new int[] {R.id.checkBox_member, R.id.checkBox_custom, R.id.checkBox_organization, R.id.checkBox_all_meetings}) {
            click(loExport, liId);
        }
        click(loExport, R.id.cb_import_export);
        saveSharesToDownloads(loExport);
        // An older file of the same kind with a "(1)" suffix, dated one minute before the export,
        // so the import has to choose the newest file.
        File loOlder = new File(ioDownloads, "TUSMembers (1).txt");
        Files.write(loOlder.toPath(), "<Members></Members>".getBytes());
        loOlder.setLastModified(new File(ioDownloads, "TUSMembers.txt").lastModified() - 60000);
        // Empties the user tables so that the compared rows can only come back through the import.
        TUSUtil.clearUserDB(Host.app().ioDB);
        assertEquals(0, count("select count(*) from meeting"));

        ImportExportActivity loImport = open(loMain);
        // Choosing import ticks one box for each kind that has a file in Downloads and deletes the
        // older duplicate at once. There is no TUSMeeting.txt, so the single-meeting box stays
        // clear.
        click(loImport, R.id.radioButtonImport);
        for (int liId : new int[] {R.id.checkBox_member, R.id.checkBox_custom, R.id.checkBox_organization, R.id.checkBox_all_meetings}) {
            assertTrue(ticked(loImport, liId));
        }
        assertFalse(ticked(loImport, R.id.checkBox_meeting));
        assertFalse(loOlder.exists());
        click(loImport, R.id.cb_import_export);
        assertTrue(loImport.isFinishing());
        // The imported rows match the rows before export, name for name.
        assertEquals(loBefore, userData());
        // Import removes the files it read, so Downloads ends up empty.
        assertEquals(0, ioDownloads.list().length);

        loImport = open(loMain);
        click(loImport, R.id.radioButtonImport);
        // A second import finds nothing, shows this toast and disables the action button.
        assertEquals("No file to import was found in Downloads.", ShadowToast.getTextOfLatestToast());
        assertFalse(loImport.findViewById(R.id.cb_import_export).isEnabled());
    }

    @Test
    public void anExistingMeetingComesInUnderASuffixAndAnUnknownSpeechAsksForANewerApp() throws Exception {
        // Both "Club night" and "Club night (2)" already exist, so the imported meeting has to
        // take the next free suffix, "(3)".
        sql("insert into member (last_name, first_name) values ('Lee', 'Ann')");
        sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
        sql("insert into meeting (name, mdate) values ('Club night (2)', '2026-12-01')");
        // A single-meeting file with one slot whose speech id the app does not have and whose
        // times are empty.
        Files.write(new File(ioDownloads, "TUSMeeting.txt").toPath(), ("<Meeting>\n<Identifier>\n<Date>2026-12-01</Date>\n"
            + "<MName>Club night</MName>\n</Identifier>\n<Slots>\n<Slot>\n<FName>Ann</FName>\n<LName>Lee</LName>\n"
            + "<SpeechID>9999</SpeechID>\n<MinSeconds>300</MinSeconds>\n<MaxSeconds>420</MaxSeconds>\n"
            + "<StartTime></StartTime>\n<EndTime></EndTime>\n</Slot>\n</Slots>\n</Meeting>\n").getBytes());
        Activity loMain = StartApp.launch();
        ImportExportActivity loImport = open(loMain);
        click(loImport, R.id.radioButtonImport);
        // Finding TUSMeeting.txt is what ticks the single-meeting box.
        assertTrue(ticked(loImport, R.id.checkBox_meeting));
        click(loImport, R.id.cb_import_export);
        assertEquals("The imported data names speeches that this app does not have yet. Update the app, then import again.",
            Host.dialogMessage());
        // The screen stays open until the dialog is answered.
        assertFalse(loImport.isFinishing());
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(loImport.isFinishing());
        // After the answer the meeting exists under the "(3)" name, and its slot keeps speech 9999
        // with the empty start time stored as null.
        assertEquals(1, count("select count(*) from meeting a, slot b where a._id = b.meeting_id and a.name = 'Club night (3)'"
            + " and b.speech_id = 9999 and b.start_time is null"));
    }
}
