/*
 * Robolectric tests drive the meeting screens as a user would: open the meeting list from the main
 * menu, add or open a meeting in its editor, add slots through the slot editor, then check both
 * the lists and the database rows. Each test seeds rows with sql before StartApp.launch, so the
 * screens load them on start. Each child screen's result is handed back to its parent with
 * Host.giveResult before the parent list is checked, which makes the parent show the change. The
 * helpers typeMeeting and openMeetings are package-private statics that any test in the package
 * can call.
 */
package com.obdelin.obdelin;

import static com.obdelin.obdelin.Host.choose;
import static com.obdelin.obdelin.Host.click;
import static com.obdelin.obdelin.Host.clickRow;
import static com.obdelin.obdelin.Host.count;
import static com.obdelin.obdelin.Host.menu;
import static com.obdelin.obdelin.Host.sql;
import static com.obdelin.obdelin.Host.text;
import static com.obdelin.obdelin.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    /** Types a yyyy-MM-dd date into the meeting editor in the locale's short pattern it shows. */
    static void typeMeeting(MeetingEdit aoEdit, String asName, String asDate) throws Exception {
        // The date field's hint holds the pattern the editor expects, so reading it keeps the test
        // independent of the device locale.
        EditText loDate = aoEdit.findViewById(R.id.meeting_edit_date);
        String lsPattern = loDate.getHint().toString();
        type(aoEdit, R.id.meeting_edit_name, asName);
        // An empty date is passed through unchanged so that a missing date can be tested. Any
        // other value is parsed as yyyy-MM-dd and reformatted in the hint's pattern, so the editor
        // always receives text in the form it asks for.
        loDate.setText(asDate.isEmpty() ? asDate
            : new SimpleDateFormat(lsPattern).format(new SimpleDateFormat("yyyy-MM-dd").parse(asDate)));
    }

    /**
     * Selecting the meetings menu item starts the list screen from the main screen, and Host.open
     * then takes that started activity.
     */
    static MeetingActivity openMeetings(Activity aoMain) {
        aoMain.onOptionsItemSelected(menu(aoMain).findItem(R.id.meetings));
        return Host.open(aoMain, MeetingActivity.class);
    }

    @Test
    public void meetingsAreAddedListedEditedAndDeletedWithTheirSlots() throws Exception {
        // The multiple-organizations preference and an inactive organization are set before
        // launch, so the screens start up in that mode.
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", true).commit();
        sql("insert into organization (name, status) values ('Closed', 'I')");
        Activity loMain = StartApp.launch();
        MeetingActivity loMeetings = openMeetings(loMain);
        click(loMeetings, R.id.meeting_add);
        MeetingEdit loEdit = Host.open(loMeetings, MeetingEdit.class);
        // A meeting that is not yet stored has nothing to delete, so its delete button starts
        // disabled.
        assertFalse(loEdit.findViewById(R.id.edit_delete).isEnabled());
        typeMeeting(loEdit, "Club night", "2026-12-01");
        click(loEdit, R.id.edit_save);
        Host.giveResult(loMeetings, loEdit);
        assertEquals(1, loMeetings.getListView().getCount());
        // The row id is the meeting's database id; it is used later to click the row and to tie a
        // slot to the meeting.
        int liMeeting = (int) loMeetings.getListView().getItemIdAtPosition(0);
        // Whatever pattern was typed, the row stores the date in yyyy-MM-dd form.
        assertEquals(1, count("select count(*) from meeting where name = 'Club night' and mdate = '2026-12-01'"));

        clickRow(loMeetings.getListView(), liMeeting);
        loEdit = Host.open(loMeetings, MeetingEdit.class);
        assertEquals("Club night", text(loEdit, R.id.meeting_edit_name));
        typeMeeting(loEdit, "Club evening", "2026-12-02");
        // Refresh drops the unsaved edits and reloads the stored values, so the old name shows
        // again.
        click(loEdit, R.id.edit_refresh);
        assertEquals("Club night", text(loEdit, R.id.meeting_edit_name));
        // The edits are typed again because the refresh above wiped them.
        typeMeeting(loEdit, "Club evening", "2026-12-02");
        click(loEdit, R.id.meeting_speech_add);
        // The slot editor is handed back without saving, to check that the meeting still saves
        // afterwards.
        Host.giveResult(loEdit, Host.open(loEdit, SlotEdit.class));
        click(loEdit, R.id.edit_save);
        assertTrue(loEdit.isFinishing());
        Host.giveResult(loMeetings, loEdit);
        assertEquals(1, count("select count(*) from meeting where name = 'Club evening' and mdate = '2026-12-02'"));

        // A slot is inserted directly for this meeting, so the delete below can be checked to
        // remove the meeting's slots too.
        sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, 1, 2)", liMeeting);
        clickRow(loMeetings.getListView(), liMeeting);
        loEdit = Host.open(loMeetings, MeetingEdit.class);
        assertEquals(1, loEdit.getListView().getCount());
        click(loEdit, R.id.edit_delete);
        // Delete asks for confirmation, and the positive button carries it out.
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        Host.giveResult(loMeetings, loEdit);
        assertEquals(0, loMeetings.getListView().getCount());
        // The slot row went with its meeting.
        assertEquals(0, count("select count(*) from slot"));
    }

    @Test
    public void aPickedOrganizationListsItsMeetingsByDate() throws Exception {
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", true).commit();
        // sql returns the new row's id, which ties the meetings below to this organization.
        int liOrg = sql("insert into organization (name, status) values ('North', 'A')");
        // The later meeting is inserted first, so the order checked on screen must come from the
        // dates, not from the insert order.
        int liLate = sql("insert into meeting (name, mdate, organization_id) values ('Late', '2026-12-08', ?)", liOrg);
        int liEarly = sql("insert into meeting (name, mdate, organization_id) values ('Early', '2026-12-01', ?)", liOrg);
        MeetingActivity loMeetings = openMeetings(StartApp.launch());
        // Choosing entry 1 of the organization selector loads that organization's meetings.
        choose(loMeetings, R.id.select_organization, 1);
        assertEquals(liEarly, loMeetings.getListView().getItemIdAtPosition(0));
        assertEquals(liLate, loMeetings.getListView().getItemIdAtPosition(1));
    }

    @Test
    public void aBadOrEmptyDateAndAnExistingNameAndDateAreRefused() throws Exception {
        // This stored meeting has the same name and date as the last attempt below, so that
        // attempt hits the duplicate check.
        sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
        Activity loMain = StartApp.launch();
        MeetingActivity loMeetings = openMeetings(loMain);
        click(loMeetings, R.id.meeting_add);
        MeetingEdit loEdit = Host.open(loMeetings, MeetingEdit.class);
        // The hint's pattern is repeated word for word in the refusal message, so it is read here
        // to build the expected text.
        String lsPattern = ((EditText) loEdit.findViewById(R.id.meeting_edit_date)).getHint().toString();

        typeMeeting(loEdit, "Club night", "");
        click(loEdit, R.id.edit_save);
        assertEquals("Enter the date as " + lsPattern + ".", Host.dialogMessage());
        ((EditText) loEdit.findViewById(R.id.meeting_edit_date)).setText("31/31/2026");
        // A date that can't be read in the pattern gets the same refusal as an empty one.
        click(loEdit, R.id.edit_save);
        assertEquals("Enter the date as " + lsPattern + ".", Host.dialogMessage());
        typeMeeting(loEdit, "Club night", "2026-12-01");
        click(loEdit, R.id.edit_save);
        assertEquals("A meeting with this name and date exists already.", Host.dialogMessage());
        // After a refusal the editor stays open and nothing is written, so the table still holds
        // only the seeded row.
        assertFalse(loEdit.isFinishing());
        assertEquals(1, count("select count(*) from meeting"));
    }

    @Test
    public void slotsAreAddedWithTheirSegmentsEditedResetAndDeleted() throws Exception {
        int liMember = sql("insert into member (last_name, first_name) values ('Lee', 'Ann')");
        Activity loMain = StartApp.launch();
        MeetingActivity loMeetings = openMeetings(loMain);
        click(loMeetings, R.id.meeting_add);
        MeetingEdit loEdit = Host.open(loMeetings, MeetingEdit.class);
        typeMeeting(loEdit, "Club night", "2026-12-01");
        // Adding a speech to an unsaved meeting stores the meeting first, which is why the count
        // is 1 and delete is enabled before any save.
        click(loEdit, R.id.meeting_speech_add);
        assertEquals(1, count("select count(*) from meeting"));
        assertTrue(loEdit.findViewById(R.id.edit_delete).isEnabled());

        SlotEdit loSlot = Host.open(loEdit, SlotEdit.class);
        // Saving a slot with neither speaker nor speech is refused.
        click(loSlot, R.id.edit_save);
        assertEquals("Choose a Speaker and a Speech.", Host.dialogMessage());
        // The speaker is picked by opening the member list in select mode and handing its result
        // back.
        click(loSlot, R.id.slot_edit_speaker);
        MemberActivity loPick = Host.open(loSlot, MemberActivity.class);
        clickRow(loPick.getListView(), liMember);
        Host.giveResult(loSlot, loPick);
        assertEquals("Lee, Ann", text(loSlot, R.id.slot_speaker));
        click(loSlot, R.id.slot_edit_speech);
        SelectSpeech loSpeech = Host.open(loSlot, SelectSpeech.class);
        // Entry 1 of the book selector lists the book holding speech id 11, and that row is then
        // clicked.
        choose(loSpeech, R.id.select_tm_book, 1);
        clickRow(loSpeech.getListView(), 11);
        Host.giveResult(loSlot, loSpeech);
        assertEquals("Panel Talk", text(loSlot, R.id.slot_speech));
        click(loSlot, R.id.edit_save);
        Host.giveResult(loEdit, loSlot);
        // One added speech gives two slot rows, because speech 11 brings a second segment with it.
        assertEquals(2, loEdit.getListView().getCount());
        // count also reads a single value, here the first slot's id; speech 11 is stored with
        // limits of 300 and 420 seconds.
        int liFirst = (int) count("select _id from slot where speech_id = 11 and min_seconds = 300 and max_seconds = 420");
        // The second segment is a slot for speech 12 with its own 120 to 240 second range and the
        // same speaker, linked from the first slot through related_slot with segment number 2.
        assertEquals(1, count("select count(*) from slot a, related_slot b where b.slot_id = " + liFirst
            + " and b.related_slot_id = a._id and b.related_segment_num = 2 and a.speech_id = 12"
            + " and a.min_seconds = 120 and a.max_seconds = 240 and a.speaker_id = " + liMember));

        // Giving the slot start and end times marks it as run: 19:00:00 to 19:05:30 shows as
        // 00:05:30, and its speech can no longer be changed.
        sql("update slot set start_time = '2026-12-01 19:00:00', end_time = '2026-12-01 19:05:30' where _id = ?", liFirst);
        clickRow(loEdit.getListView(), liFirst);
        loSlot = Host.open(loEdit, SlotEdit.class);
        assertEquals("00:05:30", text(loSlot, R.id.slot_actual_duration));
        assertFalse(loSlot.findViewById(R.id.slot_edit_speech).isEnabled());
        // Reset, once confirmed, clears both times in the database and unlocks the speech.
        click(loSlot, R.id.reset_slot);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("select count(*) from slot where start_time is not null or end_time is not null"));
        assertTrue(loSlot.findViewById(R.id.slot_edit_speech).isEnabled());

        // Deleting the first segment removes both slots and the link row between them.
        click(loSlot, R.id.edit_delete);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        Host.giveResult(loEdit, loSlot);
        assertEquals(0, loEdit.getListView().getCount());
        assertEquals(0, count("select count(*) from slot") + count("select count(*) from related_slot"));
    }

    @Test
    public void aLaterSegmentCanNotBeDeletedOrReassignedOnItsOwn() throws Exception {
        int liMeeting = sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
        // Only a speech-12 slot is inserted, which the editor treats as a later segment.
        int liSecond = sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, 1, 12)", liMeeting);
        Activity loMain = StartApp.launch();
        MeetingActivity loMeetings = openMeetings(loMain);
        clickRow(loMeetings.getListView(), liMeeting);
        MeetingEdit loEdit = Host.open(loMeetings, MeetingEdit.class);
        clickRow(loEdit.getListView(), liSecond);
        SlotEdit loSlot = Host.open(loEdit, SlotEdit.class);
        // A later segment can't be deleted and its speaker can't be changed, and the label says
        // why.
        assertFalse(loSlot.findViewById(R.id.edit_delete).isEnabled());
        assertFalse(loSlot.findViewById(R.id.slot_edit_speaker).isEnabled());
        assertEquals("Later segment: its speaker and speech follow the first segment.", text(loSlot, R.id.label_slot_segment));
    }
}
