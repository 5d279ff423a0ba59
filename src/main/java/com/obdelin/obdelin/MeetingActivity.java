/*
 * Lists meetings in date then name order, with an optional organization spinner that filters the
 * list and a search box that scrolls to the first row whose date starts with the typed text. The
 * chosen organization ID is stored in the preference PreviousMeetingOrganization, and changeCursor
 * rebuilds the list query from it, so the spinner and the edit result both refresh through the
 * same path. Tapping a row or the add button opens MeetingEdit for a result, and onActivityResult
 * refreshes the list only when that screen reports DataChanged.
 */
package com.obdelin.obdelin;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MeetingActivity extends ListActivity
{
	/**
	 * Column 0 (mdate) is the one the search box matches; _id is needed by the adapter and for row
	 * clicks.
	 */
	private 	static final	String[]	isColumns = new String[] {"mdate", "name", "_id" };
	private 	static final	String[]	isColumnsDisplay = new String[] {"mdate", "name", "_id" };
    /**
     * Row views in the same order as isColumnsDisplay, so mdate, name and _id each fill one
     * TextView.
     */
    private 	static final    int[]   	iiFields = new int[] {R.id.meeting_date, R.id.meeting_name, R.id.meeting_id };
    private     static final    String[]   isOrganizationColumns  = new String[] {"_id", "name"};
    
    /**
     * Request code for MeetingEdit, checked in onActivityResult.
     */
    private     static  final   int iiEditActivity = 2;

    private     TextView      ioLabelOrganization;
    private     Spinner       ioSelectOrganization;

    private     SimpleCursorAdapter ioSCA;
    private     Cursor              ioCursor;

    private SQLiteDatabase  ioDB;
    private SharedPreferences   ioPrefs;
    private SharedPreferences.Editor    iEditor;
    /**
     * True only when the preference is set and the organization table is not empty, see onCreate.
     */
    private boolean                     ibMultOrg;

    /**
     * Maps spinner position to organization ID; position 0 is "All" with ID 0.
     */
    private     int []              iiOrganizationID;

    @Override
    protected void onActivityResult(int aiRequestCode, int aiResultCode, Intent aoIntent)
    {
        // Cancelled results and other request codes leave the list untouched.
        switch (aiResultCode)
        {
            case Activity.RESULT_OK:
                switch(aiRequestCode)
                {
                    case iiEditActivity:
                        Bundle  	loExtras;

                        loExtras = aoIntent.getExtras();
                        if (loExtras.getBoolean("DataChanged"))
                        {
                            // If the chosen organization no longer has any meetings, the filter
                            // falls back to All; saved organization 4 with a count of 0 resets the
                            // preference to 0 and the spinner to position 0.
                            if (ibMultOrg)
                            {
                                int         liPrevOrg;
                                long        llCount;
                                String      lsSQL;
                                SQLiteStatement loSQL;

                                liPrevOrg = ioPrefs.getInt("PreviousMeetingOrganization", 0);

                                lsSQL = "select count(*) from meeting where organization_id = " + liPrevOrg;
                                loSQL = ioDB.compileStatement(lsSQL);
                                llCount = loSQL.simpleQueryForLong();
                                loSQL.close();
                                if (0 == llCount)
                                {
                                    iEditor.putInt("PreviousMeetingOrganization", 0);
                                    iEditor.commit();

                                    ioSelectOrganization.setSelection(0);
                                }

                                // Requeried in both branches so saved edits appear in the list.
                                changeCursor();
                            }
                            else
                                changeCursor();
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }
    public void onIBAddMeeting(View aoCaller)
	{
        Intent          loIntent;

        // CallType New asks MeetingEdit for a new record; the result returns through
        // onActivityResult.
        loIntent = new Intent(getApplication(), MeetingEdit.class);
        loIntent.putExtra("CallType", "New");
        startActivityForResult(loIntent, iiEditActivity);
	}

	public void onIBCancel(View aoCaller)
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// ioCursor is the latest cursor given to the adapter, since changeCursor replaces this
		// field.
		ioCursor.close();
	}

	@Override
	protected void onCreate(Bundle aoSavedInstanceState)
	{
		super.onCreate(aoSavedInstanceState);
	    setContentView(R.layout.activity_meeting);

	    ioDB = ((ObdeLin)getApplication()).ioDB;
        ioPrefs = ((ObdeLin)getApplication()).iPrefs;
        // One editor is kept and reused by every commit in this screen.
        iEditor = ioPrefs.edit();

	    setTitle(getString(R.string.term_meetings));

        EditText     loSearch;

        loSearch = (EditText) findViewById(R.id.input_meeting_search);
        loSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence aoStr, int aiStart, int aiBefore, int aiCount)
            {

            }
            @Override
            public void beforeTextChanged(CharSequence aoStr, int aiStart, int aiCount,
                                      int aiAfter)
            {

            }
            @Override
            public void afterTextChanged(Editable aoEditable)
            {
                String lsSearch;
                Cursor loCursor;
                int liRows;

                // Lowercasing both sides makes the prefix match case-insensitive; empty text
                // matches the first row.
                lsSearch = aoEditable.toString().toLowerCase();
                // The adapter's current cursor is walked from the first row, so the search follows
                // whatever filter changeCursor applied.
                loCursor = ioSCA.getCursor();
                loCursor.moveToFirst();
                liRows = ioSCA.getCount();

                for(int liPlace = 0; liPlace < liRows; liPlace++)
                {
                    if (loCursor.getString(0).toLowerCase().startsWith(lsSearch))
                    {
                        // Scrolls the first match to 5 pixels below the top of the list; with no
                        // match the position is unchanged.
                        getListView().setSelectionFromTop(liPlace, 5);
                        break;
                    }
                    loCursor.moveToNext();
                }
            }
        });

	    // Unfiltered initial query; changeCursor replaces it when an organization is selected.
	    ioCursor = ioDB.query("meeting", isColumns, null, null, null, null, "mdate, name", null);

        try
        {
            // Errors while building the adapter are logged rather than rethrown.
            ioSCA = new SimpleCursorAdapter(this, R.layout.meeting_row, ioCursor, isColumnsDisplay, iiFields);
        }
	    catch(Exception loError)
	    {
            Log.e("TUS", "Error", loError);
            TUSUtil.WriteLogCat();
	    }

	    setListAdapter(ioSCA);

        ioLabelOrganization = (TextView) findViewById(R.id.label_organization);
        ioSelectOrganization = (Spinner) findViewById(R.id.select_organization);
        ioSelectOrganization.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition,
                    long alID)
            {
                int liSelectedOrg;

                // Position 0 gives ID 0, which changeCursor treats as All.
                liSelectedOrg = iiOrganizationID[aiPosition];

                // Storing the choice lets it be restored on the next visit and read by
                // changeCursor and onActivityResult.
                iEditor.putInt("PreviousMeetingOrganization", liSelectedOrg);
                iEditor.commit();

                changeCursor();
            }

        @Override
        public void onNothingSelected(AdapterView<?> aoParent)
        {
            // nop
        }
    });
        // The preference turns the organization filter on, but it is switched off below if no
        // organizations exist.
        ibMultOrg = ioPrefs.getBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", false);

        if (ibMultOrg)
        {
            String      lsSQL;
            int         liCount;
            SQLiteStatement loSQL;

            lsSQL = "select count(*) from organization";
            loSQL = ioDB.compileStatement(lsSQL);
            liCount = (int) loSQL.simpleQueryForLong();
            loSQL.close();
            if (0 == liCount)
            {
                ibMultOrg = false;
            }
        }

        if (ibMultOrg)
        {
            String              lsTerm;
            List<String>        loOrganizations;
            Cursor              loCursor;
            int                 liItemSelect;
            ArrayAdapter<String>    loAdapter;
            int                 liPrevOrg;

            // The label uses a configurable term, with the string resource as the default.
            lsTerm = ioPrefs.getString("TermOrganizations", getString(R.string.term_organizations));
            ioLabelOrganization.setText(lsTerm + ":");

            loOrganizations = new ArrayList<String>();
            loOrganizations.add("All");
            // Only organizations with status 'A' are offered, ordered by name, which is also the
            // spinner order.
            loCursor = ioDB.query("organization", isOrganizationColumns, "status = 'A'", null, null, null, "name", null);

            int     liRows;
            int     liRow;

            liRows = loCursor.getCount();
            // One extra slot for the leading All entry.
            iiOrganizationID = new int[liRows + 1];
            iiOrganizationID[0] = 0;

            // Finds the spinner position of the saved organization; active organizations Alpha (id
            // 5) and Beta (id 3) give IDs [0, 5, 3], and a saved value of 3 selects position 2.
            liPrevOrg = ioPrefs.getInt("PreviousMeetingOrganization", 0);
            liRow = 1;
            // Stays 0 (All) when the saved organization is unset or no longer active.
            liItemSelect = 0;
            while (loCursor.moveToNext())
            {
                int         liOrgID;

                loOrganizations.add(loCursor.getString(1));

                liOrgID = (int) loCursor.getLong(0);
                if (liOrgID == liPrevOrg)
                    liItemSelect = liRow;

                iiOrganizationID[liRow++] = liOrgID;
            }
            loCursor.close();

            loAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, loOrganizations);
            loAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ioSelectOrganization.setAdapter(loAdapter);

            ioSelectOrganization.setSelection(liItemSelect);
        }
        else
        {
            // With the controls hidden and ibMultOrg false, changeCursor always shows all
            // meetings.
            ioLabelOrganization.setVisibility(View.GONE);
            ioSelectOrganization.setVisibility(View.GONE);
        }
	}

    /**
     * Swaps the list's cursor for one matching the stored organization choice.
     */
    private void changeCursor()
    {
        String lsMeetingQuery = "select mdate, name, _id from meeting where organization_id = %s order by mdate, name";


        int liPrevOrg = ioPrefs.getInt("PreviousMeetingOrganization", 0);

        // The old cursor is closed before the field is replaced, so it is not left open.
        if (!ioCursor.isClosed()) {
            ioCursor.close();
        }

        // A filter applies only when organizations are in use and a specific one (ID above 0) is
        // chosen; ID 7 yields "... where organization_id = 7 order by mdate, name".
        if (ibMultOrg && liPrevOrg > 0) {
            lsMeetingQuery = String.format(lsMeetingQuery, Integer.toString(liPrevOrg));

            ioCursor = ioDB.rawQuery(lsMeetingQuery, null);
        } else {
            // Otherwise the same unfiltered query as onCreate.
            ioCursor = ioDB.query("meeting", isColumns, null, null, null, null, "mdate, name", null);
        }

        // The adapter now reads the new cursor, and ioCursor is the one onDestroy closes.
        ioSCA.changeCursor(ioCursor);
    }

	@Override
	protected void onListItemClick(ListView aoListView, View view, int aiPosition, long alID)
	{
		super.onListItemClick(aoListView, view, aiPosition, alID);

        Intent          loIntent;

        loIntent = new Intent(getApplication(), MeetingEdit.class);
        loIntent.putExtra("CallType", "Edit");
        // alID is the row's _id column, narrowed to int for MeetingEdit.
        loIntent.putExtra("MeetingID", (int)alID);
        startActivityForResult(loIntent, iiEditActivity);
	}
}
