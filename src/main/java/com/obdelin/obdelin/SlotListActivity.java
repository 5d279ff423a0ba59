/*
 * Lists the slots of one meeting, picked in a spinner, so the user can choose an untimed slot and
 * return it to the caller. onCreate reads MeetingID and fills the spinner through setSpinner. It
 * loads the list through populateSlotList, whose query comes from TUSUtil.getSlotQuery. Picking a
 * different meeting reloads the list. A search box scrolls to the first row matching the typed
 * prefix, and taps on timed rows are refused.
 */
package com.obdelin.obdelin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

public class SlotListActivity extends ListActivity {
	
    /**
     * Meeting ids in spinner order, so a spinner position maps straight to its meeting id.
     */
    private int[]             iiMeetingsID;
	private int               iiMeetingID;
	/**
	 * The cursor the list shows now; changeCursor closes each one it replaces, and onDestroy
	 * closes the last.
	 */
	private Cursor            ioCursor;
	private SQLiteDatabase    ioDB;
	private SimpleCursorAdapter ioSCA;
	private SharedPreferences   ioPrefs;
	private Spinner            ioMeetings;
	/**
	 * Single bind argument, holding the current meeting id.
	 */
	private String[]           isArg = new String[1];
	
    /**
     * Matched by position with iiFields: each cursor column fills the view at the same index in
     * slot_row. The query must supply these columns, _id included.
     */
    private static final String[] isColumnsDisplay = {
    	"_id",
    	"member_name",
    	"name",
    	"end_time"
    };
    
    private static final int[] iiFields = {
    	R.id.slot_id,
    	R.id.slot_member_name,
    	R.id.slot_speech_name,
    	R.id.slot_end_time
    };

