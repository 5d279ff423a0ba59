/*
 * Robolectric tests cover the custom speech list and editor and the speech picker, which lists
 * speeches by type, book and path level and returns the one picked. Custom time fields are checked
 * when they lose focus, so leave types a value and then fires that check. The names helper reads
 * row names from either the standard or the custom row layout. openSelect and chosen start the
 * picker with a current speech id and read a spinner's selected item.
 */
package com.obdelin.obdelin;

import static com.obdelin.obdelin.Host.choose;
import static com.obdelin.obdelin.Host.click;
import static com.obdelin.obdelin.Host.clickRow;
import static com.obdelin.obdelin.Host.count;
import static com.obdelin.obdelin.Host.menu;
import static com.obdelin.obdelin.Host.sql;
import static com.obdelin.obdelin.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechesTest {

    /**
     * Builds every row view from the adapter and reads its name. Standard speech rows use
     * project_name and custom rows use custom_speech_name, so the lookup falls back when the first
     * id is missing.
     */
    static List<String> names(ListView aoList) {
        List<String> loNames = new ArrayList<>();
        for (int i = 0; i < aoList.getCount(); i++) {
            android.view.View loRow = aoList.getAdapter().getView(i, null, aoList);
            TextView loName = loRow.findViewById(R.id.project_name);
            loNames.add((loName != null ? loName : (TextView) loRow.findViewById(R.id.custom_speech_name)).getText().toString());
        }
        return loNames;
    }

    /**
     * Select mode, with SpeechID as the current speech to preselect; 0 is used as no current
     * speech.
     */
    static SelectSpeech openSelect(int aiSpeechID) {
        return Robolectric.buildActivity(SelectSpeech.class, new Intent(Host.app(), SelectSpeech.class)
            .putExtra("CallType", "Select").putExtra("SpeechID", aiSpeechID)).setup().get();
    }

    static String chosen(Activity aoActivity, int aiSpinner) {
        return ((Spinner) aoActivity.findViewById(aiSpinner)).getSelectedItem().toString();
    }

    /** Leaves a time field as a user does, which runs its check. */
    static void leave(Activity aoActivity, int aiId, String asTime) {
        type(aoActivity, aiId, asTime);
        // Calling the listener with false is what a lost focus does; typing alone doesn't run the
        // time check.
        aoActivity.findViewById(aiId).getOnFocusChangeListener().onFocusChange(aoActivity.findViewById(aiId), false);
    }

    @Test
    public void customSpeechesAreAddedEditedAndRefusedDeletionWhileUsed() throws Exception {
        Activity loMain = StartApp.launch();
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.custom_speech));
        CustomSpeechActivity loList = Host.open(loMain, CustomSpeechActivity.class);
        assertEquals("Custom Speech", loList.getTitle().toString());
        // Five custom speeches exist before any are added.
        assertEquals(5, loList.getListView().getCount());

        click(loList, R.id.speech_add);
        CustomSpeechEdit loEdit = Host.open(loList, CustomSpeechEdit.class);
        click(loEdit, R.id.edit_save);
        assertEquals("Enter a name.", Host.dialogMessage());
        // The name check ignores case, so this name clashes with an existing one.
        type(loEdit, R.id.custom_edit_name, "evaluation");
        leave(loEdit, R.id.custom_edit_green, "1:00");
        click(loEdit, R.id.edit_save);
        assertEquals("This name is used already.", Host.dialogMessage());
        type(loEdit, R.id.custom_edit_name, "Short Talk");
        // A green time of 0, with no other time above zero, is refused on save.
        leave(loEdit, R.id.custom_edit_green, "0");
        click(loEdit, R.id.edit_save);
        assertEquals("Give at least one time above zero.", Host.dialogMessage());
        // In 1:60 the seconds part is 60, which is out of range, so the field is refused as soon
        // as it loses focus.
        leave(loEdit, R.id.custom_edit_amber, "1:60");
        assertEquals("Enter the time as ss, mm:ss or hh:mm:ss.", Host.dialogMessage());
        leave(loEdit, R.id.custom_edit_green, "1:00");
        // A bare 90 is refused too, because a seconds-only value must stay under 60; it has to be
        // typed as 1:30.
        leave(loEdit, R.id.custom_edit_amber, "90");
        assertEquals("Enter the time as ss, mm:ss or hh:mm:ss.", Host.dialogMessage());
        leave(loEdit, R.id.custom_edit_amber, "1:30");
        // The three forms give 1:00 as 60, 1:30 as 90 and 0:02:00 as 120 seconds, which are the
        // stored values checked below.
        leave(loEdit, R.id.custom_edit_red, "0:02:00");
        ((CheckBox) loEdit.findViewById(R.id.custom_edit_autoreset)).setChecked(true);
        click(loEdit, R.id.edit_save);
        Host.giveResult(loList, loEdit);
        assertEquals(6, loList.getListView().getCount());
        int liSpeech = (int) count("select _id from custom where name = 'Short Talk' and green_seconds = 60"
            + " and amber_seconds = 90 and red_seconds = 120 and autoreset = 1");
        // The new custom speech id is above 3005.
        assertTrue(liSpeech > 3005);
        assertTrue(names(loList.getListView()).contains("Short Talk"));

        clickRow(loList.getListView(), liSpeech);
        loEdit = Host.open(loList, CustomSpeechEdit.class);
        // A stored 120 seconds shows back in hh:mm:ss form.
        assertEquals("00:02:00", Host.text(loEdit, R.id.custom_edit_red));
        leave(loEdit, R.id.custom_edit_red, "2:30");
        click(loEdit, R.id.edit_save);
        Host.giveResult(loList, loEdit);
        // 2:30 is stored as 150 seconds.
        assertEquals(150, count("select red_seconds from custom where _id = " + liSpeech));

        int liMeeting = sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
        sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, 1, ?)", liMeeting, liSpeech);
        clickRow(loList.getListView(), liSpeech);
        loEdit = Host.open(loList, CustomSpeechEdit.class);
        click(loEdit, R.id.edit_delete);
        // A custom speech used in a slot can't be deleted, and a toast says so.
        assertEquals("This speech is used in a slot and can't be deleted.", ShadowToast.getTextOfLatestToast());
        sql("delete from slot");
        click(loEdit, R.id.edit_delete);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        Host.giveResult(loList, loEdit);
        assertEquals(5, loList.getListView().getCount());
    }

    @Test
    public void eachSpeechTypeListsItsSpeechesAndAPickIsReturned() {
        SelectSpeech loSelect = openSelect(0);
        ListView loList = loSelect.getListView();
        // With no current speech, the first type and book are preselected.
        assertEquals("Toastmasters Book", chosen(loSelect, R.id.select_speech_type));
        assertEquals("Basic Manual", chosen(loSelect, R.id.select_tm_book));
        assertEquals(List.of("Opening Speech", "Organize Your Speech", "Get to the Point"), names(loList));
        choose(loSelect, R.id.select_tm_book, 1);
        assertEquals(List.of("Panel Talk", "Moderate a Panel"), names(loList));

        // Type 1 relabels the book selector as Path and shows the level selector.
        choose(loSelect, R.id.select_speech_type, 1);
        assertEquals("Path", Host.text(loSelect, R.id.label_tm_book));
        assertTrue(loSelect.findViewById(R.id.select_path_level).isShown());
        assertEquals(List.of("First Steps"), names(loList));
        choose(loSelect, R.id.select_path_level, 1);
        assertEquals(List.of("Tell a Story"), names(loList));
        choose(loSelect, R.id.select_tm_book, 1);
        assertEquals(List.of("Mentor a Member"), names(loList));

        choose(loSelect, R.id.select_speech_type, 2);
        assertEquals(List.of("Running a Meeting", "Better Listening"), names(loList));
        // Type 3 hides the book selector and lists its speeches directly.
        choose(loSelect, R.id.select_speech_type, 3);
        assertFalse(loSelect.findViewById(R.id.select_tm_book).isShown());
        assertEquals(List.of("Evaluation", "General Evaluation", "Table Topics"), names(loList));
        // A pick returns the speech id, its name, and TMSpeech set to true for the standard types.
        clickRow(loList, 902);
        Intent loResult = shadowOf(loSelect).getResultIntent();
        assertEquals(902, loResult.getIntExtra("SpeechID", 0));
        assertTrue(loResult.getBooleanExtra("TMSpeech", false));
        assertEquals("Table Topics", loResult.getStringExtra("SpeechName"));

        loSelect = openSelect(0);
        choose(loSelect, R.id.select_speech_type, 4);
        assertEquals(5, loSelect.getListView().getCount());
        // A custom pick returns TMSpeech set to false.
        clickRow(loSelect.getListView(), 3004);
        assertFalse(shadowOf(loSelect).getResultIntent().getBooleanExtra("TMSpeech", true));
        assertEquals("Five Minute Talk", shadowOf(loSelect).getResultIntent().getStringExtra("SpeechName"));
    }

    @Test
    public void theCurrentSpeechIsPreselectedByItsType() {
        // Each case lists a current speech id, the type it selects, the book it selects or null
        // when the book selector is hidden, and a name its list must contain.
        Object[][] loCases = {
            {2, "Toastmasters Book", "Basic Manual", "Organize Your Speech"},
            {102, "Toastmasters Path", "Speaking Path", "Tell a Story"},
            {502, "Toastmasters Series", "Success Series", "Better Listening"},
            {901, "Toastmasters Other", null, "Evaluation"},
            {3003, "Custom", null, "Evaluation"},
        };
        for (Object[] loCase : loCases) {
            SelectSpeech loSelect = openSelect((Integer) loCase[0]);
            assertEquals(loCase[1], chosen(loSelect, R.id.select_speech_type));
            if (loCase[2] != null) {
                assertEquals(loCase[2], chosen(loSelect, R.id.select_tm_book));
            } else {
                assertFalse(loSelect.findViewById(R.id.select_tm_book).isShown());
            }
            // On failure the message shows the id and the names that were listed.
            assertTrue(loCase[0] + " " + names(loSelect.getListView()), names(loSelect.getListView()).contains(loCase[3]));
        }
        SelectSpeech loPath = openSelect(102);
        // Path speech 102 also preselects its level, which narrows the list to the single speech.
        assertEquals("Level 2", chosen(loPath, R.id.select_path_level));
        assertEquals(List.of("Tell a Story"), names(loPath.getListView()));
    }
}
