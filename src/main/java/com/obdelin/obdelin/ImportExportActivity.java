/*
 * Moves members, custom speeches, organizations and meetings between the SQLite database and XML
 * text files, in both directions. For export, performExport calls one writer for each checked box.
 * Each writer queries ioDB and writes a file under com.obdelin on external storage; on success
 * sendFile offers that file to other apps, and the activity then closes. For import,
 * checkForImportFiles first finds the newest matching file of each kind in the public Downloads
 * folder and keeps it in a field. performImport then runs a pull-parser loop over each chosen file
 * and hands every finished record to a single-row upsert method. The radio buttons switch the
 * shared checkboxes between the two modes, saving and restoring the export choices in
 * SharedPreferences.
 */
package com.obdelin.obdelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportExportActivity extends Activity {
	/**
	 * Holds one row of the slot query in exportMeeting: speaker and speech ids, the speaker's
	 * names, the custom speech name, the timing limits and the start and end text. The rows are
	 * kept so they can be written after the Members and CustomSpeeches sections, which are built
	 * from the whole list first.
	 */
	private class Slot {
		int iiSpeakerID;
		int iiSpeechID;
		String isFName;
		String isLName;
		String isCName;
		int iiMinSeconds;
		int iiMaxSeconds;
		String isStartTime;
		String isEndTime;
	}
	
	/**
	 * Column order matters. exportMembers and the member section of exportMeeting read these
	 * columns by index, from 0 for last_name to 5 for _id, and pass index 5 to writeOrganizations
	 * as the member id.
	 */
	private static final String[] isMemberColumns = {"last_name",
		"first_name",
		"status",
		"use_sound",
		"use_blue_light",
		"_id"};
	/**
	 * Both custom speech writers read these columns by index 0 to 6. The elements they produce
	 * carry the tag names that importCustomSpeeches and importMeeting look for.
	 */
	private static final String[] isCustomSpeechColumns = {  
		"name", 
		"segment_num",
		"segment_type",
		"green_seconds",
		"amber_seconds",
		"red_seconds",
		"autoreset"};
	/**
	 * exportMeeting reads index 0 as the date and 1 as the name. Index 2 is the organization id,
	 * and index 3 is the meeting id used for the slot and organization lookups.
	 */
	private static final String[] isMeetingColumns = { "mdate",
		"name",
		"organization_id",
		"_id"};
	/**
	 * exportOrganizations writes index 0 as Name and index 1 as Status.
	 */
	private static final String[] isOrganizationColumns = { "name",
		"status"};

	/**
	 * The database object is taken from the application in onCreate. Every query and upsert in
	 * this class uses it directly and never opens or closes it.
	 */
	private SQLiteDatabase ioDB;
	private SharedPreferences.Editor iEditor;
	private SharedPreferences ioPrefs;
	/**
	 * The same five checkboxes serve both modes. In export mode they hold the user's choice; in
	 * import mode checkForImportFiles ticks and enables one only when a file of that kind was
	 * found.
	 */
	private CheckBox ioCKMembers, ioCKCustom, ioCHKMeeting, ioCHKAllMeetings, ioCKOrganization;
	/**
	 * Read once from PREF_KEY_USE_MULTIPLE_ORGANIZATIONS in onCreate. When it is false, the
	 * organization checkbox is hidden, and organization elements are neither written on export nor
	 * linked on import.
	 */
	private boolean ibMultOrg = false;
	/**
	 * Set by importSlot when a slot names a standard speech id that has no TMSpeech row.
	 * performImport then shows a notice before finishing.
	 */
	private boolean ibNewerDB = false;
	/**
	 * Import sources chosen by checkForImportFiles through findNewestFile; null means no file of
	 * that kind was found. Each import method deletes its file afterwards unless ibDebug is set.
	 */
	private File ioMembers, ioCustom, ioMeeting, ioAllMeetings, ioOrganization;
	private RadioButton ioRBExport, ioRBImport;
	private Button ioCBImportExport;
	/**
	 * Rebuilt for each meeting inside exportMeeting, with one entry per slot of that meeting.
	 */
	private Slot[] ioSlots;
	/**
	 * Prefix that the FilenameFilter in findNewestFile compares file names against; it is set at
	 * the start of every findNewestFile call.
	 */
	private String isFilter;
	private boolean ibDebug = false;
	private Spinner ioSPMeetings;
	/**
	 * Meeting ids in spinner order, so a spinner position maps straight to a meeting id.
	 */
	private int[] iiMeetingsID;
	/**
	 * The meeting written by a single-meeting export. It starts from the CurrentMeetingID
	 * preference and then follows the spinner.
	 */
	private int iiMeetingID;

	@Override
	protected void onCreate(Bundle aoState) {
		super.onCreate(aoState);

		setContentView(R.layout.activity_import_export);
		// The database and the preferences belong to the application object, so this activity
		// shares them with the rest of the app.
		ioDB = ((ObdeLin) getApplication()).ioDB;
		ioPrefs = ((ObdeLin)getApplication()).iPrefs;
		iEditor = ioPrefs.edit();

		ioCKMembers = ((CheckBox)findViewById(R.id.checkBox_member));
		ioCKCustom = ((CheckBox)findViewById(R.id.checkBox_custom));
		ioCHKMeeting = ((CheckBox)findViewById(R.id.checkBox_meeting));
		ioCHKAllMeetings = ((CheckBox)findViewById(R.id.checkBox_all_meetings));
		ioCKOrganization = ((CheckBox)findViewById(R.id.checkBox_organization));
		// With organizations off, the organization box is removed from the layout entirely, and
		// later steps only touch it behind ibMultOrg checks.
		ibMultOrg = ioPrefs.getBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", false);
		if (! ibMultOrg) {
			ioCKOrganization.setVisibility(View.GONE);
			}
		
		// In debug mode imported files are kept
		if(TUSUtil.debugDevice()) {
			// ibDebug stays false unless both the device check and the preference agree.
			if(ioPrefs.getBoolean("PREF_KEY_DEBUG_ACTIVE", false)) {
				ibDebug = true;
			}
		}

		ioRBExport = (RadioButton)findViewById(R.id.radioButtonExport);
		ioRBImport = (RadioButton)findViewById(R.id.radioButtonImport);
		ioSPMeetings = ((Spinner)findViewById(R.id.export_meeting));
		ioCBImportExport = (Button)findViewById(R.id.cb_import_export);
		// A value of 0 means there is no current meeting; setSpinner then falls back to the first
		// meeting in date order.
		iiMeetingID = ioPrefs.getInt("CurrentMeetingID", 0);
		
		// setSpinner has to run before the listener below is attached, because the listener reads
		// iiMeetingsID, which setSpinner fills.
		setSpinner();
		
		ioSPMeetings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID) {
		    	int liMeetingID = iiMeetingsID[aiPosition];
		    	// Picking a different meeting ticks the single-meeting box. A callback for the
		    	// meeting already in iiMeetingID changes nothing, so selecting the current item
		    	// leaves the box alone.
		    	if (liMeetingID != iiMeetingID) {
		    		iiMeetingID = liMeetingID;
		    		ioCHKMeeting.setChecked(true);
		    		}
		    }

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {		}
		});
		
		// Enables boxes only for tables that hold data, and makes the single-meeting and
		// all-meetings boxes exclude each other.
		setExportCheckBoxes();
	}// End onCreate

	@Override
	public void onResume() {
		// Rescanning on every resume picks up files downloaded while the activity was in the
		// background. In export mode the call does nothing.
		checkForImportFiles();
		super.onResume();
	}

	/**
	 * Switching to export restores the last export choices from preferences. Switching to import
	 * saves them first, because checkForImportFiles then overwrites every checkbox according to
	 * whether a file was found.
	 */
	public void onRBClicked(View view) {

		int liViewID = view.getId(); 

		switch(liViewID) {
		case R.id.radioButtonExport:
			ioCBImportExport.setText(this.getString(R.string.exportimport_export));
			ioCBImportExport.setEnabled(true);
			// The organization choice is not restored here but inside setExportCheckBoxes, and
			// only when multiple organizations are in use.
			ioCKMembers.setChecked(ioPrefs.getBoolean("IMPORTEXPORT_MEMBERS", false));
			ioCKCustom.setChecked(ioPrefs.getBoolean("IMPORTEXPORT_CUSTOM", false));
			ioCHKMeeting.setChecked(ioPrefs.getBoolean("IMPORTEXPORT_MEETING", false));
			ioCHKAllMeetings.setChecked(ioPrefs.getBoolean("IMPORTEXPORT_ALL_MEETINGS", false));
			setExportCheckBoxes();
			break;
		case R.id.radioButtonImport:
			iEditor.putBoolean("IMPORTEXPORT_MEMBERS", ioCKMembers.isChecked());
			iEditor.putBoolean("IMPORTEXPORT_CUSTOM", ioCKCustom.isChecked());
			if (ibMultOrg) { iEditor.putBoolean("IMPORTEXPORT_ORGANIZATION", ioCKOrganization.isChecked());}
			iEditor.putBoolean("IMPORTEXPORT_MEETING", ioCHKMeeting.isChecked());
			iEditor.putBoolean("IMPORTEXPORT_ALL_MEETINGS", ioCHKAllMeetings.isChecked());
			iEditor.commit();
			checkForImportFiles();
			// An import always reads a meeting file as a whole, so the meeting picker is hidden.
			// setExportCheckBoxes makes it visible again on the way back to export.
			ioSPMeetings.setEnabled(false);
			ioSPMeetings.setVisibility(View.INVISIBLE);
			ioCBImportExport.setText(this.getString(R.string.exportimport_import));
			break;
		default: // UNKNOWN
			break;
		}
	}//onRBClicked

	/**
	 * Runs only in import mode. Each findNewestFile call may delete older matching files and
	 * rename the newest one, so every call changes the Downloads folder as well as reading it. A
	 * box ends up ticked and enabled exactly when its file exists. With no file at all, the action
	 * button is disabled and a toast says so.
	 */
	private void checkForImportFiles(){
		boolean lbMembers = false;
		boolean lbCustom = false;
		boolean lbMeeting = false;
		boolean lbAllMeetings = false;
		boolean lbOrganization = false;

		if (ioRBImport.isChecked()) {
			ioMembers = findNewestFile("TUSMembers");
			ioCustom = findNewestFile("TUSCustomSpeechs");
			ioMeeting = findNewestFile("TUSMeeting");
			ioAllMeetings = findNewestFile("TUSAllMeetings");
			// The organization file field is only refreshed when organizations are in use. With
			// the feature off, it keeps its earlier value and its checkbox stays hidden.
			if (ibMultOrg) {ioOrganization = findNewestFile("TUSOrganizations");}
			
			if (ioMembers != null) {
				ioCKMembers.setChecked(true);
				ioCKMembers.setEnabled(true);
				lbMembers = true;
			} else {
				ioCKMembers.setChecked(false);
				ioCKMembers.setEnabled(false);
			}

			if (ioCustom != null) {
				ioCKCustom.setChecked(true);
				ioCKCustom.setEnabled(true);
				lbCustom = true;
			} else {
				ioCKCustom.setChecked(false);
				ioCKCustom.setEnabled(false);
			}

			if (ibMultOrg) {
				if (ioOrganization != null) {
					ioCKOrganization.setChecked(true);
					ioCKOrganization.setEnabled(true);
					lbOrganization = true;
				} else {
					ioCKOrganization.setChecked(false);
					ioCKOrganization.setEnabled(false);
				}
			}
			
			if (ioMeeting != null) {
				ioCHKMeeting.setChecked(true);
				ioCHKMeeting.setEnabled(true);
				lbMeeting = true;
			} else {
				ioCHKMeeting.setChecked(false);
				ioCHKMeeting.setEnabled(false);
			}

			if (ioAllMeetings != null) {
				ioCHKAllMeetings.setChecked(true);
				ioCHKAllMeetings.setEnabled(true);
				lbAllMeetings = true;
			} else {
				ioCHKAllMeetings.setChecked(false);
				ioCHKAllMeetings.setEnabled(false);
			}
			// One usable file of any kind is enough to enable the import button.
			if (lbMembers || lbCustom || lbMeeting || lbAllMeetings || lbOrganization) {
				ioCBImportExport.setEnabled(true);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.import_no_file), Toast.LENGTH_LONG).show();
				ioCBImportExport.setEnabled(false);
			}
		}
	}

	/**
	 * Button handler; the checked radio button picks the direction.
	 */
	public void onCBImportExport(View aoView) {
		if (ioRBExport.isChecked()) {
			performExport();
		} else if (ioRBImport.isChecked()) {
			performImport();
		}
	}// End onCBImportExport

	public void onIBCancel(View aoView) {
		finish();
	}

	/**
	 * Each checkbox is enabled only when its table has rows; for members the count covers rows
	 * with _id above 1. Checked states are left as they are, except for the meeting pair at the
	 * end.
	 */
	private void setExportCheckBoxes() {
		SQLiteStatement loSQL;
		long llCount;

		loSQL = ioDB.compileStatement("select count(*) from member where _id > 1");
		llCount = loSQL.simpleQueryForLong();
		if (0 == llCount) {
			ioCKMembers.setEnabled(false);
		}else {
			ioCKMembers.setEnabled(true);
		}

		if (ibMultOrg) {
			// Restores the organization choice that onRBClicked saves under
			// IMPORTEXPORT_ORGANIZATION when switching to import.
			ioCKOrganization.setChecked(ioPrefs.getBoolean("IMPORTEXPORT_ORGANIZATION", false));
			loSQL = ioDB.compileStatement("select count(*) from organization");
			llCount = loSQL.simpleQueryForLong();
			if (0 == llCount) {
				ioCKOrganization.setEnabled(false);
			}else {
				ioCKOrganization.setEnabled(true);
			}
		}
		
		loSQL = ioDB.compileStatement("select count(*) from custom");
		llCount = loSQL.simpleQueryForLong();
		if (0 == llCount) {
			ioCKCustom.setEnabled(false);
		}else {
			ioCKCustom.setEnabled(true);
		}

		loSQL = ioDB.compileStatement("select count(*) from meeting");
		llCount = loSQL.simpleQueryForLong();
		//If no meeting then the meeting options are disabled
		if (0 == llCount ) {
			ioCHKMeeting.setEnabled(false);
			ioCHKAllMeetings.setEnabled(false);
			ioSPMeetings.setEnabled(false);
		} else {
			ioCHKMeeting.setEnabled(true);
			ioCHKAllMeetings.setEnabled(true);
			ioSPMeetings.setEnabled(true);
		}
		// The spinner is shown again in every case, because the import branch of onRBClicked hides
		// it.
		ioSPMeetings.setVisibility(View.VISIBLE);
		
		// If both meeting boxes were restored as checked, this block runs first and unchecks the
		// single meeting, so the all-meetings export wins.
		if (ioCHKAllMeetings.isChecked()) {
			ioCHKMeeting.setEnabled(false);
			ioCHKMeeting.setChecked(false);
			ioSPMeetings.setEnabled(false);
		}

		if (ioCHKMeeting.isChecked()) {
			ioCHKAllMeetings.setEnabled(false);
			ioCHKAllMeetings.setChecked(false);
		}
	}

	/**
	 * Keeps the two meeting exports mutually exclusive, but only in export mode. In import mode
	 * both boxes may stay ticked, because each stands for a separate file.
	 */
	public void onCHKAllMeetings(View view){
		if (ioRBExport.isChecked()) {
			CheckBox lchk_AllMeetings = (CheckBox)view;
			if (lchk_AllMeetings.isChecked()) {
				ioCHKMeeting.setEnabled(false);
				ioCHKMeeting.setChecked(false);
				ioSPMeetings.setEnabled(false);
			} else {
				ioCHKMeeting.setEnabled(true);
				ioSPMeetings.setEnabled(true);
			}
		}
	}

	/**
	 * Mirror of onCHKAllMeetings: ticking the single meeting clears and locks the all-meetings
	 * box, and unticking it frees that box again.
	 */
	public void onCHKMeeting(View view){
		if (ioRBExport.isChecked()) {
			CheckBox lchk_Meeting = (CheckBox)view;
			if (lchk_Meeting.isChecked()) {
				ioCHKAllMeetings.setEnabled(false);
				ioCHKAllMeetings.setChecked(false);
			} else {
				ioCHKAllMeetings.setEnabled(true);
			}
		}
	}

	/**
	 * Each checked kind is written and shared straight away, so one tap can start several share
	 * requests in turn. The activity finishes after the last one, whether or not any writer
	 * succeeded. With nothing checked, a toast is shown and the activity stays open.
	 */
	private void performExport(){
		boolean lbMembers;
		boolean lbCustom;
		boolean lbMeeting;
		boolean lbAllMeetings;
		boolean lbOrganization;

		// The organization box counts toward this test even while it is hidden. It only leads to
		// an export further down when multiple organizations are enabled.
		if (ioCKMembers.isChecked() || ioCKCustom.isChecked() || ioCHKMeeting.isChecked() || ioCHKAllMeetings.isChecked() || ioCKOrganization.isChecked()) {
			if (ioCKMembers.isChecked()) {
				lbMembers = exportMembers();
				if(lbMembers) {
					// The path passed on is built the same way each writer builds its destination,
					// so the share request points at the file just written.
					sendFile(Environment.getExternalStorageDirectory()+"/com.obdelin/TUSMembers.txt");
				}
			}

			if (ioCKCustom.isChecked()) {
				lbCustom = exportCustomSpeeches();
				if(lbCustom) {
					sendFile(Environment.getExternalStorageDirectory()+"/com.obdelin/TUSCustomSpeechs.txt");
				}
			}

			if (ioCHKMeeting.isChecked()) {
				lbMeeting = exportMeeting();
				if(lbMeeting) {
					sendFile(Environment.getExternalStorageDirectory()+"/com.obdelin/TUSMeeting.txt");
				}
			}

			if (ioCHKAllMeetings.isChecked()) {
				lbAllMeetings = exportAllMeetings();
				if(lbAllMeetings) {
					sendFile(Environment.getExternalStorageDirectory()+"/com.obdelin/TUSAllMeetings.txt");
				}
			}
			
			if (ioCKOrganization.isChecked() && ibMultOrg) {
				lbOrganization = exportOrganizations();
				if(lbOrganization) {
					sendFile(Environment.getExternalStorageDirectory()+"/com.obdelin/TUSOrganizations.txt");
				}
			}

			// Finishing here does not wait for the share target or for the no-data dialogs that
			// the writers may have shown.
			finish();
		}else {
			Toast.makeText(getApplicationContext(), getString(R.string.export_no_selection), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the newest file in the public Downloads folder whose name starts with asFilter,
	 * ignoring case, or null when none does. The match is a plain prefix test, so for the filter
	 * TUSMembers both TUSMembers.txt and tusmembers-1.txt qualify.
	 */
	private File findNewestFile(String asFilter) {
		isFilter = asFilter;
		File loNewestFile = null;
		File loNewFile = null;
		String[] lsDirs = getResources().getStringArray(R.array.fileLocations);
		File[] loAllFiles = null;

		FilenameFilter loFilter = new FilenameFilter() {
			@Override
			public boolean accept(File aoDir, String asName) {
				boolean lbRTC = false;
				String lsBase = "";
				// Names shorter than the filter keep an empty base and so never match.
				if(asName.length() >= isFilter.length()) {
					lsBase = asName.substring(0, isFilter.length());
				}
				if(lsBase.equalsIgnoreCase(isFilter)) {
					lbRTC = true;
				}
				return lbRTC;
			}
		};

		// Each pass lists the public Downloads folder, and the matches are appended to loAllFiles.
		for(String s: lsDirs) {
			File loDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (loDir.exists()) {
				File[] loFiles = loDir.listFiles(loFilter);
				if(loFiles != null && loFiles.length > 0) {
					loAllFiles = TUSUtil.concatFileArrays(loAllFiles, loFiles);
				}
			}
		}
		// loAllFiles is only assigned from non-empty listings. So when it is not null there is at
		// least one candidate, and loNewestFile is set before it is used below.
		if(loAllFiles != null) {
			if(loAllFiles.length > 1) {
				long llLastMod = Long.MIN_VALUE;

				// One pass keeps the file with the largest lastModified. A newer file replaces the
				// current best, which is deleted, and a file not newer than the best so far is
				// deleted at once. Example: times 100, 300, 200 keep the second file and delete
				// the other two.
				for( File loFile: loAllFiles) {
					if(loFile.lastModified() > llLastMod) {
						if(loNewestFile != null) {
							loNewestFile.delete();
						}
						loNewestFile = loFile;
						llLastMod = loFile.lastModified();
					}else {
						loFile.delete();
					}
				}
			}else if (1 == loAllFiles.length){
				loNewestFile = loAllFiles[0];
			}
			// If the kept name is not exactly asFilter plus .txt (case ignored), the file is
			// renamed in the same folder to TUSUtil.getBaseFile of its name followed by .txt. The
			// returned File points at that new path whatever renameTo reports.
			String lsFileName = TUSUtil.getFileName( loNewestFile );
			if(! lsFileName.equalsIgnoreCase(asFilter+".txt")){
				lsFileName = TUSUtil.getBaseFile(lsFileName);
				String lsFilePath = TUSUtil.getFilePath(loNewestFile);
				String lsNewFileName = lsFilePath + File.separator + lsFileName + ".txt";
				loNewestFile.renameTo(new File(lsNewFileName) );
				loNewFile = new File(lsNewFileName);
			}else {
				loNewFile = loNewestFile;
			}
		}
		return loNewFile;
	}

	/**
	 * Runs the chosen imports in a fixed order: members, custom speeches, one meeting, all
	 * meetings, organizations. Member and meeting imports can create organizations with a name
	 * only, so the Organizations file, read last, is what updates their status. Each import method
	 * deletes its file at the end unless debug mode is on.
	 */
	private void performImport() {
		if (ioCKMembers.isChecked()) {importMembers();}
		if (ioCKCustom.isChecked()) {importCustomSpeeches();}
		if (ioCHKMeeting.isChecked()) {importMeeting();}
		if (ioCHKAllMeetings.isChecked()) {importAllMeetings();}
		if (ioCKOrganization.isChecked() && ibMultOrg) {importOrganizations();}

		// Only importSlot, during the meeting imports above, sets ibNewerDB. The dialog delays
		// finish() until the user confirms.
		if(ibNewerDB) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.NewerDBOnImport)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.app_name)
			.setCancelable(false)
			.setPositiveButton(R.string.DialogOK,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}else {
			finish();
		}

	}

	/**
	 * Streams the members file with a pull parser. A Member start tag clears the fields, text is
	 * stored under the most recent start tag, and the Member end tag hands the values to
	 * importMember, so each record is committed as soon as it closes. Tag names are compared
	 * ignoring case. A parse or I/O error ends the loop and is logged, while records already
	 * committed stay in the database.
	 */
	private void importMembers() {
		XmlPullParserFactory loXppFactory;
		XmlPullParser loXpp;
		String lsCurrentTag = "";
		InputStream loInputStream;
		String lsMemberLastName = "";
		String lsMemberFirstName = "";
		String lsMemberStatus = "";
		String lsMemberUseSound = "";
		String lsMemberUseBlueLight = "";
		List<String> loOrganizations = null;

		try {
			loXppFactory = XmlPullParserFactory.newInstance();
			loXppFactory.setNamespaceAware(true);
			loXpp = loXppFactory.newPullParser();

			loInputStream = new FileInputStream(ioMembers);
			// Passing null as the encoding leaves the parser to work the encoding out from the
			// stream itself.
			loXpp.setInput(loInputStream, null);

			int liEvent = loXpp.getEventType();
			while (liEvent != XmlPullParser.END_DOCUMENT) {
				switch (liEvent) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					lsCurrentTag = loXpp.getName();
					if (lsCurrentTag.equalsIgnoreCase("Member")){
						lsMemberLastName = "";
						lsMemberFirstName = "";
						lsMemberStatus = "";
						lsMemberUseSound = "";
						lsMemberUseBlueLight = "";
						// A fresh list for each member keeps one member's organizations from being
						// added to the next.
						loOrganizations = new ArrayList<>();
					}
					break;
				case XmlPullParser.TEXT:
					// Whitespace-only text between tags is skipped, so indentation and newlines
					// never overwrite a value.
					if (!loXpp.isWhitespace()) {
						String lsXMLText = loXpp.getText();
						if (lsCurrentTag.equalsIgnoreCase("LastName")){
							lsMemberLastName = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("FirstName")){
							lsMemberFirstName = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("Status")){
							lsMemberStatus = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("UseSound")){
							lsMemberUseSound = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("UseBlueLight")){
							lsMemberUseBlueLight = lsXMLText;
						}
						// With organizations disabled, the names are dropped and importMember
						// receives an empty list.
						if (lsCurrentTag.equalsIgnoreCase("Organization") && ibMultOrg){
							loOrganizations.add(lsXMLText);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String lsTagName = loXpp.getName();
					if(lsTagName.equalsIgnoreCase("Member")) {
						importMember(lsMemberLastName, lsMemberFirstName, lsMemberStatus, lsMemberUseSound, lsMemberUseBlueLight, loOrganizations);
					}
					break;
				}
				liEvent = loXpp.next();
			}
			loInputStream.close();
		} catch (XmlPullParserException e) {
			Log.e("TUS", "XmlParser error", e);
			TUSUtil.WriteLogCat();
		} catch (IOException e) {
			Log.e("TUS", "IO error", e);
			TUSUtil.WriteLogCat();
		}// End Try

		// The file is deleted after a parse error too, so a damaged file is removed unless debug
		// mode keeps it.
		if(! ibDebug) {
			ioMembers.delete();
		}
	}//End importMembers

	/**
	 * Upserts a member keyed on first and last name and returns its _id, or 0 if the insert
	 * failed. UseSound and UseBlueLight must hold decimal integers; Long.parseLong throws
	 * NumberFormatException for empty or other text, and nothing here catches it. When multiple
	 * organizations are on, each listed organization name is found or created, then linked to the
	 * member.
	 */
	private long importMember(String asMemberLastName, String asMemberFirstName, String asMemberStatus, String asMemberUseSound, String asMemberUseBlueLight, List<String> aoOrganizations) {
		long llSound;
		long llBlue;
		long llCount;
		long llMemberID = 0;
		
		llSound = Long.parseLong(asMemberUseSound);
		llBlue = Long.parseLong(asMemberUseBlueLight);
		// Import
		SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from member where first_name=? and last_name=?");
		loSQL.bindString(1, asMemberFirstName);
		loSQL.bindString(2, asMemberLastName);
		llCount = loSQL.simpleQueryForLong();
		ContentValues loValues = new ContentValues();
		loValues.put("last_name", asMemberLastName);
		loValues.put("first_name", asMemberFirstName);
		loValues.put("status", asMemberStatus);
		loValues.put("use_sound", llSound);
		loValues.put("use_blue_light", llBlue);
		try {
			// A name pair that already exists is updated in place, so importing the same file
			// twice still leaves one row per person.
			if (0 == llCount){
				llMemberID = ioDB.insertOrThrow("member", null, loValues);
			}else {
				// If several rows share the name pair, simpleQueryForLong takes the first row
				// returned, and only that row is updated.
				loSQL = ioDB.compileStatement("select _id from member where first_name=? and last_name=?");
				loSQL.bindString(1, asMemberFirstName);
				loSQL.bindString(2, asMemberLastName);
				llMemberID = loSQL.simpleQueryForLong();
				ioDB.update("member", loValues, "_id = " + llMemberID, null);
			}
		}catch (Exception  e) {
			Log.e("TUS", "insertOrThrow/Update error", e);
			TUSUtil.WriteLogCat();

		}
		
		if(ibMultOrg) {
			if (aoOrganizations != null) {
				for (int i = 0; i < aoOrganizations.size(); i++) {
					String lsName = aoOrganizations.get(i);
					long llOrganizationID = 0;
					boolean lbActive = true;
					// If several organizations share the name, the loop keeps the id and status of
					// the last row read.
					Cursor loCursor = ioDB.query("organization", new String[] { "_id", "status" }, "name = ?", new String[] { lsName }, null, null, null, null);
					while (loCursor.moveToNext()) {
						llOrganizationID = loCursor.getLong(0);
						if (loCursor.getString(1).equalsIgnoreCase("A")) {
							lbActive = true;
						}else {
							lbActive = false;
						}
					}
					loCursor.close();
	
					// An organization not yet known is inserted with its name only. lbActive stays
					// true in that case, so the member is linked to it.
					if (0 == llOrganizationID) {
						ContentValues loValues1 = new ContentValues();
						loValues1.put("name", lsName);
						try {
							llOrganizationID = ioDB.insertOrThrow( "organization", null, loValues1);
						} catch (Exception  e) {
							Log.e("TUS", "insertOrThrow", e);
							TUSUtil.WriteLogCat();
	
						}
					}
					
					// Inactive organizations are not linked to the member
					if (lbActive) {
						// This existence check keeps repeated imports from adding the same
						// member-organization link twice.
						loSQL = ioDB.compileStatement("select count(*) from member_organization where member_id= " +  llMemberID + " and organization_id= " + llOrganizationID);
						llCount = loSQL.simpleQueryForLong();
						if (0 == llCount) {
							ContentValues loValues1 = new ContentValues();
							loValues1.put("member_id", llMemberID);
							loValues1.put("organization_id", llOrganizationID);
							try {
								ioDB.insertOrThrow( "member_organization", null, loValues1);
							} catch (Exception  e) {
								Log.e("TUS", "insertOrThrow", e);
								TUSUtil.WriteLogCat();
	
							}
						}
					}
				}
			}
		}
		
		return llMemberID;
	}

	/**
	 * Same streaming pattern as importMembers: a CustomSpeech start tag clears the fields, text is
	 * stored by tag, and the CustomSpeech end tag calls importCustomSpeech.
	 */
	private void importCustomSpeeches() {
		XmlPullParserFactory loXppFactory;
		XmlPullParser loXpp;
		String lsCurrentTag = "";
		InputStream loInputStream;

		String lsCustomName = "";
		String lsCustomSegmentNum = "";
		String lsCustomSegmentType = "";
		String lsCustomGreenSeconds = "";
		String lsCustomAmberSeconds = "";
		String lsCustomRedSeconds = "";
		String lsCustomAutoreset = "";
		try {
			loXppFactory = XmlPullParserFactory.newInstance();
			loXppFactory.setNamespaceAware(true);
			loXpp = loXppFactory.newPullParser();

			loInputStream = new FileInputStream(ioCustom);
			loXpp.setInput(loInputStream, null);

			int liEvent = loXpp.getEventType();
			while (liEvent != XmlPullParser.END_DOCUMENT) {
				switch (liEvent) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					lsCurrentTag = loXpp.getName();
					if (lsCurrentTag.equalsIgnoreCase("CustomSpeech")){
						lsCustomName = "";
						lsCustomSegmentNum = "";
						lsCustomSegmentType = "";
						lsCustomGreenSeconds = "";
						lsCustomAmberSeconds = "";
						lsCustomRedSeconds = "";
						lsCustomAutoreset = "";
					}
					break;
				case XmlPullParser.TEXT:
					if (!loXpp.isWhitespace()) {
						String lsXMLText = loXpp.getText();
						if (lsCurrentTag.equalsIgnoreCase("Name")){
							lsCustomName = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("SegmentNum")){
							lsCustomSegmentNum = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("SegmentType")){
							lsCustomSegmentType = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("GreenSeconds")){
							lsCustomGreenSeconds = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("AmberSeconds")){
							lsCustomAmberSeconds = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("RedSeconds")){
							lsCustomRedSeconds = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("Autoreset")){
							lsCustomAutoreset = lsXMLText;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String lsTagName = loXpp.getName();
					if(lsTagName.equalsIgnoreCase("CustomSpeech")) {
						importCustomSpeech(lsCustomName, lsCustomSegmentNum, lsCustomSegmentType, lsCustomGreenSeconds, lsCustomAmberSeconds, lsCustomRedSeconds, lsCustomAutoreset);
					}
					break;
				}
				liEvent = loXpp.next();
			}
			loInputStream.close();
		} catch (XmlPullParserException e) {
			Log.e("TUS", "XmlParser error", e);
			TUSUtil.WriteLogCat();
		} catch (IOException e) {
			Log.e("TUS", "IO error", e);
			TUSUtil.WriteLogCat();
		}// End Try

		if(! ibDebug) {
			ioCustom.delete();
		}
	}// End importCustomSpeeches

	/**
	 * Upserts a custom speech keyed on name and returns its _id, or 0 if the insert failed. The
	 * segment number, the three colour times and autoreset must be decimal integers;
	 * Integer.parseInt throws NumberFormatException otherwise, and nothing here catches it. A
	 * missing SegmentType element leaves the empty string from the reset, which is stored as is.
	 */
	private long importCustomSpeech(String asCustomName, String asCustomSegmentNum, String asCustomSegmentType, String asCustomGreenSeconds,	String asCustomAmberSeconds, String asCustomRedSeconds, String asCustomAutoreset) {
		int liSegNum;
		int liGreenSeconds;
		int liAmberSeconds;
		int liRedSeconds;
		int liAutoReset;
		long llSpeechID = 0;
		
		liSegNum = Integer.parseInt(asCustomSegmentNum);
		liGreenSeconds = Integer.parseInt(asCustomGreenSeconds);
		liAmberSeconds = Integer.parseInt(asCustomAmberSeconds);
		liRedSeconds = Integer.parseInt(asCustomRedSeconds);
		liAutoReset = Integer.parseInt(asCustomAutoreset);

		// Import
		long llCount;
		SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from custom where name=?");
		loSQL.bindString(1, asCustomName);
		llCount = loSQL.simpleQueryForLong();
		ContentValues loValues = new ContentValues();
		loValues.put("name", asCustomName);
		loValues.put("segment_num", liSegNum);
		loValues.put("segment_type", asCustomSegmentType);
		loValues.put("green_seconds", liGreenSeconds);
		loValues.put("amber_seconds", liAmberSeconds);
		loValues.put("red_seconds", liRedSeconds);
		loValues.put("autoreset", liAutoReset);
		// A name that already exists is updated with all seven values, so the file's timings
		// replace the local ones.
		if (0 == llCount){
			try {
				llSpeechID = ioDB.insertOrThrow("custom", null, loValues);
			}catch (Exception  e) {
				Log.e("TUS", "insertOrThrow", e);
				TUSUtil.WriteLogCat();
			}
		}else {
			loSQL = ioDB.compileStatement("select _id from custom where name=?");
			loSQL.bindString(1, asCustomName);
			llSpeechID = loSQL.simpleQueryForLong();
			ioDB.update("custom", loValues, "_id = " + llSpeechID, null);
		}
		
		return llSpeechID;

	}//End importCustomSpeech

	
	/**
	 * Reads Organization records (Name and Status) with the same streaming pattern and upserts
	 * each one by name through importOrganization.
	 */
	private void importOrganizations() {
		XmlPullParserFactory loXppFactory;
		XmlPullParser loXpp;
		String lsCurrentTag = "";
		InputStream loInputStream;

		String lsName = "";
		String lsStatus = "";
		try {
			loXppFactory = XmlPullParserFactory.newInstance();
			loXppFactory.setNamespaceAware(true);
			loXpp = loXppFactory.newPullParser();

			loInputStream = new FileInputStream(ioOrganization);
			loXpp.setInput(loInputStream, null);

			int liEvent = loXpp.getEventType();
			while (liEvent != XmlPullParser.END_DOCUMENT) {
				switch (liEvent) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					lsCurrentTag = loXpp.getName();
					if (lsCurrentTag.equalsIgnoreCase("Organization")){
						lsName = "";
						lsStatus = "";
					}
					break;
				case XmlPullParser.TEXT:
					if (!loXpp.isWhitespace()) {
						String lsXMLText = loXpp.getText();
						if (lsCurrentTag.equalsIgnoreCase("Name")){
							lsName = lsXMLText;
						}
						if (lsCurrentTag.equalsIgnoreCase("Status")){
							lsStatus = lsXMLText;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String lsTagName = loXpp.getName();
					if(lsTagName.equalsIgnoreCase("Organization")) {
						importOrganization(lsName, lsStatus);
					}
					break;
				}
				liEvent = loXpp.next();
			}
			loInputStream.close();
		} catch (XmlPullParserException e) {
			Log.e("TUS", "XmlParser error", e);
			TUSUtil.WriteLogCat();
		} catch (IOException e) {
			Log.e("TUS", "IO error", e);
			TUSUtil.WriteLogCat();
		}// End Try

		if(! ibDebug) {
			ioOrganization.delete();
		}

	}// End importOrganizations

	/**
	 * Upserts an organization by name with the status from the file and returns its _id, or 0 if
	 * the insert failed. This step sets the status on organizations that member or meeting imports
	 * created with a name only.
	 */
	private long importOrganization(String asName, String asStatus) {
		long llOrgID = 0;

		// Import
		long llCount;
		SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from organization where name=?");
		loSQL.bindString(1, asName);
		llCount = loSQL.simpleQueryForLong();
		ContentValues loValues = new ContentValues();
		loValues.put("name", asName);
		loValues.put("status", asStatus);

		if (0 == llCount){
			try {
				llOrgID = ioDB.insertOrThrow("organization", null, loValues);
			}catch (Exception  e) {
				Log.e("TUS", "insertOrThrow", e);
				TUSUtil.WriteLogCat();
			}
		}else {
			loSQL = ioDB.compileStatement("select _id from organization where name=?");
			loSQL.bindString(1, asName);
			llOrgID = loSQL.simpleQueryForLong();
			ioDB.update("organization", loValues, "_id = " + llOrgID, null);
		}
		
		return llOrgID;

	}//End importOrganization

	
	/**
	 * Both wrappers share one parser. The flag only picks which file is read and which file is
	 * deleted.
	 */
	private void importAllMeetings() {
		importMeeting(true);
	}
	
	private void importMeeting() {
		importMeeting(false);
	}
	
	/**
	 * Parses meeting files, where each Meeting holds an Identifier, Members, CustomSpeeches and
	 * Slots, with tag names matched by case-sensitive switches. The Identifier end tag creates the
	 * meeting and keeps its id in llMeeting. Member and CustomSpeech end tags upsert those rows,
	 * and a Slot end tag inserts a slot under llMeeting. importSlot finds speakers and custom
	 * speeches by name, so the file must list them before Slots, which is the order exportMeeting
	 * writes.
	 */
	private void importMeeting(boolean abAllMeetings) {
		XmlPullParserFactory loXppFactory;
		XmlPullParser loXpp;
		String lsCurrentTag = "";
		InputStream loInputStream;

		String lsMName = "";
		String lsDate = "";
		String lsOrganization = "";
		String lsMemberLastName = "";
		String lsMemberFirstName = "";
		String lsMemberStatus = "";
		String lsMemberUseSound = "";
		String lsMemberUseBlueLight = "";
		List<String> loOrganizations = null;
		String lsCustomName = "";
		String lsCustomSegmentNum = "";
		String lsCustomSegmentType = "";
		String lsCustomGreenSeconds = "";
		String lsCustomAmberSeconds = "";
		String lsCustomRedSeconds = "";
		String lsCustomAutoreset = "";
		String lsSlotFName = "";
		String lsSlotLName = "";
		String lsSlotSpeechID = "";
		String lsSlotCName = "";
		String lsSlotMinSeconds = "";
		String lsSlotMaxSeconds = "";
		String lsSlotStartTime = "";
		String lsSlotEndTime = "";

		long llMeeting = 0;

		try {
			loXppFactory = XmlPullParserFactory.newInstance();
			loXppFactory.setNamespaceAware(true);
			loXpp = loXppFactory.newPullParser();

			if (abAllMeetings) {
				loInputStream = new FileInputStream(ioAllMeetings);
			} else {
				loInputStream = new FileInputStream(ioMeeting);
			}
			loXpp.setInput(loInputStream, null);

			int liEvent = loXpp.getEventType();
			while (liEvent != XmlPullParser.END_DOCUMENT) {
				switch (liEvent) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					lsCurrentTag = loXpp.getName();
					switch (lsCurrentTag) {
						case "Meeting":
							// A new Meeting clears every field, including llMeeting, so its slots
							// never attach to the previous meeting.
							llMeeting = 0;
							lsMName = "";
							lsDate = "";
							lsOrganization = "";
							lsMemberLastName = "";
							lsMemberFirstName = "";
							lsMemberStatus = "";
							lsMemberUseSound = "";
							lsMemberUseBlueLight = "";
							loOrganizations = new ArrayList<>();
							lsCustomName = "";
							lsCustomSegmentNum = "";
							lsCustomSegmentType = "";
							lsCustomGreenSeconds = "";
							lsCustomAmberSeconds = "";
							lsCustomRedSeconds = "";
							lsCustomAutoreset = "";
							lsSlotFName = "";
							lsSlotLName = "";
							lsSlotSpeechID = "";
							lsSlotCName = "";
							lsSlotMinSeconds = "";
							lsSlotMaxSeconds = "";
							lsSlotStartTime = "";
							lsSlotEndTime = "";
							break;
						case "Slot":
							// Slot fields are cleared for each Slot because SpeechID and CName are
							// optional. A custom-speech slot has no SpeechID element, and without
							// this reset it would inherit the previous slot's number.
							lsSlotFName = "";
							lsSlotLName = "";
							lsSlotSpeechID = "";
							lsSlotCName = "";
							lsSlotMinSeconds = "";
							lsSlotMaxSeconds = "";
							lsSlotStartTime = "";
							lsSlotEndTime = "";
							break;
						case "Identifier":
							lsMName = "";
							lsDate = "";
							lsOrganization = "";
							break;
						case "Member":
							lsMemberLastName = "";
							lsMemberFirstName = "";
							lsMemberStatus = "";
							lsMemberUseSound = "";
							lsMemberUseBlueLight = "";
							loOrganizations = new ArrayList<>();
							break;
						case "CustomSpeech":
							lsCustomName = "";
							lsCustomSegmentNum = "";
							lsCustomSegmentType = "";
							lsCustomGreenSeconds = "";
							lsCustomAmberSeconds = "";
							lsCustomRedSeconds = "";
							lsCustomAutoreset = "";
							break;
					}
					break;
				case XmlPullParser.TEXT:
					if (!loXpp.isWhitespace()) {
						String lsXMLText = loXpp.getText();
						switch(lsCurrentTag) {
							case "MName":
								lsMName = lsXMLText;
								break;
							case "Date":
								lsDate = lsXMLText;
								break;
							case "MOrganization":
								lsOrganization = lsXMLText;
								break;
							case "LastName":
								lsMemberLastName = lsXMLText;
								break;
							case "FirstName":
								lsMemberFirstName = lsXMLText;
								break;
							// Status and Name are shared tag names. In meeting files, Status
							// appears only inside Member and Name only inside CustomSpeech, so
							// they go to those fields.
							case "Status":
								lsMemberStatus = lsXMLText;
								break;
							case "UseSound":
								lsMemberUseSound = lsXMLText;
								break;
							case "UseBlueLight":
								lsMemberUseBlueLight = lsXMLText;
								break;
							case "Organization":
								// Organization elements appear only inside Member; MOrganization
								// carries the meeting's own organization.
								if (ibMultOrg) { loOrganizations.add(lsXMLText);}
								break;
							case "Name":
								lsCustomName = lsXMLText;
								break;
							case "SegmentNum":
								lsCustomSegmentNum = lsXMLText;
								break;
							case "SegmentType":
								lsCustomSegmentType = lsXMLText;
								break;
							case "GreenSeconds":
								lsCustomGreenSeconds = lsXMLText;
								break;
							case "AmberSeconds":
								lsCustomAmberSeconds = lsXMLText;
								break;
							case "RedSeconds":
								lsCustomRedSeconds = lsXMLText;
								break;
							case "Autoreset":
								lsCustomAutoreset = lsXMLText;
								break;
							case "FName":
								lsSlotFName = lsXMLText;
								break;
							case "LName":
								lsSlotLName = lsXMLText;
								break;
							case "SpeechID":
								lsSlotSpeechID = lsXMLText;
								break;
							case "CName":
								lsSlotCName = lsXMLText;
								break;
							case "MinSeconds":
								lsSlotMinSeconds = lsXMLText;
								break;
							case "MaxSeconds":
								lsSlotMaxSeconds = lsXMLText;
								break;
							case "StartTime":
								lsSlotStartTime = lsXMLText;
								break;
							case "EndTime":
								lsSlotEndTime = lsXMLText;
								break;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					lsCurrentTag = loXpp.getName();
					switch(lsCurrentTag){
						case "Identifier":
							// llMeeting keeps this id until the next Meeting start, and every Slot
							// end in between uses it.
							llMeeting = importMeeting(lsMName, lsDate, lsOrganization);
							break;
						case "Member":
							importMember(lsMemberLastName, lsMemberFirstName, lsMemberStatus, lsMemberUseSound, lsMemberUseBlueLight, loOrganizations);
							break;
						case "CustomSpeech":
							importCustomSpeech(lsCustomName, lsCustomSegmentNum, lsCustomSegmentType, lsCustomGreenSeconds, lsCustomAmberSeconds, lsCustomRedSeconds, lsCustomAutoreset);
							break;
						case "Slot":
							importSlot(llMeeting, lsSlotFName, lsSlotLName, lsSlotSpeechID, lsSlotCName, lsSlotMinSeconds, lsSlotMaxSeconds, lsSlotStartTime, lsSlotEndTime);
					}
					break;
				}
				liEvent = loXpp.next();
			}
			loInputStream.close();
		} catch (XmlPullParserException e) {
			Log.e("TUS", "XmlParser error", e);
			TUSUtil.WriteLogCat();
		} catch (IOException e) {
			Log.e("TUS", "IO error", e);
			TUSUtil.WriteLogCat();
		}// End Try

		// Like the other import methods, this runs even when parsing failed part way.
		if(! ibDebug) {
			if (abAllMeetings) {
				ioAllMeetings.delete();
			} else {
				ioMeeting.delete();
			}
		}

	}// End importMeeting


	/**
	 * Creates a meeting and returns its new _id; an import never updates an existing meeting. A
	 * non-empty organization name is first found or inserted by name. Its id, or 0 when the name
	 * is empty, is stored as organization_id.
	 */
	private long importMeeting(String asName, String asDate, String asOrganization) {
		long llMeetingID = 0;
		long llOrganizationID = 0;
		long llCount;
		SQLiteStatement loSQL;
		ContentValues loValues = new ContentValues();

		if (asOrganization.length() > 0){
			loSQL = ioDB.compileStatement("select count(*) from organization where name=?");
			loSQL.bindString(1, asOrganization);
			llCount = loSQL.simpleQueryForLong();
			if (0 == llCount) {
				loValues.put("name", asOrganization);
				try {
					llOrganizationID = ioDB.insertOrThrow("organization", null, loValues);
				}catch (Exception  e) {
					Log.e("TUS", "insertOrThrow", e);
					TUSUtil.WriteLogCat();
				}
			} else {
				loSQL = ioDB.compileStatement("select _id from organization where name=?");
				loSQL.bindString(1, asOrganization);
				llOrganizationID = loSQL.simpleQueryForLong();
			}
		}

		// A meeting counts as a duplicate only when both its name and its date match.
		loSQL = ioDB.compileStatement("select count(*) from meeting where name=? and mdate = ?");
		loSQL.bindString(1, asName);
		loSQL.bindString(2, asDate);
		llCount = loSQL.simpleQueryForLong();
		if (0 == llCount){
			loValues.clear();
			loValues.put("name", asName);
			loValues.put("mdate", asDate);
			loValues.put("organization_id", llOrganizationID);
			try {
				llMeetingID = ioDB.insertOrThrow("meeting", null, loValues);
			}catch (Exception  e) {
				Log.e("TUS", "insertOrThrow", e);
				TUSUtil.WriteLogCat();
			}//End Try
		}else {
			// Meeting exists already: store it under the first free "name (n)"
			int liAppend = 2;
			// Example: if Club Night on that date is taken and Club Night (2) is also taken, the
			// loop tests (2), finds it used, then tests (3). It inserts Club Night (3) and stops
			// because llMeetingID is no longer 0. The slots from the file then go to that new
			// copy.
			while(llMeetingID == 0) {
				loSQL = ioDB.compileStatement("select count(*) from meeting where name=? and mdate = ?");
				loSQL.bindString(1, asName + " (" + liAppend + ")");
				loSQL.bindString(2, asDate);
				llCount = loSQL.simpleQueryForLong();
				if (0 == llCount) {
					try {
						asName = asName + " (" + liAppend + ")";
						loValues.clear();
						loValues.put("name", asName);
						loValues.put("mdate", asDate);
						loValues.put("organization_id", llOrganizationID);
						llMeetingID = ioDB.insertOrThrow("meeting", null, loValues);
					} catch (Exception e) {
						Log.e("TUS", "insertOrThrow", e);
						TUSUtil.WriteLogCat();
					}//End Try
				}
				liAppend++;
			}
		}
		return llMeetingID;
	}

	/**
	 * Inserts one slot row for alMeetingID and returns its _id, or 0 if the insert failed. An
	 * empty SpeechID marks a custom speech, whose _id is looked up by CName; a numeric SpeechID is
	 * a standard speech id and is kept as is. The speaker is looked up by first and last name.
	 * simpleQueryForLong throws SQLiteDoneException when no row matches, so the speaker must
	 * already exist when the Slot is read.
	 */
	private long importSlot(Long alMeetingID, String asSlotFName, String asSlotLName, String asSlotSpeechID, String asSlotCName, String asSlotMinSeconds, String asSlotMaxSeconds, String asSlotStartTime, String asSlotEndTime) {
		long llSpeechID;
		long llMinSeconds;
		long llMaxSeconds;
		long llSpeakerID;
		long llSlotID = 0;
		
		if (asSlotSpeechID.length() > 0){
			llSpeechID = Long.parseLong(asSlotSpeechID);
		}else {
			llSpeechID = 0;
		}
		// MinSeconds and MaxSeconds must be decimal integers; Long.parseLong throws
		// NumberFormatException otherwise.
		llMinSeconds = Long.parseLong(asSlotMinSeconds);
		llMaxSeconds = Long.parseLong(asSlotMaxSeconds);

		SQLiteStatement loSQL = ioDB.compileStatement("select _id from member where first_name=? and last_name=?");
		loSQL.bindString(1, asSlotFName);
		loSQL.bindString(2, asSlotLName);
		llSpeakerID = loSQL.simpleQueryForLong();
		if (0 == llSpeechID) {  //Custom Speech
			loSQL = ioDB.compileStatement("select _id from custom where name=?");
			loSQL.bindString(1, asSlotCName);
			llSpeechID = loSQL.simpleQueryForLong();
		} else {
			// A standard speech id with no TMSpeech row means the file came from a database with
			// more standard speeches. The slot is still inserted, and ibNewerDB makes
			// performImport tell the user.
			SQLiteStatement loSQLTM = ioDB.compileStatement("select count(*) from TMSpeech where _id = " + llSpeechID +  ";");
			long llTMSpeechID = loSQLTM.simpleQueryForLong();
			if (0 == llTMSpeechID) {
				ibNewerDB = true;
			}
		}
		ContentValues loValues = new ContentValues();
		loValues.put("meeting_id", alMeetingID);
		loValues.put("speaker_id", llSpeakerID);
		loValues.put("speech_id", llSpeechID);
		loValues.put("min_seconds", llMinSeconds);
		loValues.put("max_seconds", llMaxSeconds);
		// Empty start or end text is left out of the insert, so this insert does not set those
		// columns.
		if (asSlotStartTime.length() > 0){
			loValues.put("start_time", asSlotStartTime);}
		if (asSlotEndTime.length() > 0){
			loValues.put("end_time", asSlotEndTime);}
		try {
			llSlotID = ioDB.insertOrThrow("slot", null, loValues);
		}catch (Exception  e) {
			Log.e("TUS", "insertOrThrow", e);
			TUSUtil.WriteLogCat();
		}//End Try

		return llSlotID;
	}//End importSlot

	/**
	 * Both wrappers share exportMeeting; the flag chooses between the selected meeting and every
	 * meeting.
	 */
	private boolean exportAllMeetings() {
		return exportMeeting(true);
	}
	
	private boolean exportMeeting() {
		return exportMeeting(false);
	}
	
	/**
	 * Writes one meeting (iiMeetingID) or every meeting to external storage. The layout per
	 * meeting is Identifier, then Members, then CustomSpeeches, then Slots, and importMeeting
	 * depends on that order. Returns false, after showing a dialog, when the meeting query is
	 * empty, and false when the file can't be opened.
	 */
	private boolean exportMeeting(boolean abAll) {
		boolean lbMeeting = false;
		String lsFileName;
		FileOutputStream loFOS = null;
		OutputStreamWriter loOutWriter = null;
		String lsWhere = null;

		// A single export filters on iiMeetingID. For all meetings, lsWhere stays null, so the
		// query returns every row and the file is wrapped in an AllMeetings element.
		if (! abAll) {
			lsWhere = "_id =" + iiMeetingID;
			lsFileName = "/TUSMeeting.txt";
		}else {
			lsFileName = "/TUSAllMeetings.txt";
		}
		
		Cursor loCursor = ioDB.query("meeting", isMeetingColumns, lsWhere, null, null, null, null, null);
		if (loCursor.getCount() > 0) {
			lbMeeting = true;
			String lsDst = Environment.getExternalStorageDirectory() + "/com.obdelin";
			File loDirectory = new File(lsDst);
			loDirectory.mkdirs();
			lsDst = lsDst + lsFileName;
			try {
				// Opening with append set to false replaces any earlier export of the same name.
				loFOS = new FileOutputStream(lsDst, false);
				loOutWriter = new OutputStreamWriter(loFOS);
				if (abAll) {
					loOutWriter.append("<AllMeetings>\n");
				}
			} catch (Exception  e) {
				Log.e("TUS", "FileOutputStream Error", e);
				TUSUtil.WriteLogCat();
				// Without a file there is nothing to share.
				lbMeeting = false;

			}//End Try
		}else {
			lbMeeting = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.export_no_meeting))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.app_name)
			.setCancelable(false)
			.setPositiveButton(R.string.DialogOK,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		// With an empty cursor this loop does not run.
		while (loCursor.moveToNext()) {
			long llMeetingID = loCursor.getLong(3);
			try {
				String lsMName;
				String lsDate;
				long llOrgID;
				
				loOutWriter.append("<Meeting>\n");
				loOutWriter.append("<Identifier>\n");
				lsDate = loCursor.getString(0);
				loOutWriter.append("<Date>"+ lsDate +"</Date>\n");
				lsMName = loCursor.getString(1);
				// Names go through TextUtils.htmlEncode, so characters such as & and < become
				// entities, which the pull parser turns back into the original text on import.
				loOutWriter.append("<MName>"+ TextUtils.htmlEncode(lsMName) +"</MName>\n");
				llOrgID = loCursor.getLong(2);
				if (ibMultOrg) {
					if (llOrgID > 0) {
						// The MOrganization element is written only when the meeting has an
						// organization id above 0 and organizations are in use.
						writeMeetingOrganization(loOutWriter, llMeetingID);
					}
				}
				loOutWriter.append("</Identifier>\n");
			} catch (Exception  e) {
				Log.e("TUS", "Cursor/FileStream write error", e);
				TUSUtil.WriteLogCat();
			}
			//Get Meeting Speakers
			String lsSlotQuery = "select a.speaker_id, a.speech_id, b.first_name, b.last_name,  coalesce(c.name,'') as name, a.min_seconds, a.max_seconds, coalesce( a.start_time,'') as start_time, coalesce( a.end_time,'') as end_time from slot a join member b on  a.speaker_id = b._id left join custom c on  a.speech_id = c._id"+
					" where a.meeting_id = " + llMeetingID; 
			// The inner join on member drops slots whose speaker_id has no member row. The left
			// join on custom keeps standard speeches with an empty name. coalesce turns null times
			// into empty strings, so the file never contains the word null there.
			Cursor loSlotCursor = ioDB.rawQuery(lsSlotQuery, null);
			if(loSlotCursor.moveToFirst()) {
				// liSlotNum and liCustomID start at -1 so the first increment gives 0, which
				// selects the opening parenthesis instead of a comma.
				int liSlotNum = -1;
				String lsSpeakers = "";
				int liCustomID = -1;
				String lsCustomSpeeches = "";
				ioSlots = new Slot[loSlotCursor.getCount()];

				do {
					liSlotNum++;
					try {
						ioSlots[liSlotNum] = new Slot();
						ioSlots[liSlotNum].iiSpeakerID = loSlotCursor.getInt(0);
						// Builds SQL IN lists. Example: speakers 12, 15, 12 with speeches 4, 3002
						// and 3005 give (12, 15, 12) and (3002, 3005); the repeated 12 is harmless
						// inside IN.
						lsSpeakers += (liSlotNum > 0 ? ", " : "(") + ioSlots[liSlotNum].iiSpeakerID;
						ioSlots[liSlotNum].iiSpeechID = loSlotCursor.getInt(1);
						// Throughout export, speech ids above 3000 are treated as custom speeches,
						// and ids up to 3000 are written as SpeechID numbers.
						if (ioSlots[liSlotNum].iiSpeechID > 3000) {
							liCustomID++;
							lsCustomSpeeches += (liCustomID > 0 ? ", " : "(") + ioSlots[liSlotNum].iiSpeechID;
						}
						ioSlots[liSlotNum].isFName = loSlotCursor.getString(2);
						ioSlots[liSlotNum].isLName = loSlotCursor.getString(3);
						ioSlots[liSlotNum].isCName = loSlotCursor.getString(4);
						ioSlots[liSlotNum].iiMinSeconds = loSlotCursor.getInt(5);
						ioSlots[liSlotNum].iiMaxSeconds = loSlotCursor.getInt(6);
						ioSlots[liSlotNum].isStartTime = loSlotCursor.getString(7);
						ioSlots[liSlotNum].isEndTime = loSlotCursor.getString(8);
					} catch (Exception  e) {
						Log.e("TUS", "Cursor error", e);
						TUSUtil.WriteLogCat();
					}
				}while(loSlotCursor.moveToNext());
				
				lsSpeakers +=")";
				// With no custom speech, the list is emptied so the CustomSpeeches section is
				// skipped.
				if (liCustomID > -1) {
					lsCustomSpeeches +=")";
				} else {
					lsCustomSpeeches ="";
				}

				// Only members with _id above 10 are written in the Members section. Slots for
				// lower ids still name their speaker, so on import such speakers are found only if
				// they already exist on the receiving side.
				Cursor loMemberCursor = ioDB.query("member", isMemberColumns, "_id > 10 and _id in " + lsSpeakers, null, null, null, null, null);
				if (loMemberCursor.moveToFirst()) {
					try {
						loOutWriter.append("<Members>\n");
					}catch (Exception  e) {
						Log.e("TUS", "FileStream write error", e);
						TUSUtil.WriteLogCat();
					}
					do {
						try {
							loOutWriter.append("<Member>\n");
							String lsLName = loMemberCursor.getString(0);
							loOutWriter.append("<LastName>"+ TextUtils.htmlEncode(lsLName) +"</LastName>\n");
							String lsFName = loMemberCursor.getString(1);
							loOutWriter.append("<FirstName>"+ TextUtils.htmlEncode(lsFName) +"</FirstName>\n");
							String lsStatus = loMemberCursor.getString(2);
							loOutWriter.append("<Status>"+ lsStatus +"</Status>\n");
							long llSound = loMemberCursor.getLong(3);
							loOutWriter.append("<UseSound>"+ llSound +"</UseSound>\n");
							long llBlue = loMemberCursor.getLong(4);
							loOutWriter.append("<UseBlueLight>"+ llBlue +"</UseBlueLight>\n");
							if (ibMultOrg) {
								writeOrganizations(loMemberCursor.getLong(5), loOutWriter);
							}
							loOutWriter.append("</Member>\n");
						} catch (Exception  e) {
							Log.e("TUS", "FileStream write error", e);
							TUSUtil.WriteLogCat();
						}
					}while(loMemberCursor.moveToNext());
					try {
						loOutWriter.append("</Members>\n");
					}catch (Exception  e) {
						Log.e("TUS", "FileStream write error", e);
						TUSUtil.WriteLogCat();
					}
				}
				loMemberCursor.close();
				
				//Get which custom speeches were used if any
				if (lsCustomSpeeches.length() > 0) {
					// Writes the custom speeches this meeting uses, in the same element layout as
					// exportCustomSpeeches, so importCustomSpeech reads both.
					Cursor loCustomCursor = ioDB.query("custom", isCustomSpeechColumns, "_id > 3000 and _id in " + lsCustomSpeeches, null, null, null, null, null);
					if (loCustomCursor.moveToFirst()) {
						try {
							loOutWriter.append("<CustomSpeeches>\n");
						}catch (Exception  e) {
							Log.e("TUS", "FileStream write error", e);
							TUSUtil.WriteLogCat();
						}
						do {
							try {
								loOutWriter.append("<CustomSpeech>\n");
								String lsCName = loCustomCursor.getString(0);
								loOutWriter.append("<Name>"+ TextUtils.htmlEncode(lsCName) +"</Name>\n");
								long llSegNum = loCustomCursor.getLong(1);
								loOutWriter.append("<SegmentNum>"+ llSegNum +"</SegmentNum>\n");
								String lsSegmentType = loCustomCursor.getString(2);
								if (lsSegmentType == null) {
									lsSegmentType  = "";
								}
								loOutWriter.append("<SegmentType>"+ lsSegmentType +"</SegmentType>\n");
								long llGreenSeconds = loCustomCursor.getLong(3);
								loOutWriter.append("<GreenSeconds>"+ llGreenSeconds +"</GreenSeconds>\n");
								long llAmberSeconds = loCustomCursor.getLong(4);
								loOutWriter.append("<AmberSeconds>"+ llAmberSeconds +"</AmberSeconds>\n");
								long llRedSeconds = loCustomCursor.getLong(5);
								loOutWriter.append("<RedSeconds>"+ llRedSeconds +"</RedSeconds>\n");
								long llAutoreset = loCustomCursor.getLong(6);
								loOutWriter.append("<Autoreset>"+ llAutoreset +"</Autoreset>\n");
								loOutWriter.append("</CustomSpeech>\n");
							} catch (Exception  e) {
								Log.e("TUS", "FileStream write error", e);
								TUSUtil.WriteLogCat();
							}
						}while(loCustomCursor.moveToNext());
						loCustomCursor.close();
						try {
							loOutWriter.append("</CustomSpeeches>\n");
						}catch (Exception  e) {
							Log.e("TUS", "FileStream write error", e);
							TUSUtil.WriteLogCat();
						}
					}
				}
				
				// Slots come last so that, on import, the speakers and custom speeches they name
				// are already in place.
				if (ioSlots.length > 0) {
					try {
						loOutWriter.append("<Slots>\n");
					}catch (Exception  e) {
						Log.e("TUS", "FileStream write error", e);
						TUSUtil.WriteLogCat();
					}
					for(Slot loSlot : ioSlots) {
						try {
							loOutWriter.append("<Slot>\n");
							loOutWriter.append("<FName>"+ TextUtils.htmlEncode(loSlot.isFName) +"</FName>\n");
							loOutWriter.append("<LName>"+ TextUtils.htmlEncode(loSlot.isLName) +"</LName>\n");
							// Custom slots carry the speech name and standard slots the number.
							// importSlot tells them apart by whether SpeechID is present.
							if (loSlot.iiSpeechID > 3000) { //Custom
								loOutWriter.append("<CName>"+ TextUtils.htmlEncode(loSlot.isCName) +"</CName>\n");
							}else {
								loOutWriter.append("<SpeechID>"+ loSlot.iiSpeechID +"</SpeechID>\n");
							}
							loOutWriter.append("<MinSeconds>"+ loSlot.iiMinSeconds +"</MinSeconds>\n");
							loOutWriter.append("<MaxSeconds>"+ loSlot.iiMaxSeconds +"</MaxSeconds>\n");
							loOutWriter.append("<StartTime>"+ loSlot.isStartTime +"</StartTime>\n");
							loOutWriter.append("<EndTime>"+ loSlot.isEndTime +"</EndTime>\n");
							loOutWriter.append("</Slot>\n");
						} catch (Exception  e) {
							Log.e("TUS", "FileStream write error", e);
							TUSUtil.WriteLogCat();
						}
					}
					try {
						loOutWriter.append("</Slots>\n");
					}catch (Exception  e) {
						Log.e("TUS", "FileStream write error", e);
						TUSUtil.WriteLogCat();
					}
				}
			}
			loSlotCursor.close();
			try {
				loOutWriter.append("</Meeting>\n");
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
			}
		}//While Meetings
		// Closes the AllMeetings root element, then the cursor, the writer and the stream. Errors
		// at this point are only logged.
		try {
			if (abAll) {
				loOutWriter.append("</AllMeetings>\n");
			}
			loCursor.close();
			loOutWriter.flush();
			loOutWriter.close();
			loFOS.close();
		} catch (Exception  e) {
			Log.e("TUS", "FileStream write error", e);
			TUSUtil.WriteLogCat();
		}
		return lbMeeting;
	}//End exportMeeting
	
	/**
	 * Writes every organization row as Name and Status into TUSOrganizations.txt. Returns true
	 * when there was at least one row and the file opened. With no rows it shows a dialog, writes
	 * nothing and returns false.
	 */
	private boolean exportOrganizations() {
		boolean lbOrganization = false;
		FileOutputStream loFOS = null;
		OutputStreamWriter loOutWriter = null;
		Cursor loCursor = ioDB.query("organization", isOrganizationColumns, null, null, null, null, null, null);

		// moveToFirst returns false on an empty table, which selects the dialog branch.
		if (loCursor.moveToFirst()) {
			lbOrganization = true;

			String lsDst = Environment.getExternalStorageDirectory() + "/com.obdelin";
			File loDirectory = new File(lsDst);
			loDirectory.mkdirs();
			lsDst = lsDst + "/TUSOrganizations.txt";
			try {
				loFOS = new FileOutputStream(lsDst, false);
				loOutWriter = new OutputStreamWriter(loFOS);
				loOutWriter.append("<Organizations>\n");
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
				// Without a file there is nothing to share.
				lbOrganization = false;
			}
			
			do {
				try {
					loOutWriter.append("<Organization>\n");
					String lsName = loCursor.getString(0);
					loOutWriter.append("<Name>"+ TextUtils.htmlEncode(lsName) +"</Name>\n");
					String lsStatus = loCursor.getString(1);
					// Status is written as stored; importOrganization later compares it ignoring
					// case with A when linking members.
					loOutWriter.append("<Status>"+ lsStatus +"</Status>\n");

					loOutWriter.append("</Organization>\n");
				} catch (Exception  e) {
					Log.e("TUS", "FileStream write error", e);
					TUSUtil.WriteLogCat();
				}
			}while(loCursor.moveToNext());

			try {
				
				loOutWriter.append("</Organizations>\n");
				loOutWriter.flush();
				loOutWriter.close();
				loFOS.close();
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
			}
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.export_no_organizations))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.app_name)
			.setCancelable(false)
			.setPositiveButton(R.string.DialogOK,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		loCursor.close();
		
		return lbOrganization;
	}

	
	/**
	 * Writes every custom speech row into TUSCustomSpeechs.txt in the same layout exportMeeting
	 * uses. Returns true when rows existed and the file opened; otherwise it shows a dialog or
	 * logs the error and returns false.
	 */
	private boolean exportCustomSpeeches() {
		boolean lbCustom = false;
		FileOutputStream loFOS = null;
		OutputStreamWriter loOutWriter = null;
		Cursor loCursor = ioDB.query("custom", isCustomSpeechColumns, null, null, null, null, null, null);

		if (loCursor.moveToFirst()) {
			lbCustom = true;

			String lsDst = Environment.getExternalStorageDirectory() + "/com.obdelin";
			File loDirectory = new File(lsDst);
			loDirectory.mkdirs();
			lsDst = lsDst + "/TUSCustomSpeechs.txt";
			try {
				loFOS = new FileOutputStream(lsDst, false);
				loOutWriter = new OutputStreamWriter(loFOS);
				loOutWriter.append("<CustomSpeeches>\n");
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
				// Without a file there is nothing to share.
				lbCustom = false;
			}
			
			do {
				try {
					loOutWriter.append("<CustomSpeech>\n");
					String lsName = loCursor.getString(0);
					loOutWriter.append("<Name>"+ TextUtils.htmlEncode(lsName) +"</Name>\n");
					long llSegNum = loCursor.getLong(1);
					loOutWriter.append("<SegmentNum>"+ llSegNum +"</SegmentNum>\n");
					String lsSegmentType = loCursor.getString(2);
					// A null segment type is written as an empty element. On import that element
					// produces no text event, so the field keeps its reset value, the empty
					// string.
					if (lsSegmentType == null) {
						lsSegmentType  = "";
					}
					loOutWriter.append("<SegmentType>"+ lsSegmentType +"</SegmentType>\n");
					long llGreenSeconds = loCursor.getLong(3);
					loOutWriter.append("<GreenSeconds>"+ llGreenSeconds +"</GreenSeconds>\n");
					long llAmberSeconds = loCursor.getLong(4);
					loOutWriter.append("<AmberSeconds>"+ llAmberSeconds +"</AmberSeconds>\n");
					long llRedSeconds = loCursor.getLong(5);
					loOutWriter.append("<RedSeconds>"+ llRedSeconds +"</RedSeconds>\n");
					long llAutoreset = loCursor.getLong(6);
					loOutWriter.append("<Autoreset>"+ llAutoreset +"</Autoreset>\n");

					loOutWriter.append("</CustomSpeech>\n");
				} catch (Exception  e) {
					Log.e("TUS", "FileStream write error", e);
					TUSUtil.WriteLogCat();
				}
			}while(loCursor.moveToNext());

			try {
				
				loOutWriter.append("</CustomSpeeches>\n");
				loOutWriter.flush();
				loOutWriter.close();
				loFOS.close();
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
			}
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.export_no_custom))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.app_name)
			.setCancelable(false)
			.setPositiveButton(R.string.DialogOK,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		loCursor.close();
		
		return lbCustom;
	}

	/**
	 * Writes members with _id above 10 whose status is not Q. In SQL a null status also fails the
	 * <> test, so those rows are left out too. Returns true when rows existed and the file opened;
	 * otherwise it shows a dialog or logs the error and returns false.
	 */
	public boolean exportMembers() {
		boolean lbMembers = false;
		FileOutputStream loFOS = null;
		OutputStreamWriter loOutWriter = null;

		Cursor loCursor = ioDB.query("member", isMemberColumns, "_id > 10 and status <> 'Q'", null, null, null, null, null);

		if (loCursor.moveToFirst()) {
			lbMembers = true;

			String lsDst = Environment.getExternalStorageDirectory() + "/com.obdelin";
			File loDirectory = new File(lsDst);
			loDirectory.mkdirs();
			lsDst = lsDst + "/TUSMembers.txt";
			try {
				loFOS = new FileOutputStream(lsDst, false);
				loOutWriter = new OutputStreamWriter(loFOS);
				loOutWriter.append("<Members>\n");
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
				// Without a file there is nothing to share.
				lbMembers = false;
			}
			
			do {
				try {
					loOutWriter.append("<Member>\n");
					String lsLName = loCursor.getString(0);
					loOutWriter.append("<LastName>"+ TextUtils.htmlEncode(lsLName) +"</LastName>\n");
					String lsFName = loCursor.getString(1);
					loOutWriter.append("<FirstName>"+ TextUtils.htmlEncode(lsFName) +"</FirstName>\n");
					String lsStatus = loCursor.getString(2);
					loOutWriter.append("<Status>"+ lsStatus +"</Status>\n");
					long llSound = loCursor.getLong(3);
					loOutWriter.append("<UseSound>"+ llSound +"</UseSound>\n");
					long llBlue = loCursor.getLong(4);
					loOutWriter.append("<UseBlueLight>"+ llBlue +"</UseBlueLight>\n");
					if (ibMultOrg) {
						// Index 5 is the member _id, which selects that member's organization
						// links.
						writeOrganizations(loCursor.getLong(5), loOutWriter);
					}
					loOutWriter.append("</Member>\n");
				} catch (Exception  e) {
					Log.e("TUS", "FileStream write error", e);
					TUSUtil.WriteLogCat();
				}
			}while(loCursor.moveToNext());

			try {
				
				loOutWriter.append("</Members>\n");
				loOutWriter.flush();
				loOutWriter.close();
				loFOS.close();
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
			}
		}else {
			// The message is a format string filled with the lower-cased member term.
			String lsMembers = this.getString(R.string.term_members).toLowerCase();
			String lsMsg = String.format( this.getString(R.string.export_no_members ), lsMembers);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(lsMsg )
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.app_name)
			.setCancelable(false)
			.setPositiveButton(R.string.DialogOK,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		loCursor.close();
		return lbMembers;
	}

	/**
	 * Writes one Organization element, by name, for each link between member alID and an
	 * organization. importMember relinks by that name when the file is read back.
	 */
	private void writeOrganizations(long alID, OutputStreamWriter aoOutWriter) {
			Cursor loOrgCursor = ioDB.rawQuery("Select name from organization A, member_organization B where A._id = B.organization_id and B.member_id = "+alID, null);
			while (loOrgCursor.moveToNext()) {
				String lsOrganizationName = loOrgCursor.getString(0);
				try {
					aoOutWriter.append("<Organization>"+ TextUtils.htmlEncode(lsOrganizationName) +"</Organization>\n");
				} catch (Exception  e) {
					Log.e("TUS", "FileStream write error", e);
					TUSUtil.WriteLogCat();
				}
			}
			loOrgCursor.close();
	}

	/**
	 * Writes an MOrganization element for the meeting's organization; importMeeting finds or
	 * creates the organization by that name.
	 */
	private void writeMeetingOrganization(OutputStreamWriter aoOutWriter, long alMeetingID) {
		Cursor loOrgCursor = ioDB.rawQuery("Select A.name from organization A, meeting B where A._id = B.organization_id and B._id = "+alMeetingID, null);
		while (loOrgCursor.moveToNext()) {
			String lsOrganizationName = loOrgCursor.getString(0);
			try {
				aoOutWriter.append("<MOrganization>"+ TextUtils.htmlEncode(lsOrganizationName) +"</MOrganization>\n");
			} catch (Exception  e) {
				Log.e("TUS", "FileStream write error", e);
				TUSUtil.WriteLogCat();
			}
		}
		loOrgCursor.close();
	}

	private void sendFile(String asFileName) {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(asFileName)));
		startActivity(intent);
		}

	/**
	 * Fills the meeting spinner in date-then-name order, with labels of the form date : name and
	 * iiMeetingsID in the same order. With no meetings, the arrays are empty and no adapter is
	 * set. If iiMeetingID is 0 it becomes the first row's id; if it matches no row, the selection
	 * stays at position 0.
	 */
	private void setSpinner() {
		int liIndex = 0;
		String[] lsColumns = {
				"_id",
				"mdate", 
				"name"};

		Cursor loCursor = ioDB.query("meeting", lsColumns, null, null, null, null, "mdate, name", null);
		int liRows = loCursor.getCount();
		String[] lsMeetingsName = new String[liRows];
		iiMeetingsID = new int[liRows];
		if (loCursor.moveToFirst()){ 
			if(iiMeetingID == 0) {
				iiMeetingID = loCursor.getInt(0);
			}
			for (int i = 0; i < liRows; i++) {
				int liID = loCursor.getInt(0);
				String lsDate = loCursor.getString(1);
				String lsName = loCursor.getString(2);
				if (iiMeetingID == liID) {
					liIndex = i;
				}
				lsMeetingsName[i] = lsDate + " : " + lsName;
				iiMeetingsID[i] = liID;
				// The cursor moves on at the end of each pass, so the first pass reads the row
				// that moveToFirst selected.
				loCursor.moveToNext();
			}
			//Set spinner 
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsMeetingsName);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ioSPMeetings.setAdapter(spinnerArrayAdapter);
			ioSPMeetings.setSelection(liIndex, true);
		}
		loCursor.close();
	}
	
}
