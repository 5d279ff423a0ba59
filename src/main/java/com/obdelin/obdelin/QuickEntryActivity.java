/*
 * Records one speech slot in a meeting from a single screen: a speech, a speaker name that is
 * typed or picked, and sound and blue-light flags. onCreate restores the last chosen speech from
 * preferences and fills the meeting spinner. It also wires listeners that keep iiSpeakerID in step
 * with the name field: editing a picked member's name drops the id and unlocks the flag boxes. The
 * speech and member pickers are started for results and handled by request code in
 * onActivityResult. On save, a meeting for today is found or created when none is chosen, the
 * speaker is resolved to a member row, and a slot row is inserted and reported back to the caller.
 */
package com.obdelin.obdelin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuickEntryActivity extends Activity {
  private SQLiteDatabase ioDB;
  private SharedPreferences ioPrefs;
  private SharedPreferences.Editor iEditor;
  private EditText ioName;
  private TextView ioSpeech;
  private CheckBox ioSoundCheckBox;
  private CheckBox ioBlueCheckBox;
  /**
   * 0 means no meeting is chosen. The value comes from the MeetingID extra, the spinner, or
   * createDefaultMeeting.
   */
  private int iiMeetingID;
  /**
   * Parallel to the spinner entries: position i in the spinner maps to iiMeetingsID[i].
   */
  private int[] iiMeetingsID;
  private Spinner ioMeetings;
  /**
   * 0 means no speech is chosen. Otherwise it is a row id in TMSpeech or in custom, depending on
   * ibTMSpeech.
   */
  private int iiSpeechID;
  /**
   * 0 means the typed name is not linked to a member; saveQuickEdit then looks up or creates one.
   */
  private int iiSpeakerID;
  private int iiSpeakerBeforeChange;
  private boolean ibTMSpeech;
  private String isSpeechName;
  /**
   * The TextWatcher overwrites this before every edit, and onIBMemberSearch sets it before opening
   * the picker.
   */
  private String isSpeakerBeforeChange;
  private String isSpeakerAfterChange;
  private Context ioThis = this;
  private static final int iiEditSpeaker = 1;
  private static final int iiSelectSpeech = 2;
  
  public void onIBSave(View view) {
    // Without a chosen meeting, the day's quick-entry meeting is found or created before saving.
    if (iiMeetingID == 0) {
      createDefaultMeeting();
    }
    // A speech is required; without one, a dialog names the missing item using the speech term.
    if (iiSpeechID > 0) {
      saveQuickEdit();
    }
    else {
      AlertDialog.Builder loBuilder = new AlertDialog.Builder(ioThis);
      String lsFormat = getResources().getString(R.string.quick_edit_missing_data);
      String lsTerm = ioPrefs.getString("TermSpeech", getString(R.string.term_speech)).toLowerCase();
      String lsMsg = String.format(lsFormat, lsTerm);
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

  public void onIBCancel(View view) {
    Intent loIntent = getIntent();
    setResult(RESULT_CANCELED, loIntent);
    finish();
  }

  public void onCBSelect(View view) {
    Intent loIntent = new Intent(getApplication(), SelectSpeech.class);
    loIntent.putExtra("CallType", "Select");
    loIntent.putExtra("SpeechID", iiSpeechID);
    startActivityForResult(loIntent, iiSelectSpeech);
  }
  
  public void onIBMemberSearch(View view) {
    // Kept so a cancelled member pick can put the typed name and the picked member back (see
    // onActivityResult).
    isSpeakerBeforeChange = ioName.getText().toString();
    iiSpeakerBeforeChange = iiSpeakerID;
    // Clearing a picked member's name fires the TextWatcher, which resets iiSpeakerID to 0; the
    // saved iiSpeakerBeforeChange lets a cancelled pick restore it.
    ioName.setText("");
    Intent loIntent = new Intent(getApplication(), MemberActivity.class);
    loIntent.putExtra("CallType", "Select");
    loIntent.putExtra("MemberID", iiSpeakerID);
    startActivityForResult(loIntent, iiEditSpeaker);    
  }
  
  @Override
  protected void onCreate(Bundle aoState) {
    super.onCreate(aoState);
    setContentView(R.layout.activity_quick_entry);
    ioDB = ((ObdeLin)getApplication()).ioDB;
    ioPrefs = ((ObdeLin)getApplication()).iPrefs;
    iEditor = ioPrefs.edit();
    ioSpeech = (TextView)findViewById(R.id.quick_entry_speech);
    ioName = (EditText)findViewById(R.id.quick_entry_name);
    ioBlueCheckBox = (CheckBox)findViewById(R.id.quick_edit_bluelight);
    ioSoundCheckBox = (CheckBox)findViewById(R.id.quick_edit_use_sound);
    ioMeetings = (Spinner)findViewById(R.id.quick_edit_meetings);
    Bundle loExtra = getIntent().getExtras();
    iiMeetingID = loExtra.getInt("MeetingID");
    String lsSpeechSelect = getString(R.string.quick_entry_select_speech);
    String lsTermSpeech = ioPrefs.getString("TermSpeech", getString(R.string.term_speech));
    lsSpeechSelect = String.format(lsSpeechSelect, lsTermSpeech);
    Button loCBSelectSpeech = (Button)findViewById(R.id.quick_entry_select_speech);
    loCBSelectSpeech.setText(lsSpeechSelect);    
    // The last speech is remembered across runs in QESpeechID and QETMSpeech, which
    // onActivityResult writes.
    iiSpeechID = ioPrefs.getInt("QESpeechID", 0);
    ibTMSpeech = ioPrefs.getBoolean("QETMSpeech", false);
    if (iiSpeechID > 0) {
      String lsTable, lsColumn;
      // TM speeches are labelled by project_name in TMSpeech; all others by name in custom.
      if (ibTMSpeech) {
        lsTable = "TMSpeech";
        lsColumn = "project_name";
      }
      else {
        lsTable = "custom";
        lsColumn = "name";
      }
      Cursor loSpeech = ioDB.query(lsTable, new String[] { lsColumn }, "_id = ?", 
          new String[] { String.valueOf(iiSpeechID) }, null, null, null, null);
      // If the row no longer exists, the label stays unset but iiSpeechID is kept.
      if (loSpeech.moveToFirst()) {
        isSpeechName = loSpeech.getString(0);
        ioSpeech.setText(isSpeechName);
      }
      loSpeech.close();
    }
    // Blue light defaults to on and is saved on every click; the sound box is not stored here.
    ioBlueCheckBox.setChecked(ioPrefs.getBoolean("QEBlueLight", true));
    ioBlueCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean lbChecked = ioBlueCheckBox.isChecked();
        iEditor.putBoolean("QEBlueLight", lbChecked);
        iEditor.commit();
      }
    });

    // Any key event drops a picked member, even one that does not change the text. Returning false
    // lets the field still handle the key.
    ioName.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        memberChanged();
        return false;
      }
    });
    
    ioName.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        isSpeakerBeforeChange = ioName.getText().toString();        
      }
      @Override
      public void afterTextChanged(Editable s) {
        // Runs only while a member is linked. It unlinks when the text changes other than in case:
        // a picked "Smith" edited to "SMITH" stays linked, while "Smyth" unlinks. Edits that start
        // from an empty field never unlink.
        if (iiSpeakerID > 0) {
          isSpeakerAfterChange = ioName.getText().toString();
          if (isSpeakerBeforeChange.length() > 0) {
            if (!isSpeakerAfterChange.equalsIgnoreCase(isSpeakerBeforeChange)) {
              memberChanged();
            }
          }
        }
      }
    });

    ioMeetings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID) {
        int liMeetingID = iiMeetingsID[aiPosition];
        if (liMeetingID != iiMeetingID) {
          iiMeetingID = liMeetingID;
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {        
      }
    });    
    
    // setSpinner selects the entry for iiMeetingID, and the listener copies the selected id back.
    // When no entry matches, the first meeting is selected and its id is used.
    setSpinner();    
  }

  /**
   * Unlinks the member and unlocks both flag boxes so the user can set them; it does nothing when
   * no member is linked.
   */
  private void memberChanged() {
    if (iiSpeakerID > 0) {
      iiSpeakerID= 0;
      ioBlueCheckBox.setEnabled(true);
      ioSoundCheckBox.setEnabled(true);
    }
  }

  @SuppressLint("SimpleDateFormat")
  private void createDefaultMeeting() {
    // Today's device date as yyyy-MM-dd text, matched against mdate.
    SimpleDateFormat loTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
    String lsToday = loTimeFormat.format(new Date());
    String lsName = getString(R.string.meeting_quick_entry);
    // Reuses a meeting with the quick-entry name and today's date, so this path creates at most
    // one such meeting per day.
    SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from meeting where name='" + lsName + "' and mdate ='" + lsToday + "'");
    long llCount = loSQL.simpleQueryForLong();
    if (llCount > 0) {
      iiMeetingID = (int)ioDB.compileStatement("select _id from meeting where name='" + lsName + "' and mdate ='" + lsToday + "'").simpleQueryForLong();
    }
    else {
      ContentValues loValues = new ContentValues();
      loValues.put("name", lsName);
      loValues.put("mdate", lsToday);
      try {
        // If the insert throws, iiMeetingID stays 0 and the slot is saved with meeting_id 0.
        iiMeetingID = (int)ioDB.insertOrThrow("meeting", null, loValues);
      } catch (Exception e) {
        Log.e("TUS", "Error", e);
        TUSUtil.WriteLogCat();
      }      
    }
  }

  private void setSpinner() {
    String[] lsMeetingsName;
    String[] lsColumns = { "_id", "mdate", "name" };
    Cursor loCursor = ioDB.query("meeting", lsColumns, null, null, null, null, "mdate, name", null);
    int liIndex = 0;
    int liID;
    // With no meetings, both arrays are empty, the spinner shows nothing, and iiMeetingID is
    // unchanged.
    int liRows = loCursor.getCount();
    lsMeetingsName = new String[liRows];
    iiMeetingsID = new int[liRows];
    loCursor.moveToFirst();
    String lsDate;
    String lsName;
    for (int i=0; i<liRows; i++) {
      liID = loCursor.getInt(0);
      lsDate = loCursor.getString(1);
      lsName = loCursor.getString(2);
      if (iiMeetingID == liID) {
        liIndex = i;
      }
      // Each label reads "date : name".
      lsMeetingsName[i] = lsDate + " : " + lsName;
      iiMeetingsID[i] = liID;
      loCursor.moveToNext();
    }
    loCursor.close();
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsMeetingsName);  
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ioMeetings.setAdapter(spinnerArrayAdapter);
    ioMeetings.setSelection(liIndex, true);      
  }
  
  /**
   * A picked member's sound and blue-light flags come from the member row, so both boxes are
   * locked. A cancelled pick restores the earlier name and member.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (RESULT_OK == resultCode) {
      Bundle loExtra = data.getExtras();
      switch(requestCode) {
        case iiEditSpeaker:
          // The member picker's MemberID is taken as is. A value of 0 or less leaves the name
          // blank, since onIBMemberSearch cleared it.
          iiSpeakerID = loExtra.getInt("MemberID");
          if (iiSpeakerID > 0) {
            ioName.setText(loExtra.getString("MemberName"));
            Cursor loSpeaker = ioDB.query("member", new String[] { "use_sound", "use_blue_light" }, "_id = ?", 
                new String[] { String.valueOf(iiSpeakerID) }, null, null, null, null);
            if (loSpeaker.moveToFirst()) {
              // A stored flag of 1 ticks its box; any other value clears it.
              if (1 == loSpeaker.getInt(0)) {
                ioSoundCheckBox.setChecked(true);
              }
              else {
                ioSoundCheckBox.setChecked(false);
              }
              if (1 == loSpeaker.getInt(1)) {
                ioBlueCheckBox.setChecked(true);
              }
              else {
                ioBlueCheckBox.setChecked(false);
              }
              ioBlueCheckBox.setEnabled(false);
              ioSoundCheckBox.setEnabled(false);
            }
            loSpeaker.close();
          }
          break;
        case iiSelectSpeech:
          // The chosen speech is stored so the next run starts with it.
          iiSpeechID = loExtra.getInt("SpeechID");
          ibTMSpeech = loExtra.getBoolean("TMSpeech");
          isSpeechName = loExtra.getString("SpeechName");
          ioSpeech.setText(isSpeechName);
          iEditor.putInt("QESpeechID", iiSpeechID);
          iEditor.putBoolean("QETMSpeech", ibTMSpeech);
          iEditor.commit();
          break;
      }
    }
    else {
      // Only a cancelled member pick restores anything; a cancelled speech pick changes nothing.
      if (iiEditSpeaker == requestCode) {
        ioName.setText(isSpeakerBeforeChange);
        // Clearing the field dropped the picked member; it comes back, with its boxes locked.
        if (iiSpeakerBeforeChange > 0) {
          iiSpeakerID = iiSpeakerBeforeChange;
          ioBlueCheckBox.setEnabled(false);
          ioSoundCheckBox.setEnabled(false);
        }
      }
    }
  }
  
  public void saveQuickEdit() {
    String lsSpeaker = ioName.getText().toString();
    // A blank or all-space name is saved as "No " followed by the speaker term.
    if (lsSpeaker.trim().length() == 0) {
      lsSpeaker = "No " + ioPrefs.getString("TermSpeaker", getString(R.string.term_speaker));
    }
    int liBlueLight, liSound;
    if (ioBlueCheckBox.isChecked()) {
      liBlueLight = 1;
    }
    else {
      liBlueLight = 0;
    }
    if (ioSoundCheckBox.isChecked()) {
      liSound = 1;
    }
    else {
      liSound = 0;
    }
    // An unlinked name is matched exactly against last_name among members with status Q. Example:
    // typed "Ann", stored sound 1 and blue 0, boxes sound 1 and blue 1, so the row is updated.
    // When nothing matches, a new Q member is inserted with the name and both flags.
    if (iiSpeakerID == 0) {
      Cursor loSpeaker = ioDB.query("member", new String[] { "_id", "use_sound", "use_blue_light" }, 
          "status = 'Q' and last_name = ?", new String[] { lsSpeaker }, null, null, null, null);
      int liDbBlueLight, liDbSound;
      ContentValues loMemberValues = new ContentValues();
      loMemberValues.put("use_blue_light", liBlueLight);
      loMemberValues.put("use_sound", liSound);
      if (loSpeaker.moveToFirst()) {
        iiSpeakerID = loSpeaker.getInt(0);
        liDbSound = loSpeaker.getInt(1);
        liDbBlueLight = loSpeaker.getInt(2);
        if (liBlueLight != liDbBlueLight || liSound != liDbSound) {
          ioDB.update("member", loMemberValues, "_id = " + iiSpeakerID, null);
        }
      }
      else {
        loMemberValues.put("last_name", lsSpeaker);
        loMemberValues.put("status", "Q");
        try {
          iiSpeakerID = (int)ioDB.insertOrThrow("member", null, loMemberValues);
        } catch (Exception e) {
          Log.e("TUS", "Error", e);
          TUSUtil.WriteLogCat();
        }
      }
      loSpeaker.close();
    }
    // Stays 0 if the slot insert throws; the caller still gets RESULT_OK.
    int liSlotID = 0;
    ContentValues loSlotValues = new ContentValues();
    loSlotValues.put("meeting_id", iiMeetingID);
    loSlotValues.put("speaker_id", iiSpeakerID);
    loSlotValues.put("speech_id", iiSpeechID);
    try {
      liSlotID = (int)ioDB.insertOrThrow("slot", null, loSlotValues);
    } catch (Exception e) {
      Log.e("TUS", "Error", e);
      TUSUtil.WriteLogCat();
    }
    // The caller receives the slot and meeting ids, the speaker text as saved, and the speech
    // name.
    Intent loIntent = getIntent();
    loIntent.putExtra("SlotID", liSlotID);
    loIntent.putExtra("MeetingID", iiMeetingID);
    loIntent.putExtra("Speaker", lsSpeaker);
    loIntent.putExtra("SlotDetail", isSpeechName);
    setResult(RESULT_OK, loIntent);
    finish();
  }
}
