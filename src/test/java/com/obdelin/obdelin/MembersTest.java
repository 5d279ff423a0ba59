/*
 * Robolectric tests cover the member list and editor, member select mode, and the organization
 * (club) screens, checking the screens, the preferences and the stored rows. Rows are seeded with
 * sql before StartApp.launch, and each editor's result goes back to its list through
 * Host.giveResult before the list is checked. The rowName helper reads shown names straight from a
 * list adapter. The organization test builds clubs, links a member to both of them, and then
 * checks that a club in use by members or meetings is kept.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    /**
     * Selecting the members menu item on the main screen starts the member list, which Host.open
     * then takes.
     */
    static MemberActivity openMembers(Activity aoMain) {
        aoMain.onOptionsItemSelected(menu(aoMain).findItem(R.id.members));
        return Host.open(aoMain, MemberActivity.class);
    }

    /**
     * Builds the row view for a position from the adapter and reads its name text, so the order
     * and format shown can be checked without any scrolling.
     */
    private static String rowName(ListView aoList, int aiRow) {
        return ((TextView) aoList.getAdapter().getView(aiRow, null, aoList).findViewById(R.id.activity_member_name))
            .getText().toString();
    }

    @Test
    public void membersAreAddedFoundEditedAndRefusedDeletionWhileInASlot() throws Exception {
        // Only an inactive member is seeded, so the default active-only list starts empty.
        sql("insert into member (last_name, first_name, status) values ('Zed', 'Old', 'I')");
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", true).commit();
        sql("insert into organization (name, status) values ('Closed', 'I')");
        Activity loMain = StartApp.launch();
        MemberActivity loMembers = openMembers(loMain);
        assertEquals("Members (Active)", loMembers.getTitle().toString());
        assertEquals(0, loMembers.getListView().getCount());
        Menu loMenu = menu(loMembers);
        // The all-members item also lists inactive members and stores the filter as Q in the
        // preferences.
        loMembers.onOptionsItemSelected(loMenu.findItem(R.id.memebers_all));
        assertEquals(1, loMembers.getListView().getCount());
        assertEquals("Q", Host.app().iPrefs.getString("MemberActiveStatus", ""));

        click(loMembers, R.id.members_add);
        MemberEdit loEdit = Host.open(loMembers, MemberEdit.class);
        // A member without any name is refused.
        click(loEdit, R.id.edit_save);
        assertEquals("Enter a first or a last name.", Host.dialogMessage());
        type(loEdit, R.id.member_edit_fname, "Ann");
        type(loEdit, R.id.member_edit_lname, "Lee");
        ((CheckBox) loEdit.findViewById(R.id.member_edit_sound)).setChecked(true);
        click(loEdit, R.id.edit_save);
        Host.giveResult(loMembers, loEdit);
        // Two rows show because the all-members filter still applies: the new member and the
        // seeded inactive one.
        assertEquals(2, loMembers.getListView().getCount());
        // Sorted by last name, the new member comes first, shown as last name, comma, first name.
        assertEquals("Lee, Ann", rowName(loMembers.getListView(), 0));
        // Only sound was ticked, yet the row has blue light on and status A, so a new member gets
        // those by default.
        int liAnn = (int) count("select _id from member where last_name = 'Lee' and use_sound = 1 and use_blue_light = 1 and status = 'A'");
        assertTrue(liAnn > 10);

        // Text typed in the search field is left in place before the next add.
        type(loMembers, R.id.inputSearch, "zed");
        click(loMembers, R.id.members_add);
        loEdit = Host.open(loMembers, MemberEdit.class);
        // The same names in other letter case count as a duplicate.
        type(loEdit, R.id.member_edit_fname, "ann");
        type(loEdit, R.id.member_edit_lname, "LEE");
        click(loEdit, R.id.edit_save);
        assertEquals("A Member with this name exists already. Edit that Member?", Host.dialogMessage());
        // Answering yes passes control back to the list, which then opens the existing member's
        // editor.
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        Host.giveResult(loMembers, loEdit);
        loEdit = Host.open(loMembers, MemberEdit.class);
        assertEquals("Ann", text(loEdit, R.id.member_edit_fname));
        type(loEdit, R.id.member_edit_fname, "Anna");
        ((CheckBox) loEdit.findViewById(R.id.member_edit_status)).setChecked(false);
        click(loEdit, R.id.edit_save);
        Host.giveResult(loMembers, loEdit);
        // Unticking status saved the member as inactive, status I, under the same id.
        assertEquals(1, count("select count(*) from member where _id = " + liAnn + " and first_name = 'Anna' and status = 'I'"));

        int liMeeting = sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
        sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, ?, 2)", liMeeting, liAnn);
        // The member now speaks in a slot, so deleting it is refused with a toast rather than a
        // dialog.
        clickRow(loMembers.getListView(), liAnn);
        loEdit = Host.open(loMembers, MemberEdit.class);
        click(loEdit, R.id.edit_delete);
        assertEquals("This member speaks in a slot and can't be deleted.", ShadowToast.getTextOfLatestToast());
        sql("delete from slot");
        // With the slot gone, delete asks for confirmation and then removes the row.
        click(loEdit, R.id.edit_delete);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("select count(*) from member where _id = " + liAnn));
    }

    @Test
    public void selectModeListsNoSpeakerFirstThenActiveMembersAndReturnsThePick() {
        int liAnn = sql("insert into member (last_name, first_name) values ('Lee', 'Ann')");
        sql("insert into member (last_name, first_name, status) values ('Zed', 'Old', 'I')");
        // Select mode, with MemberID 0 passed as the current pick.
        MemberActivity loPick = Robolectric.buildActivity(MemberActivity.class, new Intent(Host.app(), MemberActivity.class)
            .putExtra("CallType", "Select").putExtra("MemberID", 0)).setup().get();
        ListView loList = loPick.getListView();
        // The list holds the No Speaker row plus the active member; the inactive member is left
        // out.
        assertEquals(2, loList.getCount());
        assertEquals("No Speaker", rowName(loList, 0));
        // In select mode the options menu is not shown.
        assertFalse(loPick.onPrepareOptionsMenu(new RoboMenu(loPick)));
        clickRow(loList, liAnn);
        // A pick returns RESULT_OK with the member's id and shown name as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(loPick).getResultCode());
        assertEquals(liAnn, shadowOf(loPick).getResultIntent().getIntExtra("MemberID", 0));
        assertEquals("Lee, Ann", shadowOf(loPick).getResultIntent().getStringExtra("MemberName"));

        // When the passed MemberID is the member that gets clicked, the screen returns
        // RESULT_CANCELED.
        loPick = Robolectric.buildActivity(MemberActivity.class, new Intent(Host.app(), MemberActivity.class)
            .putExtra("CallType", "Select").putExtra("MemberID", liAnn)).setup().get();
        clickRow(loPick.getListView(), liAnn);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loPick).getResultCode());
    }

    @Test
    public void organizationsAreAddedAndRefusedDeletionOrDeactivationWhileInUse() throws Exception {
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", true).commit();
        Activity loMain = StartApp.launch();
        Menu loMenu = menu(loMain);
        // With multiple organizations on, the menu uses the club wording.
        assertEquals("Clubs", loMenu.findItem(R.id.organization).getTitle().toString());
        loMain.onOptionsItemSelected(loMenu.findItem(R.id.organization));
        OrganizationActivity loOrgs = Host.open(loMain, OrganizationActivity.class);
        // The names are tried in turn: a new one, an empty one, a duplicate that differs only in
        // case, and another new one. Only the first and last are saved.
        for (String lsName : new String[] {"North", "", "north", "South"}) {
            click(loOrgs, R.id.org_add);
            OrganizationEdit loEdit = Host.open(loOrgs, OrganizationEdit.class);
            assertEquals("Edit Club", loEdit.getTitle().toString());
            type(loEdit, R.id.organization_edit_name, lsName);
            click(loEdit, R.id.edit_save);
            // The editor finishes only when a save succeeds.
            if (loEdit.isFinishing()) {
                Host.giveResult(loOrgs, loEdit);
            } else {
                assertEquals(lsName.isEmpty() ? "Enter a name." : "This name is used already.", Host.dialogMessage());
                // After a refusal, the intent that started the refused editor is taken off the
                // list's queue before the next add.
                shadowOf(loOrgs).getNextStartedActivity();
            }
        }
        assertEquals(2, loOrgs.getListView().getCount());
        int liNorth = (int) count("select _id from organization where name = 'North'");
        int liSouth = (int) count("select _id from organization where name = 'South'");

        MemberActivity loMembers = openMembers(loMain);
        assertEquals("Clubs:", text(loMembers, R.id.label_organization));
        click(loMembers, R.id.members_add);
        MemberEdit loMember = Host.open(loMembers, MemberEdit.class);
        click(loMember, R.id.edit_refresh);
        type(loMember, R.id.member_edit_lname, "Lee");
        click(loMember, R.id.edit_save);
        // A member must be linked to at least one club when multiple clubs are in use.
        assertEquals("Tick at least one club.", Host.dialogMessage());
        LinearLayout loBoxes = loMember.findViewById(R.id.member_edit_ll);
        // One checkbox is shown per club, two here, and both are ticked.
        assertEquals(2, loBoxes.getChildCount());
        ((CheckBox) loBoxes.getChildAt(0)).setChecked(true);
        ((CheckBox) loBoxes.getChildAt(1)).setChecked(true);
        click(loMember, R.id.edit_save);
        Host.giveResult(loMembers, loMember);
        // Ticking both clubs gives two member_organization rows for the member.
        assertEquals(2, count("select count(*) from member_organization a, member b where a.member_id = b._id and b.last_name = 'Lee'"));
        // Entry 2 of the selector is the second club; choosing it stores that club's id as
        // PreviousOrganization and lists its one member.
        choose(loMembers, R.id.select_organization, 2);
        assertEquals(liSouth, Host.app().iPrefs.getInt("PreviousOrganization", 0));
        assertEquals(1, loMembers.getListView().getCount());

        clickRow(loOrgs.getListView(), liNorth);
        OrganizationEdit loEdit = Host.open(loOrgs, OrganizationEdit.class);
        // A club linked to members can't be deleted.
        click(loEdit, R.id.edit_delete);
        assertEquals("This club can't be deleted while members use it.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) loEdit.findViewById(R.id.organization_edit_status)).setChecked(false);
        // Unticking the status box is undone at once while members use the club, and a toast gives
        // the reason.
        assertTrue(((CheckBox) loEdit.findViewById(R.id.organization_edit_status)).isChecked());
        assertEquals("This club can't be deactivated while members use it.", ShadowToast.getTextOfLatestToast());

        sql("delete from member_organization");
        sql("insert into meeting (name, mdate, organization_id) values ('Club night', '2026-12-01', ?)", liNorth);
        click(loEdit, R.id.edit_delete);
        // With no member links left, a meeting still holds the club, so deletion is still refused.
        assertEquals("This club can't be deleted while meetings use it.", ShadowToast.getTextOfLatestToast());
        sql("delete from meeting");
        click(loEdit, R.id.edit_delete);
        // With nothing using the club, delete asks for confirmation, and one club is left
        // afterwards.
        assertEquals("Delete this club?", Host.dialogMessage());
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        Host.giveResult(loOrgs, loEdit);
        assertEquals(1, loOrgs.getListView().getCount());
    }
}
