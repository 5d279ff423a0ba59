/*
 * Edits one row of the "custom" table: it creates a new row, or changes or deletes an existing
 * one, then finishes with a result telling the caller whether data changed. onCreate reads
 * "CallType" and "SpeechID" from the launching intent, wires up the fields and calls
 * populateActivity. populateActivity fills the form from the stored row and keeps those values in
 * fields so they can be compared later. Each time field is checked against ioTimePattern when it
 * loses focus. speechSave checks that the name is unique and that a time is set before inserting
 * or updating. Deletion is refused while any "slot" row refers to the speech.
 */
package com.obdelin.obdelin;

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
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//============================================================================
//Class CustomSpeechEdit
//============================================================================

public class CustomSpeechEdit extends Activity {

    /**
     * True when launched with CallType "New". In that case ilSpeechID stays 0 and the stored-value
     * fields are never loaded.
     */
    private boolean ibNew;

    /**
     * _id of the row being edited. It is used by the row query, the update, the delete and the
     * slot count in canDelete.
     */
    private long ilSpeechID;

    /**
     * Name as loaded by populateActivity. speechSave compares the form against this and the other
     * loaded values to decide whether an update is needed.
     */
    private String isName;  
    private String isSegType;
    
    /**
     * Stored form of the auto-reset box: 0 for off, anything else for on.
     */
    private int iiAutoReset;  
    private int iiSegNum;   
    private int iiGreenSeconds;   
    private int iiAmberSeconds;   
    private int iiRedSeconds;
       
    private EditText ioName;
    private EditText ioSegType;
    private EditText ioSegNum;
    private EditText ioGreen;
    private EditText ioAmber;
    private EditText ioRed;
    private CheckBox ioAutoReset;

    private SQLiteDatabase ioDB;
    private SharedPreferences iPrefs;
    
    /**
     * Column order fixes the indexes 1 to 7 read in populateActivity.
     */
    private static final String[] isColumns = {"_id", 
                                                "name",
                                                "segment_type",
                                                "segment_num",
                                                "green_seconds",
                                                "amber_seconds",
                                                "red_seconds",
                                                "autoreset"};
    
    /**
     * The activity itself, kept so the focus listeners can build dialogs with it as their context.
     */
    private Context ioThis;  
    
    /**
     * Accepts [[h:]m:]s. Seconds are 0 to 59 in one or two digits. Minutes before a colon are
     * optional, 0 to 59. Hours are optional, 0 to 23, and allowed only when minutes are present.
     * For example, "45", "2:05" and "1:02:03" match, while "60", "24:00:00" and "1:2:3:4" do not.
     */
    private static final Pattern ioTimePattern = Pattern.compile("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$");
         
