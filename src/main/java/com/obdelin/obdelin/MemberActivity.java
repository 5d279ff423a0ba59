/*
 * Shows the members stored in the application's SQLite database as a list, either for browsing and
 * editing or, when started with CallType "Select", for picking one member to hand back to the
 * caller. onCreate builds the optional organization spinner, the search box and the first cursor.
 * changeCursor later asks TUSUtil.getMemberQuery for new SQL and swaps the adapter's cursor; the
 * menu, the spinner and a returning edit screen all call it. Two preferences written here,
 * MemberActiveStatus and PreviousOrganization, are read back on the next start. All editing
 * happens in MemberEdit, launched with request code EDIT_ACTIVITY.
 */
package com.obdelin.obdelin;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MemberActivity extends ListActivity
{
    /**
     * Database and preferences are borrowed from the ObdeLin application object in onCreate, not
     * opened here.
     */
    private SQLiteDatabase ioDB;
    private SharedPreferences ioPrefs;
    private SharedPreferences.Editor iEditor;

    /**
     * Adapter behind the list; its current cursor is the one the search box scans and onDestroy
     * closes.
     */
    private SimpleCursorAdapter ioSCA;
    /**
     * Latest query cursor. In select mode, after changeCursor, it holds the MergeCursor with the
     * No Speaker row, so closing it closes both parts.
     */
    private Cursor ioCursor;
    private Cursor ioCombinedCursor;
    private String isCallType = "";
    /**
     * Member id the caller passed in select mode; picking that same id again cancels instead of
     * returning it.
     */
    private int iiMemberID;
    private boolean ibSelect;
    /**
     * Member status filter: "A" for active, "Q" after the All menu item. Titles only test for "A",
     * so any other value shows as All.
     */
    private String isActive;
    /**
     * Request code for every MemberEdit launch; onActivityResult refreshes the list only for this
     * code.
     */
    private static final int EDIT_ACTIVITY = 1;
    /**
     * Compared against the result code, not the request code, in onActivityResult.
     */
    private static final int RESULT_EDIT_MEMBER = 2;
    private static final String[] isOrganizationColumns = {"_id", "name"};
    /**
     * Bound by position to iiFields: member_name fills the name view and _id fills the id view.
     */
    private static final String[] isColumnsDisplay = {"member_name","_id"};
    private static final int[] iiFields= new int[] {R.id.activity_member_name, R.id.activity_member_id};
    private TextView ioLabelOrganization;
    private Spinner ioSelectOrganization;
    private boolean ibMultOrg;
    /**
     * Maps spinner positions to organization ids; slot 0 is the All entry with id 0.
     */
    private int[] iiOrganizationID;


    /**
     * Returns false in select mode, so no options menu is shown there. Otherwise it reinflates the
     * menu each time, so both item titles use the current TermMembers wording.
     */
    public boolean onPrepareOptionsMenu(Menu aoMenu)
    {
        boolean lbRTC = false;

        if(!ibSelect)
        {
            lbRTC = true;
            aoMenu.clear();
            MenuInflater loInflater = getMenuInflater();
            loInflater.inflate(R.menu.tus_members_menu, aoMenu);

            MenuItem loActiveMembers = aoMenu.findItem(R.id.memebers_active);
            loActiveMembers.setTitle("Active " + ioPrefs.getString("TermMembers", getString(R.string.term_members)));

            MenuItem loAllMembers = aoMenu.findItem(R.id.memebers_all);
            loAllMembers.setTitle("All " + ioPrefs.getString("TermMembers", getString(R.string.term_members)));
        }

        return lbRTC;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            // Active sets "A" and All sets "Q"; any other item leaves isActive unchanged but still
            // saves it and requeries.
            case R.id.memebers_active:
                isActive = "A";
                break;
            case R.id.memebers_all:
                isActive = "Q";
                break;
        }
        // Saved so the next onCreate starts with the same filter.
        iEditor.putString("MemberActiveStatus", isActive);
        iEditor.commit();
        setTitle(ioPrefs.getString("TermMembers", "Members") + " " + "(" + (isActive.equalsIgnoreCase("A")?"Active":"All") + ")");
        changeCursor(isActive);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int liPrevOrg;

        // Switches on the result code first. RESULT_OK is handled per request code, while a result
        // code equal to RESULT_EDIT_MEMBER reopens MemberEdit for the returned member whatever the
        // request code was.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                switch(requestCode)
                {
                    case EDIT_ACTIVITY:
                        boolean lbDataChanged = data.getExtras().getBoolean("DataChanged");
                        // The list is requeried only when the editor reports DataChanged.
                        if(lbDataChanged)
                        {
                            if(!ioCursor.isClosed())
                                ioCursor.close();

                            changeCursor(isActive);

                            // The edit may have removed the last member of the remembered
                            // organization. For example, PreviousOrganization 4 with zero
                            // member_organization rows for 4 resets the preference to 0 and the
                            // spinner to All.
                            if(ibMultOrg)
                            {
                                liPrevOrg = ioPrefs.getInt("PreviousOrganization", 0);
                                SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from member_organization where organization_id= " + liPrevOrg + " ");
                                long llCount = loSQL.simpleQueryForLong();
                                loSQL.close();
                                if(0 == llCount)
                                {
                                    iEditor.putInt("PreviousOrganization", 0);
                                    iEditor.commit();
                                    ioSelectOrganization.setSelection(0);
                                }
                            }
                        }
                        break;

                }
                break;
            case RESULT_EDIT_MEMBER:
                // MemberID comes back as a long and is passed unchanged to a fresh Edit launch,
                // whose result arrives here again as EDIT_ACTIVITY.
                long llMemberID = data.getExtras().getLong("MemberID");

                Intent loIntent = new Intent(this.getApplication(),MemberEdit.class);
                loIntent.putExtra("CallType","Edit");
                loIntent.putExtra("MemberID",llMemberID);
                startActivityForResult(loIntent, EDIT_ACTIVITY);
                break;
        }
    }

    public void onIBAddMember(View v)
    {
        Intent loIntent = new Intent(this.getApplication(),MemberEdit.class);
        loIntent.putExtra("CallType","New");
        startActivityForResult(loIntent, EDIT_ACTIVITY);
    }

    public void onIBCancel(View v)
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes whatever cursor the adapter holds at the end; after any changeCursor call, that
        // is the latest ioCursor.
        ioSCA.getCursor().close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        String lsQuery;
        String lsActiveQuery;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);

        ioDB = ((ObdeLin)this.getApplication()).ioDB;
        ioPrefs = ((ObdeLin) this.getApplication()).iPrefs;
        iEditor = ioPrefs.edit();

        // Defaults to active members when no filter was saved.
        isActive = ioPrefs.getString("MemberActiveStatus", "A");
        ibMultOrg = ioPrefs.getBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS",false);

        ioLabelOrganization = (TextView) findViewById(R.id.label_organization);

        ioSelectOrganization = (Spinner) findViewById(R.id.select_organization);
        // Each selection stores the organization id for aiPosition in PreviousOrganization and
        // then requeries the list.
        ioSelectOrganization.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID)
            {
                int liSelectedOrg = iiOrganizationID[aiPosition];
                iEditor.putInt("PreviousOrganization",liSelectedOrg);
                iEditor.commit();
                changeCursor(isActive);
            }

            @Override
            public void onNothingSelected(AdapterView<?> aoParent)
            {
            }
        });

        // With multiple organizations, the spinner lists All followed by the active organizations
        // sorted by name, and preselects the one saved last. Example: ids 7 and 3 give
        // iiOrganizationID {0, 7, 3}; a saved id of 3 selects position 2, and an id no longer
        // present leaves position 0.
        if(ibMultOrg)
        {
            ioLabelOrganization.setText(ioPrefs.getString("TermOrganizations",getString(R.string.term_organizations)) + ":");

            List<String> loOrganizations = new ArrayList<String>();
            loOrganizations.add("All");

            Cursor loCursor = ioDB.query("organization", isOrganizationColumns, "status = 'A'", null, null, null, "name", null);
            int liRows = loCursor.getCount();
            // One extra slot for the All entry at position 0.
            iiOrganizationID = new int[liRows+1];
            iiOrganizationID[0] = 0;
            int liPrevOrg = ioPrefs.getInt("PreviousOrganization", 0);
            int liRow = 1;
            int liItemSelect = 0;
            while(loCursor.moveToNext())
            {
                loOrganizations.add(loCursor.getString(1));
                final int liOrgID = (int) loCursor.getLong(0);
                if(liOrgID == liPrevOrg)
                    liItemSelect = liRow;
                iiOrganizationID[liRow++] = liOrgID;
            }
            loCursor.close();

            ArrayAdapter<String> loAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,loOrganizations);
            loAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ioSelectOrganization.setAdapter(loAdapter);
            ioSelectOrganization.setSelection(liItemSelect);
        }
        else
        {
            ioLabelOrganization.setVisibility(View.GONE);
            ioSelectOrganization.setVisibility(View.GONE);
        }

        // Only a CallType of Select changes behaviour: the add button is hidden, the caller's
        // MemberID is kept and ibSelect is set.
        Bundle loExtra = getIntent().getExtras();
        if(loExtra != null)
        {
            isCallType = loExtra.getString("CallType");
            if(isCallType.equals("Select"))
            {
                ImageButton loAddMember = (ImageButton) findViewById(R.id.members_add);
                loAddMember.setVisibility(View.INVISIBLE);
                iiMemberID = loExtra.getInt("MemberID");
                ibSelect = true;
            }
        }

        if(ibSelect)
        {
            setTitle(ioPrefs.getString("TermMembers", "Members"));
        }
        else
        {
            // Browsing mode shows the filter in the title, e.g. Members (Active).
            setTitle(ioPrefs.getString("TermMembers", "Members") + " " + "(" + (isActive.equalsIgnoreCase("A")?"Active":"All") + ")");
        }

        final EditText loSearch = (EditText) findViewById(R.id.inputSearch);
        loSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Scroll to the first member whose name starts with the search text
                String lsSearch = s.toString().toLowerCase();
                // Walks the adapter's cursor from the first row and selects the first row whose
                // column 0 starts with the lowercased text, placing it 5 pixels below the top. An
                // empty search matches row 0, and with no match the list stays where it was.
                Cursor loCursor = ioSCA.getCursor();
                loCursor.moveToFirst();
                int liRows = ioSCA.getCount();
                for(int i = 0; i < liRows; i++)
                {
                    if(loCursor.getString(0).toLowerCase().startsWith(lsSearch))
                    {
                        getListView().setSelectionFromTop(i,5);
                        break;
                    }
                    loCursor.moveToNext();
                }
            }
        });

        if(ibSelect)
        {
            // In select mode only active members are listed, preceded by a "No Speaker" entry
            lsActiveQuery = TUSUtil.getMemberQuery(ioPrefs, "A");
            ioCursor = ioDB.rawQuery(lsActiveQuery, null);
            // The extra row has _id 1 and sits at position 0. isActive is ignored in select mode
            // here and in changeCursor.
            MatrixCursor loNoSpeaker = new MatrixCursor(new String[] {"member_name","_id"});
            loNoSpeaker.addRow(new Object[]{"No Speaker",Integer.valueOf(1)});
            Cursor[] loCursors = {loNoSpeaker,ioCursor};
            // ioCursor stays the plain query cursor here, while the adapter gets the merged one.
            ioCombinedCursor = new MergeCursor(loCursors);
        }
        else
        {
            lsQuery = TUSUtil.getMemberQuery(ioPrefs, isActive);
            ioCursor = ioDB.rawQuery(lsQuery,null);
        }

        // If building the adapter fails, the error is logged under the TUS tag and
        // TUSUtil.WriteLogCat is called, rather than ending the activity.
        try
        {
            if(ibSelect)
                ioSCA = new SimpleCursorAdapter(this,R.layout.members_row, ioCombinedCursor, isColumnsDisplay, iiFields);
            else
                ioSCA = new SimpleCursorAdapter(this,R.layout.members_row, ioCursor, isColumnsDisplay, iiFields);
            setListAdapter(ioSCA);
        }
        catch(Exception ex)
        {
            Log.e("TUS", "Error", ex);
            TUSUtil.WriteLogCat();
        }
    }

    /**
     * Rebuilds the member cursor for asType, or always "A" in select mode, and hands it to the
     * adapter. The old ioCursor is closed first unless it is already closed. The adapter's
     * changeCursor also closes the cursor it held, which is how the merged cursor from onCreate
     * gets released in select mode.
     */
    private void changeCursor(String asType)
    {
        String lsActiveType;

        if(!ioCursor.isClosed())
            ioCursor.close();

        if(ibSelect)
            lsActiveType = "A";
        else
            lsActiveType = asType;

        String lsAllQuery = TUSUtil.getMemberQuery(ioPrefs, lsActiveType);
        ioCursor = ioDB.rawQuery(lsAllQuery, null);
        if(ibSelect)
        {
            MatrixCursor loNoSpeaker = new MatrixCursor(new String[] {"member_name","_id"});
            loNoSpeaker.addRow(new Object[]{"No Speaker",Integer.valueOf(1)});
            Cursor[] loCursors = {loNoSpeaker,ioCursor};
            ioCursor = new MergeCursor(loCursors);
        }
        ioSCA.changeCursor(ioCursor);
    }

    @Override
    protected void onListItemClick(ListView parent, View aoView, int position,long alID)
    {
        // In select mode the row id becomes the result. A different member returns RESULT_OK with
        // MemberID as an int and the name read from the row's view; the current member returns
        // RESULT_CANCELED. The starting intent is reused as the result, so its original extras
        // travel back too.
        if(ibSelect)
        {
            int liID = (int)alID;

            Intent loIntent = getIntent();
            if(liID != iiMemberID)
            {
                loIntent.putExtra("MemberID",liID);
                TextView loMemberName = (TextView) aoView.findViewById(R.id.activity_member_name);
                String lsName = loMemberName.getText().toString();
                loIntent.putExtra("MemberName",lsName);
                setResult(Activity.RESULT_OK, loIntent);
            }
            else
            {
                setResult(Activity.RESULT_CANCELED,loIntent);
            }

            finish();
        }
        else
        {
            // Outside select mode, a tap opens MemberEdit on that row's _id.
            super.onListItemClick(parent, aoView, position, alID);
            Intent loIntent = new Intent(this.getApplication(),MemberEdit.class);
            loIntent.putExtra("CallType", "Edit");
            loIntent.putExtra("MemberID", alID);
            startActivityForResult(loIntent, EDIT_ACTIVITY);
        }
    }
}
