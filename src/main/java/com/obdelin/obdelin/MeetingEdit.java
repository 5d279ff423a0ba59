/*
 * Creates a new meeting row or edits an existing one, and lists that meeting's slots. onCreate
 * reads the call type and meeting ID from the intent, derives a date pattern from the locale,
 * builds the optional organization spinner, then populateActivity fills the fields from the
 * meeting table. meetingSave turns the typed date into yyyy-MM-dd, rejects a second meeting with
 * the same name and date, then inserts or updates and keeps isName and isDate as the baseline.
 * Slot rows come from a raw query bound to the meeting ID in isArg and are requeried after the
 * slot editor reports changes. Every exit sets DataChanged so the caller knows whether to refresh.
 */
package com.obdelin.obdelin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeetingEdit extends ListActivity {

	/**
	 * Request code for the slot editor; onActivityResult uses it to recognise results that may
	 * require reloading the slot list.
	 */
	static final private int	iiEditSlotActivity = 1;
	/**
	 * ibNew marks a meeting not yet inserted; ibChanged records that a save altered the database
	 * and is returned as DataChanged; ibMultOrg turns on the organization spinner; ibOrgChanged is
	 * set by the spinner listener and by the organization fallback so an edit counts as changed.
	 */
	private boolean ibNew, ibChanged, ibMultOrg, ibOrgChanged;
	/**
	 * iiOrganizationID runs parallel to the spinner entries: position i in the spinner shows the
	 * organization whose _id is iiOrganizationID[i].
	 */
	private int 	iiMeetingID, iiSelectedOrg, iiOrganizationID[];
	private SQLiteDatabase ioDB;
	private EditText ioName, ioDate;
	private Context ioContext = this;
	private SimpleCursorAdapter ioSCA;
	private Cursor ioSlotCursor;
	private Spinner ioSelectOrganization;
	private TextView ioLabelOrganization;
	private SharedPreferences ioPrefs;

	/**
	 * Cursor columns shown in each slot row, matched by position to the view IDs in iiSlotFields.
	 */
	private static final String[] isSlotColumnsDisplay = new String[] {
		"_id", 
		"member_name", 
		"name" };
	
	private static final int[] iiSlotFields = new int[] {
		R.id.slot_id, 
		R.id.slot_member_name, 
		R.id.slot_speech_name };
	
	/**
	 * Column order matters: populateActivity reads name, mdate and organization_id by indexes 1, 2
	 * and 3.
	 */
	private static final String[] isMeetingColumns = new String[] { 
		"_id",
		"name",
		"mdate",
		"organization_id"};
	
	/**
	 * Single bind argument for the slot query, the meeting ID as text; it stays null until the
	 * meeting has a row.
	 */
	private String[] isArg;
	/**
	 * isFormat is the locale entry pattern; isName and isDate hold the last loaded or saved
	 * values, the date as yyyy-MM-dd, and are the baseline for the change and duplicate checks.
	 */
	private String isFormat, isName, isDate, isOrganizationColumns[] = {
		"_id",
		"name"};

    protected String getDateSeparator(){
        String lsDateSeparator = "";

        // SHORT style date for the current locale
        String lsDateString = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date());
        lsDateString = getValidChar(lsDateString);
        Matcher  loMatcher = Pattern.compile("[^\\w]" ).matcher(lsDateString);

        if(loMatcher.find()){
            lsDateSeparator = loMatcher.group(0);
        }
        return(lsDateSeparator);
    }
    
	@Override
	protected void onActivityResult(int aiRequestCode, int aiResultCode, Intent aoIntent){

		// Canceled results and unknown request codes are ignored.
		if ( Activity.RESULT_OK == aiResultCode ) {
			// Get back info
			Bundle loExtra;
			switch (aiRequestCode) {
				case iiEditSlotActivity: {
					loExtra = aoIntent.getExtras();
					// Only a slot editor that reports changes triggers a requery.
					if (loExtra.getBoolean("DataChanged"))

					// slots have changed
					populateSlotList();
				}
				break;
			}
		}
	}
	
	private void confirmDelete(){

		String lsMeeting = getString(R.string.term_meeting);
		String lsMsg = String.format(getString(R.string.edit_confirm_delete), lsMeeting);
		
		AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
		loBuilder.setTitle(getString(R.string.edit_delete)+"?");
		loBuilder.setMessage(lsMsg);
		loBuilder.setCancelable(false);
		loBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aoDialog, int aiID) {
				// delete the meeting and (just in case) any slots
				ioDB.delete("slot", "meeting_id = "+iiMeetingID, null);
				ioDB.delete("meeting", "_id = "+iiMeetingID, null);
				// return to main activity
				Intent loIntent = getIntent();
				// The caller is told to refresh its meeting list.
				loIntent.putExtra("DataChanged", true);
				setResult(Activity.RESULT_OK, loIntent);
				finish();
			}
		});
		loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aoDialog, int aiID) {
			}
		});

		// Create the alert dialog box
		AlertDialog loAlert = loBuilder.create();
		loAlert.show();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void populateActivity(){
		// A new meeting gets blank fields and no slot list, since no row exists to query yet.
		if(ibNew){
			ioName.setText("");
			ioDate.setText("");
			if(ibMultOrg){
				// default to the first item on the list (alphabetical order)
				ioSelectOrganization.setSelection(0);
			}
		} else {
			// populate the meeting editing fields
			Cursor loCursor = ioDB.query(
					"meeting", 
					isMeetingColumns, 
					"_id = " + iiMeetingID, 
					null, null, null, null, null);
			loCursor.moveToFirst();
			
			isName = loCursor.getString(1);
			isDate = loCursor.getString(2);
			// A value of 0 means no organization was stored for this meeting.
			iiSelectedOrg = loCursor.getInt(3);
			
			// Stored dates are yyyy-MM-dd and are shown in the locale pattern, e.g. 2024-03-14
			// appears as 3/14/24 under M/d/yy; a stored date that fails to parse is logged and
			// shown empty.
			SimpleDateFormat loInSdf = new SimpleDateFormat("yyyy-MM-dd");
			loInSdf.setLenient(false);
			SimpleDateFormat loOutSdf = new SimpleDateFormat(isFormat);
			loOutSdf.setLenient(false);
			String lsDate = "";
			try {
				Date loDate = loInSdf.parse(isDate);
				lsDate = loOutSdf.format(loDate);
			} catch (ParseException loEx) {
				Log.e("TUS", "Error", loEx);
				TUSUtil.WriteLogCat();
			}           

			ioName.setText(isName);
			ioDate.setText(lsDate);
			loCursor.close();
			
			if(ibMultOrg){
				// Falling back to organization 1 and marking the organization as changed makes the
				// next save write that ID.
				if(iiSelectedOrg == 0){
					// no organization set, use organization 1
					iiSelectedOrg = 1;
					ibOrgChanged = true;
				}
				// If the ID is not among the active organizations, the spinner keeps its current
				// position.
				for(int i=0; i<iiOrganizationID.length; i++){
					if(iiOrganizationID[i] == iiSelectedOrg){
						ioSelectOrganization.setSelection(i);
						break; // our work is done!
					}
				}
			}

			// populate the slot list
			populateSlotList();
		}	
	}

	private void populateSlotList(){
		
		// close any previous slot cursor
		if(ioSlotCursor != null){
			if(!ioSlotCursor.isClosed()){
				ioSlotCursor.close();
			}
		}
		
		// The query text comes from the preferences and is bound with isArg, the meeting ID.
		String lsSlotQuery = TUSUtil.getSlotQuery(ioPrefs);
		ioSlotCursor = ioDB.rawQuery(lsSlotQuery, isArg);

		try {
			// The adapter is built once and later handed each new cursor.
			if ( ioSCA == null ) {
				ioSCA = 
					new SimpleCursorAdapter(
							this, 
							R.layout.slot_row,
							ioSlotCursor, 
							isSlotColumnsDisplay, 
							iiSlotFields);
			}
			else {
				ioSCA.changeCursor(ioSlotCursor);
			}
			setListAdapter(ioSCA);
		}
		catch (Exception loEx) {
			Log.e("TUS", "Error", loEx);
			TUSUtil.WriteLogCat();
		}
	}

	public void onIBDelete(View aoView) {
		confirmDelete();
	}

	public void onIBSave(View aoView) {
		meetingSave(true);
	}

	/**
	 * Reloading discards unsaved edits in the fields; for a new meeting it only clears them.
	 */
	public void onIBRevert(View aoView) {
		// reload the activity from the database
		populateActivity();
	}

	public void onIBCancel(View aoView) {
		// return to main activity
		Intent loIntent = getIntent();
		// DataChanged is only sent when an earlier save, for example from Add Speech, changed
		// data.
		if (ibChanged) {
			loIntent.putExtra("DataChanged", ibChanged);
			setResult(Activity.RESULT_OK, loIntent);
		} else {
			setResult(Activity.RESULT_CANCELED, loIntent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the last slot cursor; earlier ones were closed by populateSlotList.
		super.onDestroy();
		if (ioSlotCursor != null) {
			ioSlotCursor.close();
		}
	}

	public void onIBAddSpeech(View aoView) {
		// Saving first gives a new meeting a row ID the slot editor can attach to; if validation
		// fails, meetingSave returns without inserting, the ID stays 0 and no editor opens.
		meetingSave(false);
		// launch Slot Editor
		if ( iiMeetingID > 0 ){
			// CallType New tells the slot editor to create a slot for the given MeetingID.
			Intent loIntent = new Intent(getApplication(), SlotEdit.class);
			loIntent.putExtra("CallType", "New");
			loIntent.putExtra("MeetingID", iiMeetingID);
			startActivityForResult(loIntent, iiEditSlotActivity);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_edit);

		// The database and preferences are shared from the application object rather than opened
		// here.
		ioDB = ((ObdeLin)getApplication()).ioDB;
		ioPrefs = ((ObdeLin)getApplication()).iPrefs;
		
		setTitle("Edit "+getString(R.string.term_meeting));
		
		// Get the information passed to us
		String lsCallType;
 		Bundle loExtra = getIntent().getExtras();
		lsCallType = loExtra.getString("CallType");
		// Edit calls must also pass MeetingID; new calls leave the ID at 0 and isArg null.
		if (lsCallType.equals("New")) {
			ibNew = true;
		}
		else {
			iiMeetingID = loExtra.getInt("MeetingID");
			isArg = new String[] {String.valueOf(iiMeetingID)};
		}

		// assign fields
		ioName = (EditText) findViewById(R.id.meeting_edit_name);
		ioDate = (EditText) findViewById(R.id.meeting_edit_date);
		ioDate.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View aoView, boolean abFocus){
				// Checked when the date field loses focus; the non-lenient parse rejects values
				// such as 2/30/24.
				if (!abFocus) {
					// check data
					SimpleDateFormat loInSdf = new SimpleDateFormat(isFormat);
					loInSdf.setLenient(false);
					try {
						String lsDate = ioDate.getText().toString();
						loInSdf.parse(lsDate);
					} catch (Exception e) {
						
						AlertDialog.Builder loBuilder = new AlertDialog.Builder(ioContext);
						loBuilder.setMessage(String.format(getString(R.string.meeting_edit_invlaid_date), isFormat));
						loBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						loBuilder.setTitle(R.string.error);
						loBuilder.setCancelable(false);
						loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface aoDialog, int aiID) {
							}
						});
						AlertDialog loAlert = loBuilder.create();
						loAlert.show();
						
						// shift the focus back to the date after a short delay
						final Handler loHandler = new Handler();
						loHandler.postDelayed(new Runnable(){
							public void run(){
								ioName.clearFocus();
								ioDate.requestFocus();
							}
						}, 100);
					}
				}
			}
		});
		// Must be set before populateActivity formats the stored date and before the focus check
		// parses input.
		isFormat = getLocaleDatePattern();
		ioDate.setHint(isFormat);
		
		// if a new meeting, disable the delete button
		if (ibNew) {
			ImageButton loDelete = (ImageButton) findViewById(R.id.edit_delete);
			loDelete.setEnabled(false);
			loDelete.setImageResource(R.drawable.button_delete_disabled);
		}
		
		ioLabelOrganization = (TextView) findViewById(R.id.label_organization);
		ioSelectOrganization = (Spinner) findViewById(R.id.select_organization);
		ioSelectOrganization.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID){
				// set the target database value
				iiSelectedOrg = iiOrganizationID[aiPosition];
				ibOrgChanged = true;
			}
			
			public void onNothingSelected(AdapterView<?> parent){}
			
		});
		
		// check for the multiple organization preference
		ibMultOrg = ioPrefs.getBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", false);
		if(ibMultOrg){

			// turn the option off if there are no active organizations
			SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from organization where status = 'A'");
			int liCount = (int) loSQL.simpleQueryForLong();
			loSQL.close();
			if(liCount == 0){
				ibMultOrg = false;
			}
		}
		if(ibMultOrg){
			ioLabelOrganization.setText(ioPrefs.getString("TermOrganization", getString(R.string.term_organization))+":");
			
			List<String> loOrganizations = new ArrayList<String>();
			// Sorted by name, so spinner positions and iiOrganizationID stay aligned and position
			// 0 is the first name alphabetically.
			Cursor loCursor = ioDB.query(
					"organization",
					isOrganizationColumns,
					"status = 'A'", 
					null, null, null, "name", null);
			int liRows = loCursor.getCount();
			if(liRows > 0){
				iiOrganizationID = new int[liRows];
				int liRow = 0;
				
				while(loCursor.moveToNext()){
					int liOrgID = (int)loCursor.getLong(0);
					loOrganizations.add(loCursor.getString(1));
					iiOrganizationID[liRow++]=liOrgID;
				}
			}
			loCursor.close();
			ArrayAdapter<String> loAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, loOrganizations);
			// Specify the layout to use when the list of choices appears
			loAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			ioSelectOrganization.setAdapter(loAdapter);
		}else{
			ioLabelOrganization.setVisibility(View.GONE);
			ioSelectOrganization.setVisibility(View.GONE);
		}

		// populate the activity
		populateActivity();
	}
	
	@SuppressLint("SimpleDateFormat")
	public void meetingSave(boolean abFinish){

		String lsName = ioName.getText().toString();
		String lsDate = ioDate.getText().toString();
		// Entered text in the locale pattern is converted to the stored yyyy-MM-dd form, e.g.
		// 3/14/2024 under M/d/yy becomes 2024-03-14; any parse failure shows an error and saves
		// nothing.
		SimpleDateFormat loOutSdf = new SimpleDateFormat("yyyy-MM-dd");
		loOutSdf.setLenient(false);
		SimpleDateFormat loInSdf = new SimpleDateFormat(isFormat);
		loInSdf.setLenient(false);
		try {
			Date loDate = loInSdf.parse(lsDate);
			lsDate = loOutSdf.format(loDate);
		} catch (ParseException e) {

			AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
			loBuilder.setMessage(String.format(getString(R.string.meeting_edit_invlaid_date), isFormat));
			loBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			loBuilder.setTitle(R.string.error);
			loBuilder.setCancelable(false);
			loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface aoDialog, int aiID) {
				}
			});
			AlertDialog loAlert = loBuilder.create();
			loAlert.show();
			return;
		}           

		long llCount = 0;
		// The duplicate query runs only for a new meeting or when the name (ignoring case) or the
		// date differs from the baseline, so re-saving an unchanged meeting does not count itself.
		if((lsName.length() > 0 || lsDate.length() > 0) &&
			(ibNew || !(lsName.equalsIgnoreCase(isName.toLowerCase()) && lsDate.equals(isDate)))
		  ){
			// check to see if we already have this meeting (only on new or updated)...
			SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from meeting where name=? and mdate =?");
			loSQL.bindString(1, lsName);
			loSQL.bindString(2, lsDate);
			llCount = loSQL.simpleQueryForLong();
			loSQL.close();
		}

		// we need a date and no existing meeting with the same name and date
		if ((lsDate.length() > 0) && (0 == llCount) ) {
			// name, date or organization have changed, so a refresh will be needed
			if (!ibNew &&
					(!( lsName.equals(isName) && lsDate.equals(isDate)) || ibOrgChanged ) ) {
				ibChanged = true;
			}
		}
		else {
			AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
			if(lsDate.length() == 0){
				loBuilder.setMessage(R.string.meeting_edit_no_date);
			} else if (llCount != 0) {
				loBuilder.setMessage(R.string.meeting_edit_name_date_exists);
			}
			loBuilder.setIcon(android.R.drawable.ic_dialog_info);
			loBuilder.setTitle(R.string.app_name);
			loBuilder.setCancelable(false);
			loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface aoDialog, int aiID) {
				}
			});
			loBuilder.create().show();
			return;			
		}
		ContentValues loValues = new ContentValues();
		loValues.put("name", lsName);
		loValues.put("mdate", lsDate);
		if(ibMultOrg){
			loValues.put("organization_id", iiSelectedOrg);
		}

		if ( ibNew ) {
			try {
				// The returned row ID becomes the meeting ID used by later saves and by the slot
				// editor.
				iiMeetingID = (int) ioDB.insertOrThrow("meeting", null, loValues);
				ibChanged = true;
			} catch (Exception loEx) {
				// The insert failed.
				Log.e("TUS", "Error", loEx);
				TUSUtil.WriteLogCat();
			}
		}
		else {
			// only update when something has changed
			if(ibChanged){
				ioDB.update("meeting", loValues, "_id = " + iiMeetingID, null);
			}
		}		
		
		// the saved values become the new baseline for the duplicate check
		isName = lsName;
		isDate = lsDate;
		// if we need to return, do it, then close
		if(abFinish){
			Intent loIntent = getIntent();
			loIntent.putExtra("DataChanged", ibChanged);
			setResult(Activity.RESULT_OK, loIntent);
			finish();
		} else if(ibNew){
			// Deletion becomes possible now that the meeting has a row.
			ImageButton loDelete = (ImageButton) findViewById(R.id.edit_delete);
			loDelete.setEnabled(true);
			loDelete.setImageResource(R.drawable.button_delete);
			// The slot query is bound to the new ID.
			// Later saves then update this row instead of inserting again.
			isArg = new String[] { String.valueOf(iiMeetingID) };
			ibNew = false;
		}

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int aiPosition, long id) {
		
		super.onListItemClick(l, v, aiPosition, id);		

		Intent loIntent = new Intent(getApplication(), SlotEdit.class);
		loIntent.putExtra("CallType", "Edit");
		// The list item id is the slot's _id column from the cursor row.
		loIntent.putExtra("SlotID", (int) id);
		loIntent.putExtra("MeetingID", iiMeetingID);
		startActivityForResult(loIntent, iiEditSlotActivity);
	}

    /**
     * Keeps only characters found in mMdDyY./- and drops the rest, e.g. M/d/yy passes unchanged
     * while spaces, commas and other letters vanish; null input gives an empty string.
     */
    private String getValidChar(String asInString){
        String lsRTC = "";
        String lsValidChar = "mMdDyY./-";
        if(asInString != null){
            char[] lcInString = asInString.toCharArray();
            for(int i=0; i<lcInString.length; i++){
                char[] lcOneChar = {lcInString[i]};
                String lsChar = new String(lcOneChar);
                if(lsValidChar.contains(lsChar)){
                    lsRTC += lsChar;
                }
            }
            return(lsRTC);
        } else {
            return(lsRTC);
        }
    }

	private String getLocaleDatePattern(){
		
		// The cast lets toPattern give the locale's short date pattern; after filtering it serves
		// as the input hint and as the parse and format pattern.
		SimpleDateFormat loSdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		String lsPattern = loSdf.toPattern();
		// done
		return(getValidChar(lsPattern));
		
	}

	@Override
	public void onBackPressed(){

		Intent loIntent = getIntent();
		// Back reports an earlier save, for example from Add Speech, as the cancel button does.
		setResult(ibChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED, loIntent.putExtra("DataChanged", ibChanged));
		super.onBackPressed();
	}

}