	@Override
	protected void onCreate(Bundle aoSavedInstanceState) {
		super.onCreate(aoSavedInstanceState);
		setContentView(R.layout.activity_slot_list);
		
		ioDB    = ((ObdeLin) getApplication()).ioDB;
		ioPrefs = ((ObdeLin) getApplication()).iPrefs;
		
		setTitle(ioPrefs.getString("TermSlot","Slot"));
		
	    Intent loIntent = getIntent();
	    Bundle loExtra  = loIntent.getExtras();
	    
	    iiMeetingID = loExtra.getInt("MeetingID");
		
		final EditText loSearch = (EditText) findViewById(R.id.slot_list_input_search);

		loSearch.addTextChangedListener(new TextWatcher(){

		    // Case-insensitive prefix match against column 0 of the adapter's cursor. The first
		    // match is scrolled to 3 pixels below the top. An empty box matches the first row,
		    // while no match leaves the list where it is.
		    public void afterTextChanged(Editable aoEditable) {
		    	
		    	if (ioSCA != null) {
		    		
		    	    String lsSearch = aoEditable.toString().toLowerCase();
		    	    Cursor loCursor = ioSCA.getCursor();
		    	    loCursor.moveToFirst();
		    	    
		    	    int liRows = ioSCA.getCount();
		    	    for (int i = 0;i < liRows;i++){
		    	       if (loCursor.getString(0).toLowerCase().startsWith(lsSearch)){
		    	          getListView().setSelectionFromTop(i,3);
		    	          return;
		    	       }
		    	       loCursor.moveToNext();
		    	    }
		    		
		    	}
		    }

		    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			
		    }

		    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			
		    }

		});
		
	    ioMeetings = (Spinner) findViewById(R.id.slot_list_meetings);
	    ioMeetings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition,long alID) {
				
				// A selection equal to the current meeting does not reload, as when setSpinner
				// selects the meeting passed in. A different id does, such as the first meeting
				// selected when MeetingID was 0.
				int liMeetingID = iiMeetingsID[aiPosition];
				if (liMeetingID != iiMeetingID) {
				    iiMeetingID = liMeetingID;
				    populateSlotList();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> aoAdapter) {
				
			}
		});
	    
	    setSpinner(iiMeetingID);
		// With no meeting id passed, the list stays empty until the spinner selects a meeting.
		if (iiMeetingID > 0) {
		    populateSlotList();
		}
		
	}
	
	/**
	 * The first call creates the adapter and later calls only swap its cursor. If creation throws,
	 * the error is logged and the list gets a null adapter.
	 */
	public void populateSlotList() {
	    	    	    
	    isArg[0]         = String.valueOf(iiMeetingID);	    
	    String lsSlotQuery = TUSUtil.getSlotQuery(ioPrefs);
		ioCursor = ioDB.rawQuery(lsSlotQuery,isArg);
				

		if (ioSCA == null) {
			try {
			   ioSCA  = new SimpleCursorAdapter(this,R.layout.slot_row,ioCursor,isColumnsDisplay,iiFields);
			} catch (Exception e) {
				Log.e("TUS","Error",e);
				TUSUtil.WriteLogCat();
			}
			setListAdapter(ioSCA);
		} else {
			ioSCA.changeCursor(ioCursor);
		}

	}
 
    /**
     * Loads every meeting ordered by mdate then name and labels each "date : name". The passed
     * meeting is preselected, or position 0 when it is absent: for ids 7, 3 and 9 with aiMeetingID
     * 3 the index is 1.
     */
    private void setSpinner(int aiMeetingID) {
    	
    	String[] lsColumns     = {
    		"_id",
    		"mdate",
    		"name"
    	};
    	
    	// Get all Meetings whatever state that there are
    	int liIndex = 0;
    	Cursor loCursor = ioDB.query("meeting", lsColumns, null, null, null,null, "mdate, name", null);
    	
    	int liRows = loCursor.getCount();
    	String[] lsMeetingsName = new String[liRows];
    	iiMeetingsID = new int[liRows];
    	loCursor.moveToFirst();

    	for (int i = 0;i < liRows;i++) {
    		int liID        = loCursor.getInt(0);
    		String lsDate   = loCursor.getString(1);
    		String lsName   = loCursor.getString(2);
    		
    		if (aiMeetingID == liID) {
         	    liIndex = i;
         	}
    		
    		lsMeetingsName[i] = lsDate + " : " + lsName;
    		iiMeetingsID[i]   = liID;

    		loCursor.moveToNext();
    	}
    	loCursor.close();

    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,lsMeetingsName);
    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    	ioMeetings.setAdapter(spinnerArrayAdapter); 
    	ioMeetings.setSelection(liIndex,true); 

    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ioCursor != null) {
			ioCursor.close();
		}
	}

	/**
	 * A timed slot is one whose row shows a non-empty end time.
	 */
	@Override
    protected void onListItemClick(ListView aoParent, View aoView, int aiPosition, long alID) {
		
		// If the user chooses a Slot which is timed that is an error
		
		TextView loEndTime = (TextView) aoView.findViewById(R.id.slot_end_time);
		String lsEndTime   = loEndTime.getText().toString();
		
		if (lsEndTime.length() > 0) {
			
		    String lsSlot = ((ObdeLin) getApplication()).iPrefs.getString("TermSlot",getString(R.string.term_slot)).toLowerCase();
		    String lsMsg  = String.format(getString(R.string.slot_list_timed),lsSlot);
            AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
            loBuilder.setMessage(lsMsg);
            loBuilder.setIcon(android.R.drawable.ic_dialog_info);
            loBuilder.setTitle(R.string.app_name);
            loBuilder.setCancelable(false);
            loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            	}
            });
            AlertDialog loAlert = loBuilder.create();
            loAlert.show();
			
		} else { // Untimed Slot, return it to the caller
			
		    // alID is the row's _id from the cursor, narrowed to int for the caller.
		    int    liID        = (int) alID;
		    Intent loIntent    = getIntent();
		    TextView loSpeaker = (TextView) aoView.findViewById(R.id.slot_member_name);
		    String lsSpeaker   = loSpeaker.getText().toString();
		    TextView loSlotDetail = (TextView) aoView.findViewById(R.id.slot_speech_name);
		    String lsSlotDetail   = loSlotDetail.getText().toString();
		    loIntent.putExtra("SlotID",liID);
		    loIntent.putExtra("MeetingID",iiMeetingID);
		    loIntent.putExtra("Speaker",lsSpeaker);
		    loIntent.putExtra("SlotDetail",lsSlotDetail);
		    
		    setResult(RESULT_OK,loIntent);
		    finish();
		}
	}
}
