/*
 * Launches the app on an empty Robolectric device and checks what a first start leaves behind. It
 * checks the database versions the application reports, the user tables holding none of their own
 * rows, and a main screen with no speaker or slot selected.
 */
package com.obdelin.obdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startUpgradesUserDbAttachesStaticDbAndShowsNoSlot() throws Exception {
        Activity loMain = StartApp.launch();
        ObdeLin loApp = (ObdeLin) loMain.getApplication();

        assertEquals(TUSMainActivity.class, loMain.getClass());
        // The user database reports version 3 and the attached StaticDB reports version 5, while a
        // name that is not attached gives -1.
        assertEquals(3, loApp.getDBVersion());
        assertEquals(5, loApp.getDBVersion("StaticDB"));
        assertEquals(-1, loApp.getDBVersion("NoSuchDB"));
        // Each check is a column of one result row, so a single moveToFirst reads them all; member
        // 1 is the row the app puts in by itself.
        try (Cursor loCursor = loApp.ioDB.rawQuery(
                "select (select count(*) from organization), (select count(*) from member_organization),"
                    + " (select count(*) from meeting where organization_id = 0),"
                    + " (select last_name from member where _id = 1), (select count(*) from TMSpeech)", null)) {
            loCursor.moveToFirst();
            assertEquals(0, loCursor.getInt(0));
            assertEquals(0, loCursor.getInt(1));
            assertEquals(0, loCursor.getInt(2));
            assertEquals("No Speaker", loCursor.getString(3));
        }
        assertTrue(new SQLHelper(loApp, "TUSUser", 3).getReadableDatabase().isReadOnly());
        // With no slot chosen, the name and slot labels read "None" and the button offers "Select
        // Slot".
        assertEquals("None", ((TextView) loMain.findViewById(R.id.lbl_name)).getText().toString());
        assertEquals("None", ((TextView) loMain.findViewById(R.id.main_slot_detail)).getText().toString());
        assertEquals("Select Slot", ((TextView) loMain.findViewById(R.id.cb_select_slot)).getText().toString());
    }
}