  //--------------------------------------------
  //%%EVENT: confirmDelete
  //--------------------------------------------
    private void confirmDelete() {
        
    // Prompt for confirmation   
        String lsSpeech = ((ObdeLin)getApplication()).iPrefs.getString("TermSpeech", getString(R.string.term_speech));
        
        // The edit_confirm_delete string is a format whose argument is the user's preferred word
        // for a speech.
        String lsMsg = String.format(getString(R.string.edit_confirm_delete), lsSpeech);
        AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
        loBuilder.setTitle(getString(R.string.edit_delete) + "?");
        loBuilder.setMessage(lsMsg);
        // Not cancelable, so only Yes or No closes the dialog.
        loBuilder.setCancelable(false);
        loBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
         
            // Delete the custom speech
                ioDB.delete("custom", "_id = " + ilSpeechID, null);
                // After the row is deleted, the result carries DataChanged true, which makes the
                // list query again.
                Intent loIntent = getIntent();
                loIntent.putExtra("DataChanged", true);
                setResult(Activity.RESULT_OK, loIntent);
                finish();
            }
        });
        loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            // No only closes the dialog and leaves the edit screen open.
            public void onClick(DialogInterface dialog, int id) { }
        });

        AlertDialog loAlert = loBuilder.create();
        loAlert.show(); 
    }

    //--------------------------------------------
    //Method populateActivity
    //--------------------------------------------
    private void populateActivity() {
        
        
        // A new speech gets an empty form with auto-reset off. Revert on a new speech does the
        // same.
        if(ibNew) {   
            ioName.setText("");
            ioSegType.setText("");
            ioSegNum.setText("");
            ioGreen.setText("");
            ioAmber.setText("");
            ioRed.setText("");
            ioAutoReset.setChecked(false);
        } else {      
            // Selects the single row with this _id. moveToFirst expects that row to exist.
            Cursor loCursor = ioDB.query("custom", isColumns, 
                    "_id = " + ilSpeechID, null, null, null,
                    "name", null);  
            loCursor.moveToFirst();   
        
        // Populate the fields   
            isName = loCursor.getString(1);
            // Column indexes follow isColumns: 1 name, 2 segment type, 3 segment number, 4 to 6
            // green, amber and red seconds, 7 autoreset.
            isSegType = loCursor.getString(2);
            iiSegNum = loCursor.getInt(3);
            iiGreenSeconds = loCursor.getInt(4);
            iiAmberSeconds = loCursor.getInt(5);
            iiRedSeconds = loCursor.getInt(6);
            iiAutoReset = loCursor.getInt(7);

            ioName.setText(isName);
            ioSegType.setText(isSegType);
            ioSegNum.setText(Long.toString(iiSegNum));
                      
            // Stored seconds are shown as the text TUSUtil.IntToTime returns. speechSave turns the
            // text back into seconds with TUSUtil.TimeToInt.
            String lsGreen = TUSUtil.IntToTime(iiGreenSeconds);
            String lsAmber = TUSUtil.IntToTime(iiAmberSeconds);
            String lsRed = TUSUtil.IntToTime(iiRedSeconds);
      
            ioGreen.setText(lsGreen);
            ioAmber.setText(lsAmber);
            ioRed.setText(lsRed);
                
            // Any nonzero stored value ticks the box.
            if(iiAutoReset == 0) {
                ioAutoReset.setChecked(false);}
            else {ioAutoReset.setChecked(true);}
            loCursor.close();
        }
    }
    
    //-------------------------------------------------
    //Method ValidateTime
    //-------------------------------------------------
    private boolean ValidateTime(String asTime) {
        // Empty text counts as valid, so a time may be left blank. Any other text must match the
        // whole pattern, because matches() needs the full string to fit.
        boolean lbRTC = false;
        
        if(asTime.length() == 0)
            {lbRTC = true;}
        else {
            Matcher loMatcher = ioTimePattern.matcher(asTime);
            if(loMatcher.matches())
                {lbRTC = true;}
        }
        return lbRTC;
    }
    
    
  //--------------------------------------------
  //%%EVENT: onIBDelete
  //--------------------------------------------
    public void onIBDelete(View aoCurrView) {
        
    // Prompt for confirmation before deleting the custom speech unless it's in use
        if(canDelete())
            {confirmDelete();}
        else {
            String lsFormat = this.getResources().getString(R.string.custom_edit_in_use);
            // The custom_edit_in_use format takes the speech term in lower case.
            String lsMsg = String.format(lsFormat, iPrefs.getString("TermSpeech", getString(R.string.term_speech)).toLowerCase());
            Toast.makeText(getApplicationContext(), lsMsg, Toast.LENGTH_LONG).show();
        }
    }
 
    //--------------------------------------------
    //%%EVENT: onIBSave
    //--------------------------------------------
    public void onIBSave(View aoCurrView) {
        speechSave();
    }
    
    //--------------------------------------------
    //%%EVENT: onIBRevert
    //--------------------------------------------
    public void onIBRevert(View aoCurrView) {
        // Reloads the form from the database and throws away unsaved edits. For a new speech it
        // clears the form.
        populateActivity();
    }
    
    //--------------------------------------------
    //%%EVENT: onIBCancel
    //--------------------------------------------
    public void onIBCancel(View aoCurrview) {   
        // Set the resultCode to canceled
        Intent loIntent = getIntent();

        // A cancelled result makes the list skip its query.
        setResult(Activity.RESULT_CANCELED, loIntent);
        finish();
    }  
        
    //--------------------------------------------
    //%%EVENT: onCreate
    //--------------------------------------------
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        ioThis = this;
        iPrefs = ((ObdeLin)getApplication()).iPrefs;
        setContentView(R.layout.activity_custom_speech_edit);
        ioDB = ((ObdeLin)getApplication()).ioDB;
        this.setTitle("Edit " + iPrefs.getString("TermSpeech", getString(R.string.term_speech)));
          
    // Get and process the parameters passed from the activity that called this activity
        Bundle loExtra = getIntent().getExtras();
        // Any CallType other than "New" is treated as an edit, and SpeechID is read from the
        // extras.
        String lsCallType = loExtra.getString("CallType");
        if(lsCallType.equals("New"))
            {ibNew = true;}
        else {ilSpeechID = loExtra.getLong("SpeechID");}  
        
    // Wire up the EditText fields
        ioName = (EditText) findViewById(R.id.custom_edit_name);
        
        // The segment type and number fields and their labels are hidden. speechSave stores fixed
        // values for them instead.
        final TextView loSegTypeLabel = (TextView) findViewById(R.id.label_custom_edit_segtype);
        final TextView loSegNumLabel = (TextView) findViewById(R.id.label_custom_edit_segnum);
        ioSegType = (EditText) findViewById(R.id.custom_edit_segtype);
        ioSegNum = (EditText) findViewById(R.id.custom_edit_segnum);
              
    // Hide the labels and associated fields
        ioSegType.setVisibility(View.GONE);
        ioSegNum.setVisibility(View.GONE);                                 
        loSegTypeLabel.setVisibility(View.GONE);                                 
        loSegNumLabel.setVisibility(View.GONE);                                       
        
        ioGreen = (EditText) findViewById(R.id.custom_edit_green);
        ioGreen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View aoCurrView, boolean abHasFocus) {
            
                // The check runs only when focus leaves the field. The dialog's OK button puts
                // focus back on the field so the time can be corrected.
                if(!abHasFocus) {
                    if(!ValidateTime(ioGreen.getText().toString())) {
                       
                        AlertDialog.Builder loBuilder = new AlertDialog.Builder(ioThis);
                        loBuilder.setMessage(R.string.custom_edit_invalid_time);
                        loBuilder.setIcon(android.R.drawable.ic_dialog_info);
                        loBuilder.setTitle(R.string.app_name);    
                        loBuilder.setCancelable(false);
                        loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ioGreen.requestFocus();
                            }});
                        AlertDialog loAlert = loBuilder.create();
                        loAlert.show();                 
                    }
                }
            }
        });

        ioAmber = (EditText) findViewById(R.id.custom_edit_amber);
        // Same focus check as the green field, applied to the amber time.
        ioAmber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View aoCurrentView, boolean abHasFocus) {
            
                if(!abHasFocus){
                    if(!ValidateTime(ioAmber.getText().toString())) {
                       
                        AlertDialog.Builder loBuilder = new AlertDialog.Builder(ioThis);
                        loBuilder.setMessage(R.string.custom_edit_invalid_time);
                        loBuilder.setIcon(android.R.drawable.ic_dialog_info);
                        loBuilder.setTitle(R.string.app_name);    
                        loBuilder.setCancelable(false);
                        loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ioAmber.requestFocus();
                            }});
                        AlertDialog loAlert = loBuilder.create();
                        loAlert.show();                    
                    }
                }
            }
        });

        ioRed = (EditText) findViewById(R.id.custom_edit_red);
        // Same focus check as the green field, applied to the red time.
        ioRed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View aoCurrentView, boolean abHasFocus) {
            
                if(!abHasFocus){
                    if(!ValidateTime(ioRed.getText().toString())) {
                       
                        AlertDialog.Builder loBuilder = new AlertDialog.Builder(ioThis);
                        loBuilder.setMessage(R.string.custom_edit_invalid_time);
                        loBuilder.setIcon(android.R.drawable.ic_dialog_info);
                        loBuilder.setTitle(R.string.app_name);    
                        loBuilder.setCancelable(false);
                        loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ioRed.requestFocus();
                            }});
                        AlertDialog loAlert = loBuilder.create();
                        loAlert.show();                  
                    }
                }
            }
        });
             
        ioAutoReset	= (CheckBox) findViewById(R.id.custom_edit_autoreset);
        
        // A new speech has no stored row to delete, so the button is disabled and shows its
        // disabled image.
        if(ibNew) {
            ImageButton loDelete = (ImageButton) findViewById(R.id.edit_delete);
            loDelete.setEnabled(false);
            loDelete.setImageResource(R.drawable.button_delete_disabled);
        }
        
    // Now go populate the activity
        populateActivity();
    }
    
    
    //------------------------------------------------------------
    //Method canDelete
    //-----------------------------------------------------------
    private boolean canDelete() {
        // Deleting is allowed only when no slot row has this speech's id. A count of 1 or more
        // returns false.
        boolean lbRTC = true;
        
        String lsSQL = "select count(*) from slot where speech_id = " + ilSpeechID;
        SQLiteStatement loSQL = ioDB.compileStatement(lsSQL);
        long llCount = loSQL.simpleQueryForLong();
        loSQL.close();
        
        if(0 < llCount)
            {lbRTC = false;}
        
        return lbRTC;
        
    }

    //------------------------------------------------------------
    //Method speechSave
    //-----------------------------------------------------------
    public void speechSave () {
        String lsName = ioName.getText().toString();
        
        if(ioSegNum.getText().toString().length() > 0)
            {Integer.parseInt(ioSegNum.getText().toString());}
        
        // Each time is read from the form and converted to seconds by TUSUtil.TimeToInt.
        int liGreenSeconds = TUSUtil.TimeToInt(ioGreen.getText().toString());
        int liAmberSeconds = TUSUtil.TimeToInt(ioAmber.getText().toString());
        int liRedSeconds = TUSUtil.TimeToInt(ioRed.getText().toString());
        
        int liAutoReset;
        if(ioAutoReset.isChecked())
            {liAutoReset = 1;}
        else {liAutoReset = 0;}

    // The segment fields are hidden, so fixed values are saved
        String lsSegType = "";
        // Fixed values are used because the segment fields are hidden. For a stored row with other
        // segment values, these values count as a change.
        int liSegNum = 1;
           
    // Validate that a unique name has been entered
        long llCount = 0;
        // The uniqueness query runs only for a non-empty name. For an edit, it runs only when the
        // name differs from the stored one by more than case. A rename that only changes case
        // therefore keeps llCount at 0 and is accepted.
        if(lsName.length() > 0) {
            if(ibNew || (!lsName.equalsIgnoreCase(isName.toLowerCase()))) {
                String lsSQL = "select count(*) from custom where name=?";
                SQLiteStatement loSQL = ioDB.compileStatement(lsSQL);
                // The name is passed as a bound parameter rather than placed in the SQL text.
                loSQL.bindString(1, lsName);
                llCount = loSQL.simpleQueryForLong();
                loSQL.close();
            }
        }
    
        // Saving needs a non-empty name, no existing row with that name, and at least one of the
        // three times above zero. For example, all three times blank or zero leads to the no-time
        // message.
        if((lsName.length() > 0) && (0 == llCount) && (liGreenSeconds > 0 || liAmberSeconds > 0 || liRedSeconds > 0)) {
        // Save the change and set resultCode to OK to indicate data changes were made
            boolean lbChanged = false;
            // For an edit, each value to be saved is compared with the loaded one. If none differ,
            // no update is run and the result carries DataChanged false.
            if (!ibNew) {
            	if (!lsName.equals(isName) 
            		|| !lsSegType.equals(isSegType)
            		|| liSegNum != iiSegNum
            		|| liGreenSeconds != iiGreenSeconds
            		|| liAmberSeconds != iiAmberSeconds
            		|| liRedSeconds != iiRedSeconds
            		|| liAutoReset != iiAutoReset)
            		lbChanged = true;
            }
            
            ContentValues loValues = new ContentValues(); 
            loValues.put("name", lsName);
            loValues.put("segment_num", liSegNum);
            loValues.put("segment_type", lsSegType); 
            loValues.put("green_seconds", liGreenSeconds);
            loValues.put("amber_seconds", liAmberSeconds);
            loValues.put("red_seconds", liRedSeconds);
            loValues.put("autoreset", liAutoReset);
                    
            // If the insert of a new row throws, the error is logged and lbChanged stays false,
            // but the screen still finishes with RESULT_OK.
            if(ibNew) {
                if(lsName.length() > 0) {
                    try {
                        ioDB.insertOrThrow("custom", null, loValues);
                        lbChanged = true;
                    } catch(Exception ex) {
                        Log.e("TUS", "Error", ex);
                        TUSUtil.WriteLogCat();
                    }
                }
            }
            else {
            	if (lbChanged) 
            		ioDB.update("custom", loValues, "_id = " + ilSpeechID, null);
            }

            Intent loIntent = getIntent();
            loIntent.putExtra("DataChanged", lbChanged);
            setResult(Activity.RESULT_OK, loIntent);
            finish();

        } else {  // Error condition
            AlertDialog.Builder loBuilder = new AlertDialog.Builder(CustomSpeechEdit.this);
            
            // The message is chosen in the same order as the save conditions: an empty name first,
            // then a duplicate name, and otherwise no nonzero time.
            if (lsName.length() == 0) 
            	loBuilder.setMessage(R.string.custom_edit_no_name);
            else if (llCount != 0) 
            	loBuilder.setMessage(R.string.custom_edit_name_exists);
            else 
            	loBuilder.setMessage(R.string.custom_edit_no_time);
            	
            loBuilder.setIcon(android.R.drawable.ic_dialog_info);
            loBuilder.setTitle(R.string.app_name);    
            loBuilder.setCancelable(false);
            loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                // OK only closes the dialog, so the form stays open for correction.
                public void onClick(DialogInterface dialog, int id) {
                    //do nothing     
                }});
            AlertDialog loAlert = loBuilder.create();
            loAlert.show();
        }
    }
    
    //------------------------------------------------------------
    //Method onBackPressed
    //-----------------------------------------------------------
    @Override
    public void onBackPressed() { 
        // Set the resultCode to canceled
        Intent loIntent = getIntent();

        // Back is treated like Cancel, so the list does not query again.
        setResult(Activity.RESULT_CANCELED, loIntent);
        super.onBackPressed();
    }
    
  
}
