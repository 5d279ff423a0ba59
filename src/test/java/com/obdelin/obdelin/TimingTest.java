/*
 * Drives the timer app end to end in Robolectric through its real screens. It launches the main
 * activity as a launcher would, picks slots, speeches and members on the list screens, and uses
 * Host to hand each child activity's result back to its caller. Timing runs through TimerService,
 * which Host starts and stops, while Host.elapse advances the clock. Results are checked in the
 * views, in the shared preferences of Host.app() and in the database through sql and count. Every
 * test builds on the member and meeting that data() inserts, and most add slots of their own.
 */
package com.obdelin.obdelin;

import static com.obdelin.obdelin.Host.choose;
import static com.obdelin.obdelin.Host.click;
import static com.obdelin.obdelin.Host.clickRow;
import static com.obdelin.obdelin.Host.count;
import static com.obdelin.obdelin.Host.menu;
import static com.obdelin.obdelin.Host.sql;
import static com.obdelin.obdelin.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimingTest {
    /**
     * Row ids from data(); slot() ties every new slot to this member and this meeting.
     */
    private int iiMember;
    private int iiMeeting;
    /**
     * Counts finished sound playbacks; the MediaPlayer create listener in the timing test
     * increments it on each completion.
     */
    private int iiRings;

    @Before
    public void data() {
        // The ints returned by sql serve below as the new rows' _id values, for example in the
        // where clauses of later counts and as row ids for clickRow.
        iiMember = sql("insert into member (last_name, first_name, use_sound) values ('Lee', 'Ann', 1)");
        iiMeeting = sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
    }

    /**
     * Adds an untimed slot for the given speech id to the test meeting and returns its id.
     */
    private int slot(int aiSpeech) {
        return sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, ?, ?)", iiMeeting, iiMember, aiSpeech);
    }

    /** Picks a slot on the Select Slot screen and hands it back to the main screen. */
    static void selectSlot(Activity aoMain, int aiSlot) {
        // The list must have finished itself after the click before Host.giveResult passes its
        // result back. A pick that leaves the list open, such as a timed slot, fails the assertion
        // here.
        click(aoMain, R.id.cb_select_slot);
        SlotListActivity loList = Host.open(aoMain, SlotListActivity.class);
        clickRow(loList.getListView(), aiSlot);
        assertTrue(loList.isFinishing());
        Host.giveResult(aoMain, loList);
    }

    /**
     * The light's background is a GradientDrawable, so its colour is the default of its colour
     * state list rather than a ColorDrawable colour.
     */
    private static int lightColor(Activity aoMain) {
        return ((GradientDrawable) aoMain.findViewById(R.id.light).getBackground()).getColor().getDefaultColor();
    }

    /**
     * The colour name is split over two labels, so "Blue" is the first-letter label followed by
     * the rest.
     */
    private static String letters(Activity aoMain) {
        return text(aoMain, R.id.lbl_first_letter) + text(aoMain, R.id.lbl_letters);
    }

    /**
     * Both the timed and the untimed slot appear in the list. Clicking the timed one keeps the
     * list open with a message. The untimed one fills the main screen with speaker, speech name
     * and 05:00 to 07:00 limits, and enables Start.
     */
    @Test
    public void selectSlotReturnsAnUntimedSlotAndRefusesATimedOne() throws Exception {
        int liOpen = slot(2);
        int liTimed = sql("insert into slot (meeting_id, speaker_id, speech_id, start_time, end_time) values"
            + " (?, ?, 3, '2026-12-01 19:00:00', '2026-12-01 19:05:00')", iiMeeting, iiMember);
        Activity loMain = StartApp.launch();
        click(loMain, R.id.cb_select_slot);
        SlotListActivity loList = Host.open(loMain, SlotListActivity.class);
        assertEquals(2, loList.getListView().getCount());

        clickRow(loList.getListView(), liTimed);
        assertFalse(loList.isFinishing());
        assertEquals("This slot has been timed already.", Host.dialogMessage());

        clickRow(loList.getListView(), liOpen);
        Host.giveResult(loMain, loList);
        assertEquals("Lee, Ann", text(loMain, R.id.lbl_name));
        assertEquals("Organize Your Speech", text(loMain, R.id.main_slot_detail));
        assertEquals("05:00", text(loMain, R.id.main_min_time));
        assertEquals("07:00", text(loMain, R.id.main_max_time));
        assertTrue(loMain.findViewById(R.id.cb_start).isEnabled());
    }

    /**
     * With every meeting deleted, Save must create one itself: a meeting named Quick Entry dated
     * today in yyyy-MM-dd, a member Bob with status Q, and a slot for speech 3003. Its name and
     * 02:00 to 03:00 limits then show on the main screen. Saving before a speech is picked only
     * shows a message and keeps the screen open.
     */
    @Test
    public void quickEntryRefusesNoSpeechThenMakesASlotOfTodaysMeeting() throws Exception {
        sql("delete from meeting");
        Activity loMain = StartApp.launch();
        click(loMain, R.id.cb_quick_entry);
        QuickEntryActivity loQuick = Host.open(loMain, QuickEntryActivity.class);
        ((android.widget.EditText) loQuick.findViewById(R.id.quick_entry_name)).setText("Bob");
        click(loQuick, R.id.quick_edit_save);
        assertEquals("Select a speech first.", Host.dialogMessage());
        assertFalse(loQuick.isFinishing());

        click(loQuick, R.id.quick_entry_select_speech);
        SelectSpeech loSelect = Host.open(loQuick, SelectSpeech.class);
        // Chooses entry 4 of the speech type spinner before clicking row 3003 in the list.
        choose(loSelect, R.id.select_speech_type, 4);
        clickRow(loSelect.getListView(), 3003);
        Host.giveResult(loQuick, loSelect);
        assertEquals("Evaluation", text(loQuick, R.id.quick_entry_speech));

        click(loQuick, R.id.quick_edit_save);
        Host.giveResult(loMain, loQuick);
        String lsToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(1, count("select count(*) from slot a, meeting b, member c where a.meeting_id = b._id"
            + " and a.speaker_id = c._id and b.name = 'Quick Entry' and b.mdate = '" + lsToday + "'"
            + " and c.last_name = 'Bob' and c.status = 'Q' and a.speech_id = 3003"));
        assertEquals("Bob", text(loMain, R.id.lbl_name));
        assertEquals("Evaluation", text(loMain, R.id.main_slot_detail));
        assertEquals("02:00", text(loMain, R.id.main_min_time));
        assertEquals("03:00", text(loMain, R.id.main_max_time));
    }

    @Test
    public void aCancelledMemberSearchKeepsThePickedMember() throws Exception {
        // The stored QESpeechID lets Save proceed without a speech being picked. After a member is
        // picked, a cancelled second search must keep that name, and Save must reuse the member
        // instead of adding one with status Q.
        Host.app().iPrefs.edit().putInt("QESpeechID", 3003).commit();
        Activity loMain = StartApp.launch();
        click(loMain, R.id.cb_quick_entry);
        QuickEntryActivity loQuick = Host.open(loMain, QuickEntryActivity.class);
        click(loQuick, R.id.quick_edit_select_member);
        MemberActivity loPick = Host.open(loQuick, MemberActivity.class);
        clickRow(loPick.getListView(), iiMember);
        Host.giveResult(loQuick, loPick);
        click(loQuick, R.id.quick_edit_select_member);
        loPick = Host.open(loQuick, MemberActivity.class);
        click(loPick, R.id.members_cancel);
        Host.giveResult(loQuick, loPick);
        assertEquals("Lee, Ann", text(loQuick, R.id.quick_entry_name));
        click(loQuick, R.id.quick_edit_save);
        assertEquals(1, count("select count(*) from slot where speaker_id = " + iiMember + " and speech_id = 3003"));
        assertEquals(0, count("select count(*) from member where status = 'Q'"));
    }

    @Test
    public void timingRunsTheLightsAtTheSpeechSecondsRingsAndJudgesTheTime() throws Exception {
        int liSpeech = sql("insert into custom (name, green_seconds, amber_seconds, red_seconds) values ('Short Talk', 1, 2, 3)");
        int liSlot = slot(liSpeech);
        // Every player reports a 100 ms duration and no preparation delay, so each ring can
        // complete within a following elapse.
        ShadowMediaPlayer.setMediaInfoProvider(aoSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((aoPlayer, aoShadow) -> aoPlayer.setOnCompletionListener(aoDone -> iiRings++));
        Activity loMain = StartApp.launch();
        // Starting with no slot selected is refused with a message.
        click(loMain, R.id.cb_start);
        assertEquals("Select a slot before starting.", Host.dialogMessage());
        selectSlot(loMain, liSlot);

        ServiceController<TimerService> loService = Host.start(loMain);
        assertEquals(Color.BLUE, lightColor(loMain));
        assertEquals("Blue", letters(loMain));
        assertFalse(loMain.findViewById(R.id.cb_start).isEnabled());
        assertTrue(Host.app().ibServiceRunning);
        // The custom speech turns green at 1 s, amber at 2 s and red at 3 s. Elapsing 1300, then
        // 1200, then 1000 ms puts the clock at 1.3, 2.5 and 3.5 s. Each point is past one
        // threshold and short of the next, and at 3.5 s the shown time reads 3.
        Host.elapse(1300);
        assertEquals(Color.GREEN, lightColor(loMain));
        assertEquals("Green", letters(loMain));
        Host.elapse(1200);
        assertEquals(Color.rgb(255, 216, 0), lightColor(loMain));
        assertEquals("Amber", letters(loMain));
        Host.elapse(1000);
        assertEquals(Color.RED, lightColor(loMain));
        assertEquals("Red", letters(loMain));
        assertEquals(3, TUSUtil.TimeToInt(text(loMain, R.id.lbl_time)));
        Host.elapse(500);
        // After another 500 ms, six completions are expected in all, written as 1 + 2 + 3.
        assertEquals(1 + 2 + 3, iiRings);

        Host.stop(loMain, loService);
        assertFalse(Host.app().ibServiceRunning);
        // Stopping stores the speech's 1 and 3 second limits as min and max seconds, plus a
        // duration that must match the shown previous duration. For example, a 4 s run is 00:00:04
        // in the database against '00:' plus 00:04 on screen.
        assertEquals(1, count("select count(*) from slot where _id = " + liSlot + " and min_seconds = 1 and max_seconds = 3"
            + " and time(strftime('%s', end_time) - strftime('%s', start_time), 'unixepoch') = '00:"
            + text(loMain, R.id.main_prev_duration) + "'"));
        assertEquals(" (within)", text(loMain, R.id.lbl_time_result));
        // After a run, Start stays disabled until a slot is picked again, while Select Slot is
        // enabled.
        assertFalse(loMain.findViewById(R.id.cb_start).isEnabled());
        assertTrue(loMain.findViewById(R.id.cb_select_slot).isEnabled());
    }

    /**
     * Only the current meeting's slots are listed, so the later meeting's slot is left out, giving
     * three rows. The first ran 6:00 against 5:00 to 7:00 and is green. The second ran 45 s
     * against a 60 s minimum and is red. The untimed third is white.
     */
    @Test
    public void timersReportListsAMeetingsSlotsColouredByTheRules() throws Exception {
        sql("insert into slot (meeting_id, speaker_id, speech_id, start_time, end_time, min_seconds, max_seconds)"
            + " values (?, ?, 2, '2026-12-01 19:00:00', '2026-12-01 19:06:00', 300, 420)", iiMeeting, iiMember);
        sql("insert into slot (meeting_id, speaker_id, speech_id, start_time, end_time, min_seconds, max_seconds)"
            + " values (?, ?, 902, '2026-12-01 19:10:00', '2026-12-01 19:10:45', 60, 120)", iiMeeting, iiMember);
        int liOther = sql("insert into meeting (name, mdate) values ('Later night', '2026-12-08')");
        sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, 1, 2)", liOther);
        slot(2);
        Host.app().iPrefs.edit().putInt("CurrentMeetingID", iiMeeting).commit();
        Activity loMain = StartApp.launch();
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.timers_report));
        TimersReportActivity loReport = Host.open(loMain, TimersReportActivity.class);
        ListView loList = loReport.getListView();
        assertEquals(3, loList.getCount());

        android.view.View loWithin = loList.getAdapter().getView(0, null, loList);
        assertEquals("Lee, Ann", ((android.widget.TextView) loWithin.findViewById(R.id.timers_report_row_member)).getText().toString());
        assertEquals("00:05:00", ((android.widget.TextView) loWithin.findViewById(R.id.timers_report_row_min)).getText().toString());
        assertEquals("00:06:00", ((android.widget.TextView) loWithin.findViewById(R.id.timers_report_row_duration)).getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) loWithin.getBackground()).getColor());
        android.view.View loTopics = loList.getAdapter().getView(1, null, loList);
        assertEquals(Color.RED, ((ColorDrawable) loTopics.getBackground()).getColor());
        // The red second row is passed back in as a recycled view, so the adapter must set the
        // white background and black text again rather than keep the old colours.
        android.view.View loUntimed = loList.getAdapter().getView(2, loTopics, loList);
        assertEquals(Color.WHITE, ((ColorDrawable) loUntimed.getBackground()).getColor());
        assertEquals(Color.BLACK, ((android.widget.TextView) loUntimed.findViewById(R.id.timers_report_row_member)).getCurrentTextColor());

        // Choosing spinner entry 1 lists a single slot. A freshly built report is then expected to
        // start again from the stored CurrentMeetingID with its three rows.
        choose(loReport, R.id.timers_report_meetings, 1);
        assertEquals(1, loList.getCount());
        loReport = Robolectric.buildActivity(TimersReportActivity.class).setup().get();
        assertEquals(3, loReport.getListView().getCount());
    }

    /**
     * The judgement is read from preferences when the main screen is set up, so each case writes
     * them and builds a new activity. With limits 05:00 to 07:00, 04:30 and 07:30 are within,
     * while 04:29 is under and 07:31 is over, a 30 s grace on each side. For Table Topics with
     * limits 01:00 to 02:00, 00:59 is already under.
     */
    @Test
    public void theLastJudgementFollowsTheGraceRulesAndTableTopicsKeepTheirMinimum() {
        String[][] lsCases = {
            {"Organize Your Speech", "04:29", " (under)"}, {"Organize Your Speech", "04:30", " (within)"},
            {"Organize Your Speech", "07:30", " (within)"}, {"Organize Your Speech", "07:31", " (over)"},
            {"Table Topics", "00:59", " (under)"}, {"Table Topics", "01:00", " (within)"},
        };
        for (String[] lsCase : lsCases) {
            boolean lbTopics = lsCase[0].equals("Table Topics");
            Host.app().iPrefs.edit().putString("CurrentSlotDetail", lsCase[0]).putString("PreviousDurantion", lsCase[1])
                .putString("PreviousMin", lbTopics ? "01:00" : "05:00").putString("PreviousMax", lbTopics ? "02:00" : "07:00").commit();
            Activity loMain = Robolectric.buildActivity(TUSMainActivity.class).setup().get();
            assertEquals(lsCase[0] + " " + lsCase[1], lsCase[2], text(loMain, R.id.lbl_time_result));
            // A within result gets a green background, and both under and over get red.
            assertEquals(lsCase[2].contains("within") ? Color.GREEN : Color.RED,
                ((ColorDrawable) loMain.findViewById(R.id.main_prev_duration).getBackground()).getColor());
        }
        // With the rules preference off, no judgement text is shown at all.
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_TM_RULES", false).commit();
        Activity loMain = Robolectric.buildActivity(TUSMainActivity.class).setup().get();
        assertEquals("", text(loMain, R.id.lbl_time_result));
    }

    /**
     * The related_slot row links the first slot to the second as segment 2, so the two are timed
     * as one chain.
     */
    @Test
    public void aSegmentChainRunsItsSegmentsAutoResetRepeatsAndResetClearsTheTimes() throws Exception {
        int liFirst = slot(11);
        int liSecond = slot(12);
        sql("insert into related_slot (slot_id, related_slot_id, related_segment_num) values (?, ?, 2)", liFirst, liSecond);
        Activity loMain = StartApp.launch();
        selectSlot(loMain, liFirst);
        // The detail label shows the chain's name and the current segment's name on two lines.
        assertEquals("Panel Talk\nSpeech", text(loMain, R.id.main_slot_detail));
        // Ending the first segment keeps Start enabled, moves CurrentSlotID to the second segment
        // and shows its name and 02:00 minimum. Ending the second disables Start and leaves both
        // slots with an end time.
        Host.stop(loMain, Host.start(loMain));
        assertTrue(loMain.findViewById(R.id.cb_start).isEnabled());
        assertEquals("Panel Talk\nQuestions", text(loMain, R.id.main_slot_detail));
        assertEquals("02:00", text(loMain, R.id.main_min_time));
        assertEquals(liSecond, Host.app().iPrefs.getInt("CurrentSlotID", 0));
        Host.stop(loMain, Host.start(loMain));
        assertFalse(loMain.findViewById(R.id.cb_start).isEnabled());
        assertEquals(2, count("select count(*) from slot where end_time is not null"));

        // Confirming the reset clears the end time of the current, second slot and enables Start
        // again.
        click(loMain, R.id.cb_reset_slot);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(loMain.findViewById(R.id.cb_start).isEnabled());
        assertEquals(0, count("select count(*) from slot where _id = " + liSecond + " and end_time is not null"));

        // For this slot, a start and stop keeps Start enabled and stores no start time, which the
        // test's name calls auto reset repeating.
        int liTopics = slot(3001);
        selectSlot(loMain, liTopics);
        Host.stop(loMain, Host.start(loMain));
        assertTrue(loMain.findViewById(R.id.cb_start).isEnabled());
        assertEquals(0, count("select count(*) from slot where _id = " + liTopics + " and start_time is not null"));
    }

    @Test
    public void aRepeatStartShowsTheColoursAgainAndHoldsOneWakeLock() throws Exception {
        int liSpeech = sql("insert into custom (name, green_seconds, amber_seconds, red_seconds) values ('Short Talk', 1, 2, 3)");
        ShadowMediaPlayer.setMediaInfoProvider(aoSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity loMain = StartApp.launch();
        selectSlot(loMain, slot(liSpeech));
        ServiceController<TimerService> loService = Host.start(loMain);
        PowerManager.WakeLock loFirst = ShadowPowerManager.getLatestWakeLock();
        Host.elapse(1300);
        assertTrue(loService.get().getStatus().ibGreen);
        // A second start command, start id 2, arrives while the timer runs. It must release the
        // first wake lock and clear the green state, and the new run turns green again after 1300
        // ms.
        loService.startCommand(0, 2);
        assertFalse(loFirst.isHeld());
        assertFalse(loService.get().getStatus().ibGreen);
        Host.elapse(1300);
        assertTrue(loService.get().getStatus().ibGreen);
        Host.stop(loMain, loService);
        // After the stop, the most recent wake lock is no longer held either.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Picking another slot after the first segment must drop the chain. After that slot's run,
     * CurrentSlotID stays on it instead of moving to the chain's second segment, and Start is
     * disabled.
     */
    @Test
    public void anotherSlotPickedWithinASegmentChainLeavesTheChain() throws Exception {
        int liFirst = slot(11);
        sql("insert into related_slot (slot_id, related_slot_id, related_segment_num) values (?, ?, 2)", liFirst, slot(12));
        int liOther = slot(2);
        Activity loMain = StartApp.launch();
        selectSlot(loMain, liFirst);
        Host.stop(loMain, Host.start(loMain));
        selectSlot(loMain, liOther);
        Host.stop(loMain, Host.start(loMain));
        assertEquals(liOther, Host.app().iPrefs.getInt("CurrentSlotID", 0));
        assertFalse(loMain.findViewById(R.id.cb_start).isEnabled());
    }

    @Test
    public void backIsIgnoredAndLeavingKeepsTheElapsedTimeWhileTiming() throws Exception {
        int liSlot = slot(2);
        ActivityController<TUSMainActivity> loController = Robolectric.buildActivity(TUSMainActivity.class).setup();
        Activity loMain = loController.get();
        selectSlot(loMain, liSlot);
        ServiceController<TimerService> loService = Host.start(loMain);
        long llStart = Host.app().iPrefs.getLong("start_time", 0);
        Host.elapse(1200);
        // Back is ignored while the timer runs.
        loMain.onBackPressed();
        assertFalse(loMain.isFinishing());

        // Stopping and restarting the activity must not restart the clock. The start_time
        // preference stays as written at start, and the 1200 + 1000 + 600 ms elapsed show as at
        // least 2 whole seconds.
        loController.pause().stop();
        Host.elapse(1000);
        loController.restart().resume();
        Host.elapse(600);
        assertEquals(llStart, Host.app().iPrefs.getLong("start_time", 0));
        assertTrue(TUSUtil.TimeToInt(text(loMain, R.id.lbl_time)) >= 2);
        assertFalse(loMain.findViewById(R.id.cb_start).isEnabled());
        assertTrue(loMain.findViewById(R.id.cb_stop).isEnabled());
        Host.stop(loMain, loService);
        // Once the timer is stopped, Back finishes the activity.
        loMain.onBackPressed();
        assertTrue(loMain.isFinishing());
    }
}
