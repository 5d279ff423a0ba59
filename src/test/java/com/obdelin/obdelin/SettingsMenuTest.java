/*
 * Robolectric tests drive the main screen's options menu: settings, about, exit, the debug items,
 * and the switch between the two sets of terms. Settings changes made on the settings screen take
 * effect only after its result comes back to the main screen. The terminology test relaunches the
 * app instead, so the changed preference is read at start-up. Other checks read the application's
 * iPrefs, its database and its current event directly.
 */
package com.obdelin.obdelin;

import static com.obdelin.obdelin.Host.menu;
import static com.obdelin.obdelin.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Test
    public void settingChangedOnTheScreenIsAppliedOnReturn() throws Exception {
        Activity loMain = StartApp.launch();
        // The settings item starts SettingsActivity, and its intent is kept so the result can be
        // delivered for that same request.
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.action_settings));
        Intent loOpened = shadowOf(loMain).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), loOpened.getComponent().getClassName());

        // Building the activity from that intent shows its preference fragment in the content
        // container.
        Activity loSettings = Robolectric.buildActivity(SettingsActivity.class, loOpened).setup().get();
        PreferenceFragment loFragment = (PreferenceFragment) loSettings.getFragmentManager()
            .findFragmentById(android.R.id.content);
        ListView loList = loFragment.getView().findViewById(android.R.id.list);
        // Clicking the row whose title matches flips that preference the way a tap does.
        for (int i = 0; i < loList.getCount(); i++) {
            if ("TM terms".equals(loFragment.getPreferenceScreen().getPreference(i).getTitle())) {
                loList.performItemClick(loList.getAdapter().getView(i, null, loList), i, i);
            }
        }
        ((ListPreference) loFragment.findPreference("PREF_KEY_SOUND")).setValue("1");
        ((ListPreference) loFragment.findPreference("PREF_KEY_BLUE_LIGHT")).setValue("2");
        // The main screen applies the changes when it gets the result, so the test finishes
        // settings and delivers the result by hand, as the back key would.
        loSettings.finish();
        shadowOf(loMain).receiveResult(loOpened, Activity.RESULT_CANCELED, null);

        SharedPreferences loPrefs = ((ObdeLin) loMain.getApplication()).iPrefs;
        assertFalse(loPrefs.getBoolean("PREF_KEY_TM_TERMS", true));
        // With the terms preference off, the main screen shows the general wording.
        assertEquals("Select Event", text(loMain, R.id.cb_select_slot));
        assertEquals("Current Presenter:", text(loMain, R.id.lbl_current));
        // The list values chosen give the current event sound on and blue light off.
        TUSEvent loEvent = ((ObdeLin) loMain.getApplication()).getCurrentEvent();
        assertTrue(loEvent.ibUseSound);
        assertFalse(loEvent.ibUseBlueLight);
    }

    @Test
    public void aboutShowsVersionsAndExitSavesAndEnds() throws Exception {
        Activity loMain = StartApp.launch();
        Menu loMenu = menu(loMain);
        // Without debug mode or multiple organizations, these items stay hidden.
        assertFalse(loMenu.findItem(R.id.debug_state).isVisible());
        assertFalse(loMenu.findItem(R.id.organization).isVisible());
        assertFalse(loMenu.findItem(R.id.manual_mode).isVisible());

        loMain.onOptionsItemSelected(loMenu.findItem(R.id.app_about));
        // About shows the database versions and the app version in one toast.
        assertEquals("User DB Version: 3\nStatic DB Version: 5\nVersion: 1.0\nVersion Code: 1",
            ShadowToast.getTextOfLatestToast());

        // Exit asks for confirmation; once the main looper runs, the process is killed.
        loMain.onOptionsItemSelected(loMenu.findItem(R.id.app_exit));
        AlertDialog loDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        loDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ObdeLin loApp = (ObdeLin) loMain.getApplication();
        // Before ending, exit closes the database and saves the two start-up flags.
        assertFalse(loApp.ioDB.isOpen());
        assertFalse(loApp.iPrefs.getBoolean("CurrentStart", true));
        assertTrue(loApp.iPrefs.getBoolean("CurrentSlotSelect", false));
    }

    @Test
    public void debugItemsShowOnADebugDeviceAndClearTheUserDatabase() throws Exception {
        Activity loMain = StartApp.launch();
        // A fixed ANDROID_ID is written after launch, and the menu built afterwards shows the
        // debug toggle.
        Settings.Secure.putString(loMain.getContentResolver(), Settings.Secure.ANDROID_ID, "a719b194e59d3e33");
        ObdeLin loApp = (ObdeLin) loMain.getApplication();
        loApp.ioDB.execSQL("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");

        Menu loMenu = menu(loMain);
        assertTrue(loMenu.findItem(R.id.debug_state).isVisible());
        // The clear-database item stays hidden until debug mode is switched on.
        assertFalse(loMenu.findItem(R.id.debug_clear_db).isVisible());
        loMain.onOptionsItemSelected(loMenu.findItem(R.id.debug_state));
        assertTrue(loApp.iPrefs.getBoolean("PREF_KEY_DEBUG_ACTIVE", false));

        loMenu = menu(loMain);
        assertTrue(loMenu.findItem(R.id.debug_state).isChecked());
        assertTrue(loMenu.findItem(R.id.debug_clear_db).isVisible());
        loMain.onOptionsItemSelected(loMenu.findItem(R.id.debug_copy_db));
        // Copying writes a non-empty copy of the user database under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "com.obdelin/TUSUser").length() > 0);
        loMain.onOptionsItemSelected(loMenu.findItem(R.id.debug_clear_db));
        // Clearing empties the meeting table, while the member table keeps one row.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(loApp.ioDB, "meeting"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(loApp.ioDB, "member"));

        // Selecting the toggle again switches debug mode back off.
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.debug_state));
        assertFalse(loApp.iPrefs.getBoolean("PREF_KEY_DEBUG_ACTIVE", true));
    }

    @Test
    public void terminologyReachesTheScreensInBothWordSets() throws Exception {
        Activity loMain = StartApp.launch();
        assertEquals("Members", menu(loMain).findItem(R.id.members).getTitle().toString());
        assertEquals("Current Speaker:", text(loMain, R.id.lbl_current));

        SharedPreferences loPrefs = ((ObdeLin) loMain.getApplication()).iPrefs;
        // The terms preference is read at launch, so a fresh launch is needed to see the other
        // wording.
        loPrefs.edit().putBoolean("PREF_KEY_TM_TERMS", false).commit();
        Activity loGeneral = StartApp.launch();
        assertEquals("Select Event", text(loGeneral, R.id.cb_select_slot));
        assertEquals("Current Presenter:", text(loGeneral, R.id.lbl_current));
        assertEquals("Affiliates", menu(loGeneral).findItem(R.id.members).getTitle().toString());
        assertEquals("Custom Sections", menu(loGeneral).findItem(R.id.custom_speech).getTitle().toString());
        // With general terms, the slot list is titled Event even for meeting id 0.
        Activity loSlots = Robolectric.buildActivity(SlotListActivity.class,
            new Intent(loGeneral, SlotListActivity.class).putExtra("MeetingID", 0)).setup().get();
        assertEquals("Event", loSlots.getTitle().toString());
    }
}
