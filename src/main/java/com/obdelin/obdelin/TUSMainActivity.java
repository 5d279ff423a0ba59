/*
 * Runs the main timing screen. The user picks a slot through a list or a quick-entry screen; Start
 * and Stop run a TimerService that drives a coloured light and write start and end times into the
 * slot table of the shared SQLite database. State lives in two shared places. The ObdeLin
 * application object holds the database, preferences, the current TUSEvent, the Bluetooth socket
 * and write stream, and the running and connected flags. SharedPreferences keys such as
 * CurrentSlotID and CurrentStart let onResume rebuild labels and buttons. While timing, a handler
 * runnable polls the bound service every 500 ms and repaints the light. Bluetooth links to a
 * paired device named "TUS" plus a configured serial through the BluetoothConnect task, and a
 * broadcast receiver reacts to adapter changes and device disconnects.
 */
package com.obdelin.obdelin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class TUSMainActivity extends Activity {

	/**
	 * Request code for the system dialog that asks to turn Bluetooth on; onActivityResult handles
	 * it without checking RESULT_OK first.
	 */
	private final static int REQUEST_ENABLE_BT = 0;

	/**
	 * Request codes for child screens. SHOW_REPORT, SHOW_IMPORT_EXPORT and SHOW_ORG have no case
	 * in onActivityResult, so returning from those screens changes nothing here.
	 */
	private final static int SHOW_PREFERENCES = 1;
	private final static int SHOW_MEMBERS = 2;
	private final static int SHOW_CUSTOM = 3;
	private final static int SHOW_MEETINGS = 4;
	private final static int SELECT_SLOT = 5;
	private final static int SHOW_REPORT = 6;
	private final static int SHOW_IMPORT_EXPORT = 7;
	private final static int SHOW_MANUAL = 8;
	private final static int SHOW_ORG = 9;

	/**
	 * Service UUID passed to the RFCOMM socket factory in BluetoothConnect.doInBackground.
	 */
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Subtracts the epoch seconds of start_time from those of end_time and formats the result as
	 * HH:MM:SS. For example, a start of 10:00:00 and an end of 10:05:30 give "00:05:30". The
	 * result is NULL when either column is NULL, and onCBStop then falls back to the times kept in
	 * preferences.
	 */
	private static final String DURATION_QUERY = "select time(strftime('%s', end_time) - strftime('%s', start_time), 'unixepoch') as duration from slot where _id = ?";
	/**
	 * Format of the timestamps written into slot.start_time and slot.end_time; DURATION_QUERY's
	 * strftime('%s', ...) must be able to parse it.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Created while the activity is constructed on the main thread, so the posted runnables touch
	 * views on that thread.
	 */
	private Handler ioTimerHandler = new Handler();
	/**
	 * Built anew by each onCBStart and removed from the handler in onCBStop and onPause.
	 */
	private Runnable ioTimerRunnable;

	/**
	 * The light view; onCBStart, the polling runnable and onCBStop recolour its GradientDrawable
	 * background in place.
	 */
	private View ioVLight;
	private TextView ioTXMinTime;
	private TextView ioTXMaxTime;
	private TextView ioTXPrevDuration;
	private TextView ioTXSlotDetail;
	private TextView lbl_Name;
	private TextView lbl_Time;
	private TextView lbl_current;
	private TextView lbl_first_letter;
	private TextView lbl_letters;
	private TextView lbl_time_result;


	private Button ioCBStart;
	private Button ioCBStop;
	private Button ioCBSelectSlot;
	private ImageButton ioIBQuickEntry;
	private ImageButton ioIBResetSlot;
	private SQLiteDatabase ioDB;
	/**
	 * Row id of the slot being timed, where 0 means none is selected. onResume and onCBStart
	 * reload it from the "CurrentSlotID" preference.
	 */
	private int iiSlotID;
	/**
	 * When true, updateTime writes no database times, and Stop re-enables Start without moving to
	 * the next segment.
	 */
	private boolean ibAutoReset;
	/**
	 * Obtained lazily from ioTimerServiceConnection after binding and stays null until then;
	 * onCBStop sets it back to null when it unbinds.
	 */
	private TimerService ioTimerService;
	private TimerServiceConnection ioTimerServiceConnection;
	private TimerServiceStatus ioTimerStatus;
	/**
	 * Outer-instance alias used by the anonymous listeners and the inner task to build dialogs and
	 * bind the service.
	 */
	private Context ioThis = this;
	/**
	 * Null on hardware without Bluetooth, which IsBluetoothAvailable checks for.
	 */
	private BluetoothAdapter ioBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * True while the system enable-Bluetooth request is outstanding; onResume skips useBluetooth
	 * while it is set.
	 */
	private boolean ibBTTurnOn;
	/**
	 * Re-entry guard for useBluetooth. BluetoothConnect.onPostExecute clears it, as do the dialog
	 * OK handlers.
	 */
	private boolean ibBTPending;
	ProgressDialog ioProgressDialog;
	/**
	 * Result of bindService; it guards unbindService so the connection is never unbound twice.
	 */
	private boolean ibServiceBound;
	private GradientDrawable ioVLightBackground;
	/**
	 * The last colour flags seen from the service status, kept so the polling runnable repaints
	 * only when a flag changes.
	 */
	private boolean ibBlue;
	private boolean ibGreen;
	private boolean ibRed;
	private boolean ibAmber;
	/**
	 * Set when any colour flag changes, asking for invalidateSelf on the light drawable.
	 */
	private boolean ibInvalidate;
	private SharedPreferences ioPrefs;
	private SharedPreferences.Editor iEditor;
	/**
	 * Serial preference captured when settings open; SHOW_PREFERENCES compares it with the new
	 * value to decide whether to reconnect.
	 */
	private String isSerNum;
	private int iiMeetingID;
	/**
	 * Segment number of the current slot; setupNextSegment looks for related segments numbered
	 * above it.
	 */
	private int iiSegmentNum;
	/**
	 * First slot of a chain of related segments, with 0 meaning no chain has started yet. onPause
	 * stores it and onResume restores it.
	 */
	private int iiBaseSlotID;
	/**
	 * True from onCreate until the first onResume, which then returns before restoring button
	 * states from preferences.
	 */
	private boolean ibCreate;

 
	/**
	 * Back is ignored while the timer service runs, so the screen is not finished mid-timing; in
	 * that state the Exit menu item is the way out.
	 */
	@Override
	public void onBackPressed() {

		if(!isServiceRunning()) {
			super.onBackPressed();  
		}

	}

	/**
	 * Returns false only when the default adapter is null, meaning the device has no Bluetooth.
	 */
	private boolean IsBluetoothAvailable () {
		boolean lbRTC = true;

		if (ioBluetoothAdapter == null) 
			lbRTC = false;

		return lbRTC;
	}

	/**
	 * The first switch runs for every result code, because child screens may have edited or
	 * deleted rows whatever they return. It refreshes labels, preferences and the shared TUSEvent.
	 * The second switch acts only on RESULT_OK and reads the slot chosen by the picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		switch (requestCode) {
		case REQUEST_ENABLE_BT:
		{
			// On refusal the Bluetooth preference is cleared, so onResume does not keep asking,
			// and an information dialog is shown.
			if (resultCode != RESULT_OK) {
				iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", false);
				iEditor.commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.BluetothNotEnabled).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Until OK is tapped, ibBTTurnOn stays true and onResume does not call
						// useBluetooth.
						ibBTTurnOn = false;
					}  
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Clearing the flag with the preference still true lets the next onResume call
				// useBluetooth and connect.
				ibBTTurnOn = false;
				iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", true);
				iEditor.commit();
			}
			break;
		}
		case SHOW_PREFERENCES:
		{
			// Brings the connection in line with the edited settings. If enabled but not
			// connected, it asks to turn the adapter on or connects; if connected with a changed
			// serial, it reconnects; if disabled, it disconnects.
			if (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false)) {
				if (!((ObdeLin)getApplication()).ibBTConnected) {
					int liState = ioBluetoothAdapter.getState();
					if (BluetoothAdapter.STATE_OFF == liState) {
						ibBTTurnOn = true;
						Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(i, REQUEST_ENABLE_BT);
						// Returning here skips the sound, blue-light and terminology refresh below
						// for this pass.
						return;
					} else {
						useBluetooth();
					}
				} else {
					String lsSerNum = ioPrefs.getString("PREF_KEY_TUS_SER", "");
					// isSerNum was captured in onOptionsItemSelected just before the settings
					// screen opened.
					if (!isSerNum.equals(lsSerNum)) {
						resetBluetooth ();
					}
				}
			} else {
				if (((ObdeLin)getApplication()).ibBTConnected) {
					disconnectBluetooth();
				}	
				iEditor.putBoolean("BLUETOOTH_STATE", false);
				iEditor.commit();
			}
			// Only the sound and blue-light flags of the shared event are replaced, so its colour
			// timings are kept.
			TUSEvent loTUSEvent = ((ObdeLin)getApplication()).getCurrentEvent();
			TUSEvent loTUSEventTemp = setSoundAndBlueLight();
			loTUSEvent.ibUseBlueLight = loTUSEventTemp.ibUseBlueLight;
			loTUSEvent.ibUseSound = loTUSEventTemp.ibUseSound;
			((ObdeLin)getApplication()).setCurrentEvent(loTUSEvent);

			setTerminology();
			updateActivityTerminology();

			break;
		}

		case SHOW_MEMBERS:
		{
			if (iiSlotID > 0) {
				// A member may have been renamed. The name is rebuilt as "last, first", or as the
				// last name alone when the first name is empty; for example last "X" and first "Y"
				// give "X, Y".
				Cursor loMember = ioDB.rawQuery("Select (a.last_name || case WHEN LENGTH(a.first_name) = 0 THEN '' ELSE ', ' END || a.first_name) as member_name, use_blue_light, use_sound from member a, slot b Where a._id = b.speaker_id and b._id = " + iiSlotID, null);
				if (loMember.getCount() > 0) {
					loMember.moveToFirst();
					String lsMemberName = loMember.getString(0);
					iEditor.putString("CurrentSpeaker", lsMemberName);
					iEditor.commit();
					lbl_Name.setText(lsMemberName);
					TUSEvent loTUSEvent = ((ObdeLin)getApplication()).getCurrentEvent();
					TUSEvent loTUSSoundAndBlueLight = setSoundAndBlueLight(); 
					loTUSEvent.ibUseBlueLight = loTUSSoundAndBlueLight.ibUseBlueLight;
					loTUSEvent.ibUseSound = loTUSSoundAndBlueLight.ibUseSound;
					((ObdeLin)getApplication()).setCurrentEvent(loTUSEvent);
				}
				loMember.close();
			}
			break;
		}

		case SHOW_CUSTOM:
		{
			if (iiSlotID > 0) {
				// The custom speech of the current slot may have been edited, so its thresholds
				// and auto-reset flag are reloaded and the shared event is rebuilt.
				Cursor loCustom = ioDB.rawQuery("select b.name, b.green_seconds, b.amber_seconds, b.red_seconds, b.autoreset from slot a, custom b where a.speech_id = b._id and a._id =  " + iiSlotID , null);
				if (loCustom.getCount() > 0) {
					loCustom.moveToFirst();
					String lsSlotDetail = loCustom.getString(0);
					int liGreen = loCustom.getInt(1);
					int liAmber = loCustom.getInt(2);
					int liRed = loCustom.getInt(3);
					int liAutoReset = loCustom.getInt(4);
					loCustom.close();
					ibAutoReset = liAutoReset == 0 ? false : true;

					ioTXSlotDetail.setText(lsSlotDetail);
					iEditor.putString("CurrentSlotDetail", lsSlotDetail);
					iEditor.commit();
					String lsMin =  TUSUtil.IntToTime(liGreen, true);
					ioTXMinTime.setText(lsMin);
					String lsMax =  TUSUtil.IntToTime(liRed, true);
					ioTXMaxTime.setText(lsMax);

					// Durations are derived from the start seconds. For example green 60, amber 90
					// and red 120 give a green duration of 30, an amber duration of 30 and red
					// starting at 120.
					TUSEvent loTUSEvent = new TUSEvent();
					loTUSEvent.iiBlueStart = 0;
					loTUSEvent.iiBlueDuration = 0;
					loTUSEvent.iiGreenStart = liGreen;
					loTUSEvent.iiGreenDuration = liAmber - liGreen;
					loTUSEvent.iiAmberStart = liAmber;
					loTUSEvent.iiAmberDuration = liRed - liAmber;
					loTUSEvent.iiRedStart = liRed;
					loTUSEvent.iiRedDuration = 0;
					loTUSEvent.iiAutoReset = liAutoReset;
					TUSEvent loTUSSoundAndBlueLight = setSoundAndBlueLight(); 
					loTUSEvent.ibUseBlueLight = loTUSSoundAndBlueLight.ibUseBlueLight;
					loTUSEvent.ibUseSound = loTUSSoundAndBlueLight.ibUseSound;
					((ObdeLin)getApplication()).setCurrentEvent(loTUSEvent);
				}
				loCustom.close();
			}
			break;
		}

		case SHOW_MEETINGS:
		{
			// The meeting or slot may have been deleted. A missing meeting clears both selections
			// and shows "none"; a missing slot clears only the slot; an existing slot with no
			// end_time gets Start enabled again.
			Cursor loMeeting = ioDB.rawQuery("select mdate from meeting where _id = " + iiMeetingID, null);
			if (loMeeting.getCount() == 0) {
				iiMeetingID = 0;
				iiSlotID = 0;
				String lsNone = getString(R.string.none);
				ioCBStart.setEnabled(true);
				iEditor.putBoolean("CurrentStart", true);
				iEditor.putInt("CurrentMeetingID", iiMeetingID);
				iEditor.putInt("CurrentSlotID", iiSlotID);
				iEditor.putString("CurrentSpeaker", lsNone);
				iEditor.putString("CurrentSlotDetail", lsNone);
				iEditor.commit();
				lbl_Name.setText(lsNone);
				ioTXSlotDetail.setText(lsNone);
				((ObdeLin)getApplication()).setCurrentEvent(new TUSEvent());
			} else {
				Cursor loSlot = ioDB.rawQuery("select _id, end_time from slot where _id = " + iiSlotID, null);
				if (loSlot.getCount() == 0) {
					iiSlotID = 0;
					String lsNone = getString(R.string.none);
					ioCBStart.setEnabled(true);
					iEditor.putBoolean("CurrentStart", true);
					iEditor.putInt("CurrentSlotID", iiSlotID);
					iEditor.putString("CurrentSpeaker", lsNone);
					iEditor.putString("CurrentSlotDetail", lsNone);
					iEditor.commit();
					lbl_Name.setText(lsNone);
					ioTXSlotDetail.setText(lsNone);
					((ObdeLin)getApplication()).setCurrentEvent(new TUSEvent());
				} else {
					loSlot.moveToFirst();

					// A NULL end_time is treated as empty, so the slot counts as not yet finished.
					String lsEndTime = loSlot.isNull(1) ? "" : loSlot.getString(1);
					if (lsEndTime.length() == 0) {
						ioCBStart.setEnabled(true);
						iEditor.putBoolean("CurrentStart", true);
						iEditor.commit();
					}
				}
				loSlot.close();
			}
			loMeeting.close();
			break;
		}

		case SHOW_MANUAL: 
		{
			// Manual mode drives the lights directly, so they are all switched off on return.
			turnAllLightsOff();
			break;
		}
		}

		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case SELECT_SLOT:
			{
				// The picker returns SlotID, MeetingID, Speaker and SlotDetail in its extras.
				Bundle loExtra = data.getExtras();
				iiSlotID = loExtra.getInt("SlotID");
				iiMeetingID = loExtra.getInt("MeetingID");
				String lsCurrentSpeaker = loExtra.getString("Speaker");
				String lsSlotDetail = loExtra.getString("SlotDetail");

				// A slot's speech_id points either at a custom row, which supplies its own
				// autoreset and segment 1, or at a TMSpeech row, which supplies autoreset 0 and
				// its own segment number. The union reads both tables, and the first row is used.
				String lsQuery = "select green_seconds, amber_seconds, red_seconds, autoreset, 1 as segment_num from slot a, custom b where a.speech_id = b._id and a._id = ? union " +
						"select green_seconds, amber_seconds, red_seconds, 0 as autoreset, b.segment_num from slot a, TMSpeech b where a.speech_id = b._id and a._id = ?";
				String[] lsArg = {String.valueOf(iiSlotID), String.valueOf(iiSlotID)};

				Cursor loCursor = ioDB.rawQuery(lsQuery, lsArg);

				loCursor.moveToFirst();
				int liGreen = loCursor.getInt(0);
				int liAmber = loCursor.getInt(1);
				int liRed = loCursor.getInt(2);
				int liAutoReset = loCursor.getInt(3);
				iiSegmentNum = loCursor.getInt(4);
				loCursor.close();
				// A picked slot begins its own chain of segments.
				iiBaseSlotID = 0;
				ibAutoReset = liAutoReset == 0 ? false : true;

				iEditor.putInt("CurrentMeetingID", iiMeetingID);
				iEditor.putInt("CurrentSlotID", iiSlotID);
				iEditor.putInt("CurrentSegmentNum", iiSegmentNum);
				iEditor.putString("CurrentSpeaker", lsCurrentSpeaker);
				iEditor.putString("CurrentSlotDetail", lsSlotDetail);
				iEditor.commit();
				lbl_Name.setText(lsCurrentSpeaker);
				ioTXSlotDetail.setText(lsSlotDetail);
				String lsMin =  TUSUtil.IntToTime(liGreen, true);
				ioTXMinTime.setText(lsMin);
				String lsMax =  TUSUtil.IntToTime(liRed, true);
				ioTXMaxTime.setText(lsMax);
				ioCBStart.setEnabled(true);
				iEditor.putBoolean("CurrentStart", ioCBStart.isEnabled());
				iEditor.commit();
				TUSEvent loTUSEvent = new TUSEvent();
				loTUSEvent.iiBlueStart = 0;
				loTUSEvent.iiBlueDuration = 0;
				loTUSEvent.iiGreenStart = liGreen;
				loTUSEvent.iiGreenDuration = liAmber - liGreen;
				loTUSEvent.iiAmberStart = liAmber;
				loTUSEvent.iiAmberDuration = liRed - liAmber;
				loTUSEvent.iiRedStart = liRed;
				loTUSEvent.iiRedDuration = 0;
				loTUSEvent.iiAutoReset = liAutoReset;
				TUSEvent loTUSSoundAndBlueLight = setSoundAndBlueLight(); 
				loTUSEvent.ibUseBlueLight = loTUSSoundAndBlueLight.ibUseBlueLight;
				loTUSEvent.ibUseSound = loTUSSoundAndBlueLight.ibUseSound;
				((ObdeLin)getApplication()).setCurrentEvent(loTUSEvent);
				break;
			}
			}
		}
	}

	/**
	 * Each preference is stored as a string. "1" forces the feature on, "2" forces it off, and "3"
	 * uses the speaker's use_blue_light and use_sound columns. The member query runs only when
	 * either preference is "3"; if the slot has no speaker row, blue light is on and sound off.
	 * For example, BLUE_LIGHT "3", SOUND "2" and a member with use_blue_light 1 give blue light on
	 * and sound off. Any other value leaves that field as the new TUSEvent was constructed.
	 */
	private TUSEvent setSoundAndBlueLight() {
		TUSEvent loTUSEvent = new TUSEvent();
		int liUseBlueLight = Integer.valueOf(ioPrefs.getString("PREF_KEY_BLUE_LIGHT", "1"));
		int liUseSound = Integer.valueOf(ioPrefs.getString("PREF_KEY_SOUND", "3"));

		boolean lbBlueLight = false;
		boolean lbSound = false;

		if (3 == liUseBlueLight || 3 == liUseSound) {
			String lsQuery = "select a.use_blue_light, a.use_sound from member a, slot b where a._id = b.speaker_id and b._id = " + iiSlotID;
			Cursor loCursor = ioDB.rawQuery(lsQuery, null);
			if (loCursor.moveToFirst()) {
				if (loCursor.getInt(0) == 1) {
					lbBlueLight = true;
				} else {
					lbBlueLight = false;
				}

				if (loCursor.getInt(1) == 1) {
					lbSound = true;
				} else {
					lbSound = false;
				}
			} else {
				lbBlueLight = true;
				lbSound = false;
			}
			loCursor.close();
		}

		switch(liUseBlueLight) {
		case 1: {
			loTUSEvent.ibUseBlueLight = true;
			break;
		}
		case 2: {
			loTUSEvent.ibUseBlueLight = false;
			break;
		}
		case 3: {
			loTUSEvent.ibUseBlueLight = lbBlueLight;
			break;
		}
		}

		switch(liUseSound) {
		case 1: {
			loTUSEvent.ibUseSound = true;
			break;
		}
		case 2: {
			loTUSEvent.ibUseSound = false;
			break;
		}
		case 3: {
			loTUSEvent.ibUseSound = lbSound;
			break;
		}
		}

		return loTUSEvent;
	}

	/**
	 * Relies on setTerminology having already written TermSlot and TermSpeaker; the resource
	 * defaults apply only when those keys are missing.
	 */
	private void updateActivityTerminology() {
		String lsSlotSelect = getString(R.string.main_select_slot); 
		String lsTermSlot = ioPrefs.getString("TermSlot",getString(R.string.term_slot));
		lsSlotSelect = String.format(lsSlotSelect, lsTermSlot);
		ioCBSelectSlot.setText(lsSlotSelect);

		String lsCurrent = getString(R.string.lbl_current_speaker);
		String lsTermSpeaker = ioPrefs.getString("TermSpeaker",getString(R.string.term_speaker));
		lsTermSpeaker = String.format(lsCurrent, lsTermSpeaker);
		lbl_current.setText(lsTermSpeaker);

	}

	/**
	 * Writes one of two vocabularies to the Term* preference keys, chosen by PREF_KEY_TM_TERMS;
	 * labels and menus here read those keys back. TermMeeting gets the same string in both sets.
	 */
	private void setTerminology() {
		if (ioPrefs.getBoolean("PREF_KEY_TM_TERMS", true)) {
			iEditor.putString("TermMember", getString(R.string.term_member));
			iEditor.putString("TermMembers", getString(R.string.term_members));
			iEditor.putString("TermSpeaker", getString(R.string.term_speaker));
			iEditor.putString("TermSlot", getString(R.string.term_slot));
			iEditor.putString("TermSpeech", getString(R.string.term_speech));
			iEditor.putString("TermSpeechs", getString(R.string.term_speechs));
			iEditor.putString("TermOrganization", getString(R.string.term_club));
			iEditor.putString("TermOrganizations", getString(R.string.term_clubs));
			iEditor.putString("TermMeeting", getString(R.string.term_meeting));
			iEditor.commit();
		} else {
			iEditor.putString("TermMember", getString(R.string.term_affiliate));
			iEditor.putString("TermMembers", getString(R.string.term_affiliates));
			iEditor.putString("TermSpeaker", getString(R.string.term_presenter));
			iEditor.putString("TermSlot", getString(R.string.term_event));
			iEditor.putString("TermSpeech", getString(R.string.term_section));
			iEditor.putString("TermSpeechs", getString(R.string.term_sections));
			iEditor.putString("TermOrganization", getString(R.string.term_organization));
			iEditor.putString("TermOrganizations", getString(R.string.term_organizations));
			iEditor.putString("TermMeeting", getString(R.string.term_meeting));
			iEditor.commit();
		}

	}

	/**
	 * Runs only when Bluetooth is enabled in preferences, not yet connected and no attempt is
	 * pending. With no adapter, the preference is cleared and a dialog shown. With the adapter
	 * off, it asks the system to turn it on. Otherwise it looks for a paired device matching a
	 * configured serial and connects on a background task.
	 */
	@SuppressLint("NewApi")
	public void useBluetooth () {

		if ((ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false)) && (!((ObdeLin)getApplication()).ibBTConnected) && (!ibBTPending)) {

			// Set before any dialog or task starts, so calls from onResume, the receiver or
			// settings cannot start a second attempt.
			ibBTPending = true;

			if (IsBluetoothAvailable()) {

				int liState = ioBluetoothAdapter.getState();
				if (BluetoothAdapter.STATE_OFF == liState) {
					ibBTTurnOn = true;
					// Cleared at once here because the outcome arrives through onActivityResult,
					// not through BluetoothConnect.
					ibBTPending = false;
					Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(i, REQUEST_ENABLE_BT);
				}
				else {

					boolean lbPairedDeviceFound = false;

					String lsSerNum = ioPrefs.getString("PREF_KEY_TUS_SER", "");
					// An empty serial preference ends in a dialog, and nothing is attempted.
					if (lsSerNum.length() > 0) {

						// The entries of the comma-separated list are tried in turn until one names a
						// paired device, which is then connected. For example, "101,202" connects
						// TUS101 when it is paired, and TUS202 otherwise.
						String[] lsSerNums = lsSerNum.split(",");

						Set<BluetoothDevice> lPairedDevices = ioBluetoothAdapter.getBondedDevices();

						for(int i=0;i<lsSerNums.length && !lbPairedDeviceFound;i++) {
							for (BluetoothDevice lBTDevice : lPairedDevices) {
								String lsDeviceName = lBTDevice.getName();
								if (lsDeviceName.equals("TUS" + lsSerNums[i])) {
									lbPairedDeviceFound = true;

									// Discovery is cancelled before connecting, since an ongoing
									// discovery scan slows RFCOMM connections.
									ioBluetoothAdapter.cancelDiscovery();
									BluetoothConnect loBTC = new BluetoothConnect();
									loBTC.setSerNum(lsSerNums[i]);
									loBTC.execute(lBTDevice);

									// This leaves only the inner loop; the outer loop then stops
									// because lbPairedDeviceFound is true.
									break;
								}
							}

						}

						// No configured serial matched a paired device, so the preference is
						// turned off; ibBTPending stays true until OK is tapped.
						if (!lbPairedDeviceFound) {
							//Show error	
							iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", false);
							iEditor.commit();
							AlertDialog.Builder builder = new AlertDialog.Builder(ioThis);
							builder.setMessage(R.string.NoBlueToothFound).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									iEditor.putBoolean("BLUETOOTH_STATE", false);
									iEditor.commit();
									ibBTPending = false;

								}  
							});
							AlertDialog alert = builder.create();
							alert.show();
						}

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ioThis);
						builder.setMessage(R.string.BlueToothNoSerialNumber).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								iEditor.putBoolean("BLUETOOTH_STATE", false);
								iEditor.commit();
								ibBTPending = false;
							}  
						});
						AlertDialog alert = builder.create();
						alert.show();
					}

				}

			} else {

				// The device has no Bluetooth adapter, so the preference is cleared before the
				// dialog.
				iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", false);
				iEditor.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(ioThis);
				builder.setMessage(R.string.NoBluetoth).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}  
				});
				AlertDialog alert = builder.create();
				alert.show();																
			}				
		}
	}

	/**
	 * Sends four one-byte commands, 'b', 'g', 'a' and 'r', flushing after each one. When no stream
	 * has been set up the write throws, and the catch block only logs.
	 */
	private void turnAllLightsOff() {
		byte[] loWriteBlueOff = {'b'};
		byte[] loWriteGreenOff = {'g'};
		byte[] loWriteAmberOff = {'a'};
		byte[] loWriteRedOff = {'r'};

		DataOutputStream loWriteStream = ((ObdeLin)getApplication()).iWriteStream;
		try {
			loWriteStream.write(loWriteBlueOff);
			loWriteStream.flush();
			loWriteStream.write(loWriteGreenOff);
			loWriteStream.flush();
			loWriteStream.write(loWriteAmberOff);
			loWriteStream.flush();
			loWriteStream.write(loWriteRedOff);
			loWriteStream.flush();
		} catch (Exception e) {
			android.util.Log.e("TUS", "Error", e);
			TUSUtil.WriteLogCat();
		}
	}

	@Override
	protected void onCreate(Bundle aoState) {
		// ibCreate is set so that the first onResume skips restoring button states from
		// preferences.
		super.onCreate(aoState);
		ibCreate = true;
		setContentView(R.layout.activity_tus_main);

		// Lets this window show above the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// The database and preferences belong to the application object and are shared with the
		// other screens and the timer service path.
		ioDB = ((ObdeLin)getApplication()).ioDB;
		ioPrefs = ((ObdeLin)getApplication()).iPrefs;
		iEditor = ioPrefs.edit();

		// Runs before any label is set, so that the Term* keys exist when they are read below.
		setTerminology();

		ioCBStart = (Button)findViewById(R.id.cb_start);
		ioCBStop = (Button)findViewById(R.id.cb_stop);
		ioCBSelectSlot = (Button)findViewById(R.id.cb_select_slot);
		ioIBQuickEntry = (ImageButton)findViewById(R.id.cb_quick_entry);
		ioIBResetSlot = (ImageButton)findViewById(R.id.cb_reset_slot);

		ioVLight = findViewById(R.id.light);
		// The layout's light background must be a GradientDrawable; its colour is then changed in
		// place.
		ioVLightBackground = (GradientDrawable)ioVLight.getBackground();

		ioTXMinTime = (TextView)findViewById(R.id.main_min_time);
		ioTXMaxTime = (TextView)findViewById(R.id.main_max_time);
		ioTXPrevDuration = (TextView)findViewById(R.id.main_prev_duration);
		ioTXSlotDetail = (TextView)findViewById(R.id.main_slot_detail);
		lbl_Name = (TextView)findViewById(R.id.lbl_name);
		lbl_Time = (TextView)findViewById(R.id.lbl_time);
		lbl_current = (TextView)findViewById(R.id.lbl_current);

		lbl_first_letter = (TextView)findViewById(R.id.lbl_first_letter);
		lbl_letters = (TextView)findViewById(R.id.lbl_letters);

		lbl_time_result = (TextView)findViewById(R.id.lbl_time_result);

		// A long press shows database and app versions only when TUSUtil.debug() is true;
		// otherwise it returns false, so the press is not consumed.
		ioVLight.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				boolean lbConsumed = false;

				if (TUSUtil.debug()) {
					int liStaticVersion = ((ObdeLin)getApplication()).getDBVersion("StaticDB");
					int liUserVersion = ((ObdeLin)getApplication()).getDBVersion();

					int liVersionCode = 0;
					String lsVersion = "";

					try {
						PackageInfo loPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						liVersionCode = loPackageInfo.versionCode;
						lsVersion = loPackageInfo.versionName;
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}					

					Toast.makeText(getApplicationContext(), "User DB Version: " + liUserVersion + "\nStatic DB Version: " + liStaticVersion + "\nVersion: " + lsVersion + "\nVersion Code: " + liVersionCode, Toast.LENGTH_LONG).show();
					lbConsumed = true;
				}

				return lbConsumed;
			}
		});

		// With the alternate vocabulary the reset button shows the event icon instead of the slot
		// icon.
		if (!ioPrefs.getBoolean("PREF_KEY_TM_TERMS", true)) {
			ioIBResetSlot.setImageResource(R.drawable.resetevent);
		}

		String lsSlotSelect = getString(R.string.main_select_slot); 
		String lsTermSlot = ioPrefs.getString("TermSlot",getString(R.string.term_slot));
		lsSlotSelect = String.format(lsSlotSelect, lsTermSlot);
		ioCBSelectSlot.setText(lsSlotSelect);

	}

	/**
	 * Opens QuickEntryActivity; the result comes back as SELECT_SLOT, like the full slot list.
	 */
	public void onIBQuckEntry(View aoView) {
		selectSlot(true);
	}

	public void onIBResetSlot(View aoView) {
		resetSlot();
	}

	public void onCBSelectSlot(View aoView) {
		selectSlot();
	}

	/**
	 * The slot id is read from preferences rather than the field, so a choice persisted by another
	 * path is honoured. A value of 0 shows the no-slot dialog instead of starting.
	 */
	public void onCBStart(View aoView) {
		iiSlotID = ioPrefs.getInt("CurrentSlotID", 0);
		if (iiSlotID > 0) {
			// Polls the service status, then reschedules itself every 500 ms. It also reschedules
			// while the service is still null, so it keeps retrying until the connection delivers
			// the service.
			ioTimerRunnable = new Runnable(){
				public void run() {

					if (ioTimerService == null) {
						ioTimerService = ioTimerServiceConnection.getTimerService();
					}
					if (ioTimerService != null) {
						ioTimerStatus = ioTimerService.getStatus();
						// At 3600 seconds or more the text size drops to 55; nothing in this
						// runnable sets it back.
						if (ioTimerStatus.iiSeconds >= 3600){

							lbl_Time.setTextSize(55);}

						lbl_Time.setText(TUSUtil.IntToTime(ioTimerStatus.iiSeconds, true));

						// Turning a colour on repaints the light and its letters. Turning it off
						// only records the flag, so the light keeps its last colour until another
						// one turns on.
						if (ibBlue != ioTimerStatus.ibBlue) {
							if (ioTimerStatus.ibBlue) {
								ioVLightBackground.setColor(Color.BLUE);
								lbl_first_letter.setText(R.string.blue_first_letter);
								lbl_letters.setText(R.string.blue_letters);							
							}
							ibInvalidate = true;
							ibBlue = ioTimerStatus.ibBlue;
						}

						if (ibGreen != ioTimerStatus.ibGreen) {
							if (ioTimerStatus.ibGreen) {
								ioVLightBackground.setColor(Color.GREEN);
								lbl_first_letter.setText(R.string.green_first_letter);
								lbl_letters.setText(R.string.green_letters);							
							}
							ibInvalidate = true;
							ibGreen = ioTimerStatus.ibGreen;
						}

						if (ibAmber != ioTimerStatus.ibAmber) {
							if (ioTimerStatus.ibAmber) {
								ioVLightBackground.setColor(Color.rgb(255, 216, 0));
								lbl_first_letter.setText(R.string.amber_first_letter);
								lbl_letters.setText(R.string.amber_letters);							
							}
							ibInvalidate = true;
							ibAmber = ioTimerStatus.ibAmber;
						}

						if (ibRed != ioTimerStatus.ibRed) {
							if (ioTimerStatus.ibRed) {
								ioVLightBackground.setColor(Color.RED);
								lbl_first_letter.setText(R.string.red_first_letter);
								lbl_letters.setText(R.string.red_letters);							
							}
							ibInvalidate = true;
							ibRed = ioTimerStatus.ibRed;
						}

						if (ibInvalidate) {
							ioVLightBackground.invalidateSelf();
						}
					}

					ioTimerHandler.postDelayed(this, 500);
				}
			};

			// Start time is written before the service starts, together with min and max seconds
			// from the current event, unless auto-reset is on.
			updateTime("start_time");

			// The service is started only when it is not already running. When onResume re-enters
			// through performClick, the service keeps running and only binding and polling
			// restart.
			if (!isServiceRunning()) {
				ioVLightBackground.setColor(Color.BLUE);
				lbl_first_letter.setText(R.string.blue_first_letter);
				lbl_letters.setText(R.string.blue_letters);							
				ioVLightBackground.invalidateSelf();
				// Painted blue here with ibBlue set to true, so the first poll reporting blue does
				// not repaint.
				ibBlue = true;

				Intent intent = new Intent(getApplication(), TimerService.class);
				startService(intent);
			}

			if (!ibServiceBound) {
				ioTimerServiceConnection = new TimerServiceConnection();
				Intent bindIntent = new Intent(ioThis, TimerService.class);
				// Binding completes later, which is why the runnable fetches the service from the
				// connection lazily.
				ibServiceBound = ioThis.bindService(bindIntent, ioTimerServiceConnection, Context.BIND_AUTO_CREATE);
			}


			lbl_Time.setTextColor(Color.WHITE);
			ioCBStop.setEnabled(true);
			ioCBStart.setEnabled(false);
			ioCBSelectSlot.setEnabled(false);
			ioIBQuickEntry.setEnabled(false);
			ioIBQuickEntry.setImageResource(R.drawable.quick_entry_button_disabled);
			ioIBResetSlot.setEnabled(false);
			if (ioPrefs.getBoolean("PREF_KEY_TM_TERMS", true)) {
				ioIBResetSlot.setImageResource(R.drawable.resetslot_disabled);
			} else {
				ioIBResetSlot.setImageResource(R.drawable.resetevent_disabled);
			}

			// Button states are persisted so onResume can restore them after the activity is
			// paused or recreated.
			iEditor.putBoolean("CurrentStart", ioCBStart.isEnabled());
			iEditor.putBoolean("CurrentStop", ioCBStop.isEnabled());
			iEditor.putBoolean("CurrentSlotSelect", ioCBSelectSlot.isEnabled());
			iEditor.putBoolean("CurrentQuickEntry", ioIBQuickEntry.isEnabled());
			iEditor.putBoolean("CurrentResetSlot", ioIBResetSlot.isEnabled());
			iEditor.commit();
			// The first poll runs after 200 ms; later polls follow the 500 ms rhythm.
			ioTimerHandler.postDelayed(ioTimerRunnable, 200);
		} else {
			// The message uses the lowercased slot term from preferences.
			String lsSlot = ((ObdeLin)getApplication()).iPrefs.getString("TermSlot", getString(R.string.term_slot)).toLowerCase();
			String lsMsg = String.format(getString(R.string.msg_no_slot), lsSlot);

			Builder loBuilder = new AlertDialog.Builder(ioThis);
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
		}
	}

	/**
	 * Steps in order: write end_time, clear the light, stop polling, unbind and stop the service,
	 * work out and store the duration, possibly load the next segment, persist the button states,
	 * then colour the result.
	 */
	public void onCBStop(View aoView) {

		// Disabled first so a second tap cannot record another end time.
		ioCBStop.setEnabled(false);
		updateTime("end_time");

		ioVLightBackground.setColor(Color.TRANSPARENT);
		ioVLightBackground.invalidateSelf();
		ibBlue = false;

		lbl_Time.setTextColor(Color.BLACK);
		lbl_first_letter.setText(R.string.empty_string);

		ioCBSelectSlot.setEnabled(true);
		ioIBQuickEntry.setEnabled(true);
		ioIBQuickEntry.setImageResource(R.drawable.quick_entry_button);
		ioIBResetSlot.setEnabled(true);
		if (ioPrefs.getBoolean("PREF_KEY_TM_TERMS", true)) {
			ioIBResetSlot.setImageResource(R.drawable.resetslot);
		} else {
			ioIBResetSlot.setImageResource(R.drawable.resetevent);
		}

		// Polling stops before unbinding, so no tick reads the service after it is released.
		ioTimerHandler.removeCallbacks(ioTimerRunnable);

		if (ibServiceBound) {
			unbindService(ioTimerServiceConnection);
			ibServiceBound = false;
			ioTimerService = null;
		}

		Intent intent = new Intent(getApplication(), TimerService.class);
		try {
			stopService(intent);
		} catch (Exception e) {
			android.util.Log.e("TUS", "Error", e);
			TUSUtil.WriteLogCat();
		}
		lbl_Time.setText("00:00");
		lbl_first_letter.setText(R.string.empty_string);
		lbl_letters.setText(R.string.empty_string);

		String lsDuration = null;

		// The duration comes from the stored database times when they exist.
		Cursor loCursor = ioDB.rawQuery(DURATION_QUERY, new String[]{String.valueOf(iiSlotID)});
		if (loCursor.moveToFirst()) {
			lsDuration = loCursor.getString(0);
		}
		loCursor.close();

		// The database gave no duration, so the preference times in milliseconds are used instead;
		// for example 95000 ms becomes 95 seconds for IntToTime.
		if (lsDuration == null) {
			long llEnd = ioPrefs.getLong("end_time", 0);
			long llStart = ioPrefs.getLong("start_time", 0);
			lsDuration = TUSUtil.IntToTime((int)(llEnd - llStart) / 1000, false);
		}

		// Drops a zero hour part, so "00:05:30" becomes "05:30".
		if (lsDuration.substring(0, 3).equals("00:")) {
			lsDuration = lsDuration.substring(3);
		}

		// The key is spelled "PreviousDurantion", as setTMRules and onResume also read it;
		// renaming it in one place would break the others.
		iEditor.putString("PreviousDurantion", lsDuration);
		iEditor.putString("PreviousMin", ioTXMinTime.getText().toString());
		iEditor.putString("PreviousMax", ioTXMaxTime.getText().toString());
		iEditor.commit();
		ioTXPrevDuration.setText(lsDuration);

		// With auto-reset on, the || short-circuits and no segment is advanced. Otherwise Start
		// comes back only if setupNextSegment found another segment; if not, Start stays disabled
		// from onCBStart.
		if (ibAutoReset || setupNextSegment()) {
			ioCBStart.setEnabled(true);
		}

		iEditor.putBoolean("CurrentStart", ioCBStart.isEnabled());
		iEditor.putBoolean("CurrentStop", ioCBStop.isEnabled());
		iEditor.putBoolean("CurrentSlotSelect", ioCBSelectSlot.isEnabled());
		iEditor.putBoolean("CurrentQuickEntry", ioIBQuickEntry.isEnabled());
		iEditor.putBoolean("CurrentResetSlot", ioIBResetSlot.isEnabled());
		iEditor.commit();

		setTMRules();
	}

	/**
	 * Colours the previous duration. With PREF_KEY_TM_RULES on, the accepted range is min minus 30
	 * up to max plus 30, except that min keeps its value when the slot detail contains "table
	 * topics" in any case, and min is never taken below 0. For example, if TimeToInt gives 300 for
	 * min and 420 for max, the range is 270 to 450, so 265 shows red with "under".
	 */
	private void setTMRules() {
		String lsDuration = ioPrefs.getString("PreviousDurantion", "");
		String lsMin = ioPrefs.getString("PreviousMin", "");
		String lsMax = ioPrefs.getString("PreviousMax", "");

		// With no stored duration, the colour and label are left as they were.
		if (lsDuration.length() > 0) {
			if (ioPrefs.getBoolean("PREF_KEY_TM_RULES", true)) {
				int liDuration = TUSUtil.TimeToInt(lsDuration);
				int liMin = TUSUtil.TimeToInt(lsMin);
				int liMax = TUSUtil.TimeToInt(lsMax);

				if (!ioTXSlotDetail.getText().toString().toLowerCase().contains("table topics")) {
					if (liMin >= 30) {
						liMin -= 30;
					} else {
						liMin = 0;
					}
				}

				liMax += 30;

				if (liDuration >= liMin && liDuration <= liMax) {
					ioTXPrevDuration.setBackgroundColor(Color.GREEN);
					lbl_time_result.setText(" (" + getString(R.string.time_within) + ")");
				} else {
					ioTXPrevDuration.setBackgroundColor(Color.RED);
					if (liDuration < liMin) {
						lbl_time_result.setText(" (" + getString(R.string.time_under) + ")");
					} else {
						lbl_time_result.setText(" (" + getString(R.string.time_over) + ")");					
					}
				}
			} else {
				ioTXPrevDuration.setBackgroundColor(Color.TRANSPARENT);
				lbl_time_result.setText(R.string.empty_string);
			}
		}	
	}

	/**
	 * Finds the next segment in the chain. It takes related_slot rows for the base slot whose
	 * segment number is above the current one, in ascending order, and loads the first. For
	 * example, with base 10 at segment 1 and rows (11,2) and (12,3), it moves to slot 11, then to
	 * slot 12 on the next Stop. After that nothing is found, the base is reset and false is
	 * returned.
	 */
	private boolean setupNextSegment() {
		boolean lbRTC = false;

		// The first call records the current slot as the base, because iiSlotID moves to the
		// related slots afterwards.
		if(iiBaseSlotID == 0) {
			iiBaseSlotID = iiSlotID;
		}

		Cursor loCursor = ioDB.rawQuery("select related_slot_id, related_segment_num from related_slot where related_segment_num > ? and slot_id = ? order by related_segment_num", new String[]{String.valueOf(iiSegmentNum), String.valueOf(iiBaseSlotID)});

		if (loCursor.moveToFirst()) {
			iiSlotID = loCursor.getInt(0);
			iiSegmentNum = loCursor.getInt(1);

			// The detail text is project_name, followed by a newline (x'0A') and segment_type when
			// segment_type is not null.
			String lsQuery = "SELECT e.green_seconds, e.amber_seconds, e.red_seconds, 0 as autoreset,  e.segment_num, (select project_name from TMSpeech a where a._id = b.speech_id  )  || case when (select segment_type from TMSpeech c where c._id = b.speech_id) is null  then ''  ELSE ( x'0A' || (select segment_type from TMSpeech d where d._id = b.speech_id)) END as name FROM slot b, TMSpeech e where  e._id = b.speech_id and  b._id =" + iiSlotID;
			Cursor loSpeechCursor = ioDB.rawQuery(lsQuery, null);


			loSpeechCursor.moveToFirst();
			int liGreen = loSpeechCursor.getInt(0);
			int liAmber = loSpeechCursor.getInt(1);
			int liRed = loSpeechCursor.getInt(2);
			int liAutoReset = loSpeechCursor.getInt(3);
			// The segment number comes from the TMSpeech row, and the next lookup compares against
			// it.
			iiSegmentNum = loSpeechCursor.getInt(4);
			String lsSlotDetail = loSpeechCursor.getString(5);
			loSpeechCursor.close();
			ibAutoReset = liAutoReset == 0 ? false : true;

			iEditor.putInt("CurrentSlotID", iiSlotID);
			iEditor.putInt("CurrentSegmentNum", iiSegmentNum);
			iEditor.putString("CurrentSlotDetail", lsSlotDetail);
			iEditor.commit();
			ioTXSlotDetail.setText(lsSlotDetail);
			String lsMin =  TUSUtil.IntToTime(liGreen, true);
			ioTXMinTime.setText(lsMin);
			String lsMax =  TUSUtil.IntToTime(liRed, true);
			ioTXMaxTime.setText(lsMax);
			ioCBStart.setEnabled(true);
			iEditor.putBoolean("CurrentStart", ioCBStart.isEnabled());
			iEditor.commit();
			// The shared event is edited in place, so its sound and blue-light flags carry over
			// from the previous segment.
			TUSEvent loTUSEvent = ((ObdeLin)getApplication()).getCurrentEvent();
			loTUSEvent.iiBlueStart = 0;
			loTUSEvent.iiBlueDuration = 0;
			loTUSEvent.iiGreenStart = liGreen;
			loTUSEvent.iiGreenDuration = liAmber - liGreen;
			loTUSEvent.iiAmberStart = liAmber;
			loTUSEvent.iiAmberDuration = liRed - liAmber;
			loTUSEvent.iiRedStart = liRed;
			loTUSEvent.iiRedDuration = 0;
			loTUSEvent.iiAutoReset = liAutoReset;

			((ObdeLin)getApplication()).setCurrentEvent(loTUSEvent);

			lbRTC = true;
		} else {
			// No further segment exists, so the chain ends and the next Stop starts a new one from
			// the current slot.
			iiBaseSlotID = 0;
		}
		loCursor.close();
		return lbRTC;
	}

	/**
	 * After confirmation, clears start_time and end_time of the current slot so it can be timed
	 * again, and enables Start. The wording uses the term_slot resource rather than the TermSlot
	 * preference.
	 */
	private void resetSlot() {
		String lsSlot = getString(R.string.term_slot).toLowerCase();
		String lsMsg = String.format(getString(R.string.slot_confirm_reset), lsSlot);

		Builder loBuilder = new AlertDialog.Builder(this);
		loBuilder.setTitle(String.format(getString(R.string.slot_reset), lsSlot) + "?");
		loBuilder.setMessage(lsMsg);
		loBuilder.setCancelable(false);
		loBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
				ContentValues loValues = new ContentValues();
				loValues.putNull("start_time");
				loValues.putNull("end_time");

				ioDB.update("slot", loValues, "_id = " + iiSlotID, null);
				ioCBStart.setEnabled(true);
				iEditor.putBoolean("CurrentStart", ioCBStart.isEnabled());
				iEditor.commit();
			}
		});

		loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Action for 'NO' Button
			}
		});

		AlertDialog loAlert = loBuilder.create();
		loAlert.show();
	}

	/**
	 * Always stores the current time in milliseconds in the preference named by asType
	 * ("start_time" or "end_time"). onCBStop uses these as the duration fallback, and onResume
	 * uses them to restore the start. The slot row is updated only when auto-reset is off, and a
	 * start also records green start as min_seconds and red start as max_seconds.
	 */
	private void updateTime(String asType) { 
		Calendar loCal = Calendar.getInstance();
		long llCurMillis = loCal.getTimeInMillis();

		iEditor.putLong(asType, llCurMillis);
		iEditor.commit();

		if (!ibAutoReset) {
			TUSEvent loEvent = ((ObdeLin)getApplication()).getCurrentEvent();

			String lsDateTime = SDF.format(new Date());
			ContentValues loValues = new ContentValues();
			loValues.put(asType, lsDateTime);
			if (asType.equals("start_time")) {
				loValues.put("min_seconds", loEvent.iiGreenStart);
				loValues.put("max_seconds", loEvent.iiRedStart);
			}
			ioDB.update("slot", loValues, "_id = " + iiSlotID, null);	
		}
	}

	public void selectSlot() {
		selectSlot(false);
	}

	/**
	 * Passes the current meeting id from preferences to either picker; both report back through
	 * SELECT_SLOT.
	 */
	public void selectSlot(boolean abQuickEntry) {
		int liMeetingID = ioPrefs.getInt("CurrentMeetingID", 0);
		
		Intent loIntent;
		
		if (abQuickEntry) {
			loIntent = new Intent(getApplication(), QuickEntryActivity.class);
		} else {
			loIntent = new Intent(getApplication(), SlotListActivity.class);
		}
		
		loIntent.putExtra("MeetingID", liMeetingID);
		startActivityForResult(loIntent, SELECT_SLOT);
	}

	/**
	 * The menu is rebuilt on every call. When idle it shows the full menu, with items retitled
	 * from the Term* keys. While timing it shows only a Bluetooth-reset menu when Bluetooth is
	 * enabled, or else only an exit menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		if (!isServiceRunning()) {
			getMenuInflater().inflate(R.menu.tus_main, menu);

			MenuItem loMembers = menu.findItem(R.id.members);
			loMembers.setTitle(ioPrefs.getString("TermMembers", getString(R.string.term_members)));

			MenuItem loOrg = menu.findItem(R.id.organization);
			
			if (ioPrefs.getBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", false)) {
				loOrg.setTitle(ioPrefs.getString("TermOrganizations", getString(R.string.term_organizations)));
			} else {
				loOrg.setVisible(false);
			}
			
			MenuItem loCustom = menu.findItem(R.id.custom_speech);
			loCustom.setTitle(getString(R.string.custom) + " " + ioPrefs.getString("TermSpeechs", getString(R.string.term_speechs)));

			MenuItem loMeetings = menu.findItem(R.id.meetings);
			loMeetings.setTitle(R.string.term_meetings);

			MenuItem loReset = menu.findItem(R.id.bluetooth_reset);
			MenuItem loManual = menu.findItem(R.id.manual_mode);

			// Reset and manual mode only make sense with a live link, so they are shown only while
			// connected.
			if (((ObdeLin)getApplication()).ibBTConnected) {
				loReset.setVisible(true);
				loManual.setVisible(true);
			} else {
				loReset.setVisible(false);
				loManual.setVisible(false);
			}

			MenuItem loDebug = menu.findItem(R.id.debug_state);
			MenuItem loDebugClearFiles = menu.findItem(R.id.debug_clear_files);
			MenuItem loDebugCopyDB = menu.findItem(R.id.debug_copy_db);
			MenuItem loDebugClearDB = menu.findItem(R.id.debug_clear_db);

			// The code only ever makes the debug items visible; the three action items appear only
			// while debug mode is active.
			if (TUSUtil.debugDevice()) {
				loDebug.setVisible(true);
				boolean lbActive = ioPrefs.getBoolean("PREF_KEY_DEBUG_ACTIVE", false);
				if (lbActive) {
					loDebug.setChecked(true);
					loDebugClearFiles.setVisible(true);
					loDebugCopyDB.setVisible(true);
					loDebugClearDB.setVisible(true);
				} else {
					loDebug.setChecked(false);
				}
			}
		} 
		else {
			if (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false)) {
				getMenuInflater().inflate(R.menu.tus_bluetooth_reset, menu);
			} else {
				getMenuInflater().inflate(R.menu.tus_exit, menu);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True is returned for screens opened and dialogs shown, except Exit, the three debug
		// actions and About, which return false.
		boolean lbRTC = false;

		switch (item.getItemId()) {

		case R.id.bluetooth_reset:
		{
			Builder loBuilder = new AlertDialog.Builder(this);
			loBuilder.setMessage(R.string.bluetooth_reset_msg).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					resetBluetooth();
				}
			});

			loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Action for 'NO' Button
				}
			});

			AlertDialog loAlert = loBuilder.create();
			loAlert.show();
			lbRTC = true;
			break;
		}
		case R.id.app_exit:
		{
			Builder loBuilder = new AlertDialog.Builder(this);
			loBuilder.setMessage(R.string.exit_app_msg).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Before killing the process, it persists whether the current slot is still
					// unfinished, disconnects, closes the database and commits the default button
					// states. killProcess ends the process with no further lifecycle callbacks, so
					// nothing after it runs.
					Cursor loSlot = ioDB.query("slot", new String[] {"_id"}, "_id = ?  and end_time isnull", new String[] {Integer.toString(iiSlotID)}, null, null, null, null);
					boolean lbCurrentStart = loSlot.moveToFirst();
					iEditor.putBoolean("CurrentStart", lbCurrentStart);
					loSlot.close();
					if (((ObdeLin)getApplication()).ibBTConnected) {
						disconnectBluetooth();
					}

					if (((ObdeLin)getApplication()).ioDB != null) {
						((ObdeLin)getApplication()).ioDB.close();
					}

					iEditor.putBoolean("CurrentStop", false);
					iEditor.putBoolean("CurrentSlotSelect", true);
					iEditor.putBoolean("CurrentQuickEntry", true);
					iEditor.putBoolean("CurrentResetSlot", true);
					iEditor.commit();

					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});

			loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Action for 'NO' Button
				}
			});

			AlertDialog loAlert = loBuilder.create();
			loAlert.show();
			break;
		}
		case R.id.meetings:
		{
			Intent loIntent = new Intent(this, MeetingActivity.class);
			startActivityForResult(loIntent, SHOW_MEETINGS);
			lbRTC = true;
			break;
		}
		case R.id.organization:
		{
			Intent loIntent = new Intent(this, OrganizationActivity.class);
			startActivityForResult(loIntent, SHOW_ORG);
			lbRTC = true;
			break;
		}
		case R.id.members:
		{

			Intent loIntent = new Intent(this, MemberActivity.class);
			startActivityForResult(loIntent, SHOW_MEMBERS);
			lbRTC = true;
			break;
		} 

		case R.id.custom_speech:
		{
			Intent loIntent = new Intent(this, CustomSpeechActivity.class);
			startActivityForResult(loIntent, SHOW_CUSTOM);
			lbRTC = true;
			break;
		} 
		case R.id.manual_mode:
		{
			Intent loIntent = new Intent(this, ManualMode.class);
			startActivityForResult(loIntent, SHOW_MANUAL);
			lbRTC = true;
			break;
		}
		case R.id.timers_report:
		{
			Intent loIntent = new Intent(this, TimersReportActivity.class);
			loIntent.putExtra("MeetingID", iiMeetingID);
			startActivityForResult(loIntent, SHOW_REPORT);
			lbRTC = true;
			break;
		}

		case R.id.action_settings:
		{
			// Snapshot of the serial, compared with the new value in the SHOW_PREFERENCES branch.
			isSerNum = ioPrefs.getString("PREF_KEY_TUS_SER", "");


			// Devices below API level 11 get the older settings screen.
			Class c = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? SettingsActivityPre3.class : SettingsActivity.class;

			Intent i = new Intent(this, c);
			startActivityForResult(i, SHOW_PREFERENCES);
			lbRTC = true;
			break;
		}

		case R.id.import_export:
		{
			Intent loIntent = new Intent(this, ImportExportActivity.class);
			startActivityForResult(loIntent, SHOW_IMPORT_EXPORT);
			lbRTC = true;
			break;
		}

		case R.id.debug_state: 
		{
			// The checkbox is not toggled here; the next onPrepareOptionsMenu reads the stored
			// flag and sets the check.
			if (item.isChecked()) {
				iEditor.putBoolean("PREF_KEY_DEBUG_ACTIVE", false);
			} else {
				iEditor.putBoolean("PREF_KEY_DEBUG_ACTIVE", true);
			}
			iEditor.commit();
			lbRTC = true;
			break;
		}

		case R.id.debug_clear_files:
			TUSUtil.clearFiles();
			break;

		case R.id.debug_copy_db:
			TUSUtil.copyDB(this);
			break;

		case R.id.debug_clear_db:
			TUSUtil.clearUserDB(ioDB);
			break;

		case R.id.app_about: {
			int liVersionCode = 0;
			String lsVersion = "";
			int liStaticVersion = ((ObdeLin)getApplication()).getDBVersion("StaticDB");
			int liUserVersion = ((ObdeLin)getApplication()).getDBVersion();
			
			try {
				PackageInfo loPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				liVersionCode = loPackageInfo.versionCode;
				lsVersion = loPackageInfo.versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			Toast.makeText(getApplicationContext(), "User DB Version: " + liUserVersion + "\nStatic DB Version: " + liStaticVersion + "\nVersion: " + lsVersion + "\nVersion Code: " + liVersionCode, Toast.LENGTH_LONG).show();
			break;
		}
		}
		return lbRTC;
	}

	/**
	 * Saves the chain base and Start state, and stops polling. It unregisters the receiver,
	 * ignoring the IllegalArgumentException raised when it was not registered. If timing is
	 * running, it asks the service to manage Bluetooth itself, then unbinds.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		iEditor.putInt("BaseSlotID", iiBaseSlotID);
		iEditor.putBoolean("CurrentStart", ioCBStart.isEnabled());
		iEditor.commit();

		ioTimerHandler.removeCallbacks(ioTimerRunnable);
		if (ioReceiver != null) {
			try {
				unregisterReceiver(ioReceiver);
			} catch (IllegalArgumentException e){} 
		}
		if (isServiceRunning()) {
			if (ioTimerService != null) {
				ioTimerService.manageBT(true);
			}
		} 

		if (ibServiceBound) {
			unbindService(ioTimerServiceConnection);
			ibServiceBound = false;
		}
	}

	/**
	 * Rebuilds the screen from preferences and the shared event, checks the Bluetooth link, then
	 * restores the buttons. If the timer is still running, it re-attaches polling and binding.
	 */
	@Override
	public void onResume()
	{
		// Posted 100 ms after rebinding, to give the connection time to deliver the service; it
		// then takes Bluetooth handling back from the service.
		Runnable loRunnable = new Runnable(){
			public void run() {
				ioTimerService = ioTimerServiceConnection.getTimerService();
				ioTimerService.manageBT(false);
			} 
		};

		super.onResume();

		// Adapter off: drop the link. Connected: listen for disconnects and state changes.
		// Otherwise connect, unless an enable request is pending or timing is running.
		if (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false)) {
			int liState = ioBluetoothAdapter.getState();

			if (BluetoothAdapter.STATE_OFF == liState) {
				disconnectBluetooth();
			} else {
				if (((ObdeLin)getApplication()).ibBTConnected) {
					IntentFilter loBTFilterDisconnected = new IntentFilter (BluetoothDevice.ACTION_ACL_DISCONNECTED);
					IntentFilter loBTFilter = new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED);
					registerReceiver(ioReceiver, loBTFilterDisconnected);
					registerReceiver(ioReceiver, loBTFilter);
				} 
				else {
					if (!(ibBTTurnOn || (isServiceRunning()))) {
						useBluetooth();
					}	
				}
			}
		}

		// Selection state is read back from the keys written by slot selection, setupNextSegment
		// and onPause.
		iiMeetingID = ioPrefs.getInt("CurrentMeetingID", 0);
		iiSlotID = ioPrefs.getInt("CurrentSlotID", 0);
		iiSegmentNum = ioPrefs.getInt("CurrentSegmentNum", 0);
		iiBaseSlotID = ioPrefs.getInt("BaseSlotID", 0);

		lbl_Name.setText(ioPrefs.getString("CurrentSpeaker", getString(R.string.none)));
		String lsCurrent = getString(R.string.lbl_current_speaker);
		String lsTermSpeaker = ioPrefs.getString("TermSpeaker",getString(R.string.term_speaker));
		lsTermSpeaker = String.format(lsCurrent, lsTermSpeaker);
		lbl_current.setText(lsTermSpeaker);
		ioTXSlotDetail.setText(ioPrefs.getString("CurrentSlotDetail", getString(R.string.none)));
		TUSEvent loTUSEvent = ((ObdeLin)getApplication()).getCurrentEvent();
		// Auto-reset and the min and max labels come from the shared event, not from the database.
		ibAutoReset = (loTUSEvent.iiAutoReset == 0) ? false : true;
		String lsMin =  TUSUtil.IntToTime(loTUSEvent.iiGreenStart, true);
		ioTXMinTime.setText(lsMin);
		String lsMax =  TUSUtil.IntToTime(loTUSEvent.iiRedStart, true);
		ioTXMaxTime.setText(lsMax);
		ioTXPrevDuration.setText(ioPrefs.getString("PreviousDurantion", getString(R.string.time_hint)));

		setTMRules();

		// When idle, Start is enabled only if the slot row exists with a NULL end_time; slot 0
		// matches no row and leaves Start disabled.
		if (isServiceRunning()) {
			ioCBStart.setEnabled(false);
		}	else {
			Cursor loSlot = ioDB.query("slot", new String[] {"_id"}, "_id = ?  and end_time isnull", new String[] {Integer.toString(iiSlotID)}, null, null, null, null);
			boolean lbCurrentStart = loSlot.moveToFirst();
			iEditor.putBoolean("CurrentStart", lbCurrentStart);
			iEditor.commit();

			ioCBStart.setEnabled(lbCurrentStart);
			loSlot.close();

			// On the first resume after onCreate, it returns here, so the remaining buttons keep
			// their layout defaults.
			if (ibCreate) {
				ibCreate = false;
				return;
			}	
		}			

		// When the keys are missing, Stop defaults to disabled and the other buttons to enabled.
		ioCBStop.setEnabled(ioPrefs.getBoolean("CurrentStop", false));
		ioCBSelectSlot.setEnabled(ioPrefs.getBoolean("CurrentSlotSelect", true));
		ioIBQuickEntry.setEnabled(ioPrefs.getBoolean("CurrentQuickEntry", true));
		if (ioIBQuickEntry.isEnabled()) {
			ioIBQuickEntry.setImageResource(R.drawable.quick_entry_button);
		} else {
			ioIBQuickEntry.setImageResource(R.drawable.quick_entry_button_disabled);
		}

		boolean lbResetSlot = ioPrefs.getBoolean("CurrentResetSlot", true);
		ioIBResetSlot.setEnabled(lbResetSlot);
		if (lbResetSlot) {
			if (ioPrefs.getBoolean("PREF_KEY_TM_TERMS", true)) {
				ioIBResetSlot.setImageResource(R.drawable.resetslot);
			} else {
				ioIBResetSlot.setImageResource(R.drawable.resetevent);
			}
		} else {
			if (ioPrefs.getBoolean("PREF_KEY_TM_TERMS", true)) {
				ioIBResetSlot.setImageResource(R.drawable.resetslot_disabled);
			} else {
				ioIBResetSlot.setImageResource(R.drawable.resetevent_disabled);
			}
		}

		if (isServiceRunning())  {
			// Saved before performClick, because onCBStart calls updateTime("start_time") and
			// overwrites both the preference and the slot row with the current time.
			long llStartTime = ioPrefs.getLong("start_time", 0);
			ioCBStart.performClick();

			iEditor.putLong("start_time", llStartTime);
			iEditor.commit();

			// Puts the original start time back into the slot row after the click overwrote it.
			String lsDateTime = SDF.format(new Date(llStartTime));
			ContentValues loValues = new ContentValues();
			loValues.put("start_time", lsDateTime);
			ioDB.update("slot", loValues, "_id = " + iiSlotID, null);

			Intent bindIntent = new Intent(ioThis, TimerService.class);
			ibServiceBound = ioThis.bindService(bindIntent, ioTimerServiceConnection, Context.BIND_AUTO_CREATE);

			Handler loHandler = new Handler();
			loHandler.postDelayed(loRunnable, 100);
		}
	}

	/**
	 * Registered by onResume and by a successful connect for ACL disconnects and adapter state
	 * changes.
	 */
	private final BroadcastReceiver ioReceiver = new BroadcastReceiver() {
		public void onReceive(Context aoContext, Intent aoIntent) {
			String lsAction = aoIntent.getAction();

			if (lsAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int liState = aoIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (liState) {
				// When the adapter is turning off and Bluetooth was enabled, it disconnects and
				// clears both preferences. It then registers again for state changes alone, since
				// disconnectBluetooth unregistered the receiver.
				case BluetoothAdapter.STATE_TURNING_OFF: {	
					if (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false)) {
						disconnectBluetooth();
						iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", false);
						iEditor.putBoolean("BLUETOOTH_STATE", false);
						iEditor.commit();
						AlertDialog.Builder builder = new AlertDialog.Builder(ioThis);
						builder.setMessage(R.string.BlueToothTurnedOff).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}  
						});
						AlertDialog alert = builder.create();
						alert.show();
						IntentFilter loBTFilter = new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED);
						registerReceiver(ioReceiver, loBTFilter);
					}
					break;
				}
				// When the adapter comes on and Bluetooth is still enabled, it marks the state and
				// connects again.
				case BluetoothAdapter.STATE_ON: {
					if (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false)) {
						iEditor.putBoolean("BLUETOOTH_STATE", true);
						iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", true);
						iEditor.commit();
						useBluetooth();
						AlertDialog.Builder builder = new AlertDialog.Builder(ioThis);
						builder.setMessage(R.string.BlueToothTurnedOn).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}  	
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				}
			}

			// Only a disconnect of the light box drops the link.
			if(lsAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && ((ObdeLin)getApplication()).isLightBox(aoIntent)) {
				// disconnectBluetooth clears the preference, so it is set back to true here; the
				// next onResume then tries to reconnect.
				disconnectBluetooth();
				iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", true);
				iEditor.commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(ioThis);
				builder.setMessage(R.string.disconnected_tus).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
					}  
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

	};

	/**
	 * The running flag lives on the application object, so it outlives this activity instance.
	 */
	private boolean isServiceRunning() {
		return((ObdeLin)getApplication()).ibServiceRunning;
	}

	/**
	 * Clears the connected flag first, flushes and closes the socket, and nulls the shared stream
	 * and socket. It then unregisters the receiver and turns off both Bluetooth preferences.
	 * Callers that want a reconnect set the preference back to true afterwards.
	 */
	private void disconnectBluetooth () {
		((ObdeLin)getApplication()).ibBTConnected = false;

		try {
			if (((ObdeLin)getApplication()).iWriteStream != null) 
				((ObdeLin)getApplication()).iWriteStream.flush();
			if (((ObdeLin)getApplication()).iTUSSocket != null) {

				((ObdeLin)getApplication()).iTUSSocket.close();
				((ObdeLin)getApplication()).iTUSSocket.close();
				((ObdeLin)getApplication()).iTUSSocket.close();
			}
		} catch (IOException e) {
			android.util.Log.e("TUS", "Error", e);
			TUSUtil.WriteLogCat();

		}

		((ObdeLin)getApplication()).iWriteStream = null;
		((ObdeLin)getApplication()).iTUSSocket = null;

		if (ioReceiver != null) {
			try {
				unregisterReceiver(ioReceiver);
			} catch (IllegalArgumentException e){} 
		}

		iEditor.putBoolean("BLUETOOTH_STATE", false);
		iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", false);
		iEditor.commit();
	}

	/**
	 * Drops the link and reconnects with the current serial preference; used after a serial change
	 * and from the Bluetooth-reset menu.
	 */
	private void resetBluetooth () {
		disconnectBluetooth ();
		iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", true);
		iEditor.commit();
		useBluetooth();
	}	

	/**
	 * Connects on a background thread. onPreExecute and onPostExecute run on the UI thread: one
	 * shows a progress dialog, the other either wires up the stream and receiver or reports
	 * failure. doInBackground makes the socket on the application object and tries connect up to
	 * four times. setSerNum must be called before execute so the progress message shows the
	 * serial.
	 */
	public class BluetoothConnect extends AsyncTask<BluetoothDevice, Void, Boolean> {
		/**
		 * Shadows the activity's isSerNum, which holds the whole serial preference; this one is
		 * the single matched serial.
		 */
		private String isSerNum;

		@Override
		protected void onPreExecute() {
			ioProgressDialog = new ProgressDialog(ioThis);
			ioProgressDialog.setMessage("Connecting to The Ultra Signal " + isSerNum + "...");
			ioProgressDialog.setTitle("Bluetooth Connection");
			ioProgressDialog.setIndeterminate(true);
			ioProgressDialog.setCancelable(false);
			ioProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean abResult) {
			ioProgressDialog.dismiss();

			if (abResult) {

				Toast.makeText(getApplicationContext(), R.string.connected_tus, Toast.LENGTH_SHORT).show();
				try {
					((ObdeLin)getApplication()).iWriteStream =  new DataOutputStream(((ObdeLin)getApplication()).iTUSSocket.getOutputStream());
				} catch (Exception e) {
					android.util.Log.e("TUS", "Error", e);
					TUSUtil.WriteLogCat();
				}	

				((ObdeLin)getApplication()).ibBTConnected = abResult;
				iEditor.putBoolean("BLUETOOTH_STATE", abResult);
				iEditor.commit();

				// A running timer gets its current lights pushed again; otherwise every light is
				// switched off.
				if (isServiceRunning()) {
					ioTimerService.syncLights();
				} else {
					turnAllLightsOff();
				}

				IntentFilter loBTFilterDisconnected = new IntentFilter (BluetoothDevice.ACTION_ACL_DISCONNECTED);
				IntentFilter loBTFilter = new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED);

				registerReceiver(ioReceiver, loBTFilterDisconnected);
				registerReceiver(ioReceiver, loBTFilter);
			} else {
				((ObdeLin)getApplication()).ibBTConnected = abResult;
				iEditor.putBoolean("PREF_KEY_USE_BLUETOOTH", abResult);
				iEditor.commit();				

				AlertDialog.Builder builder = new AlertDialog.Builder(ioThis);
				builder.setMessage(R.string.BlueToothSocketFailed).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.DialogOK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						iEditor.putBoolean("BLUETOOTH_STATE", false);
						iEditor.commit();
					}  
				});
				AlertDialog alert = builder.create();
				alert.show();
			}	

			// Cleared on both outcomes so a later useBluetooth call can try again.
			ibBTPending = false;
		}

		@Override
		protected Boolean doInBackground(BluetoothDevice...aoBTDevice ) {

			boolean lbConnected = false;

			BluetoothDevice lBTDevice = aoBTDevice[0];

			try {

				// From API level 10 an insecure RFCOMM socket is used, which avoids the
				// authentication step; older versions use the secure factory.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					((ObdeLin)getApplication()).iTUSSocket = lBTDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
				else {
					((ObdeLin)getApplication()).iTUSSocket = lBTDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				}


			} catch (Exception e) {
				android.util.Log.e("TUS", "Error", e);
				TUSUtil.WriteLogCat();
			}	

			// up to four connection attempts
			for (int i=0; i <4; i++) {
				try {
					((ObdeLin)getApplication()).iTUSSocket.connect();
					lbConnected = true;
					break;
				} catch (Exception e) {
					android.util.Log.e("TUS", "Error", e);
					TUSUtil.WriteLogCat();
				}	
			}				
			// A socket that never connected is closed; a socket that was never made throws here.
			if (!lbConnected) {
				try {
					((ObdeLin)getApplication()).iTUSSocket.close();
				} catch (Exception e) {
					android.util.Log.e("TUS", "Error", e);
					TUSUtil.WriteLogCat();
				}
			}
			return lbConnected;
		}

		public void setSerNum(String asSerNum) {
			isSerNum = asSerNum;
		}		
	}

}
