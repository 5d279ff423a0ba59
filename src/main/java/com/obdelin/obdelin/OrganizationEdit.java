/*
 * Edits one organization row, or creates one when started with CallType "New", and reports back to
 * the caller through the activity result. onCreate takes the database and preferences from the
 * application object, then fills the name field and the active box from the row, or blanks them in
 * new mode. canDelete counts member_organization and meeting rows for the organization id and
 * stores in isNoDeleteReason which table blocked it. Both the delete button and unticking the
 * active box use that reason to build their message. Save, a confirmed delete, cancel and back
 * each finish the activity, and the DataChanged extra tells the caller whether the table was
 * written.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class OrganizationEdit extends Activity {
  /**
   * Row id being edited; stays 0 in new mode until organizationSave inserts, which lets the
   * checkbox listener skip the in-use check.
   */
  private int iiOrgID;
  private EditText ioName;
  private CheckBox ioActiveCheckBox;
  private SQLiteDatabase ioDB;
  private SharedPreferences ioPrefs;
  private SharedPreferences.Editor iEditor;
  /**
   * Set only when CallType is "New"; it selects insert or update in organizationSave and blank or
   * loaded fields in populateActivity.
   */
  private boolean ibNew;
  /**
   * Last name and status read from the row; organizationSave compares the edited values against
   * them to decide whether anything changed. They are set only for an existing row.
   */
  private String isName;
  private String isStatus;
  /**
   * Column order matters: populateActivity reads the name at index 1 and the status at index 2.
   */
  private static final String[] isColumns = { "_id", "name", "status" };

  public void onIBDelete(View view) {
    // canDelete has to run first, because it sets isNoDeleteReason, which the else branch reads.
    if (canDelete()) {
      confirmDelete();
    }
    else {
      String lsFormat = getResources().getString(R.string.organizaton_edit_name_in_use);
      String lsMsg;
      // The format gets three values: the lowercased term for whatever blocks the delete, the
      // lowercased organization term, and the action word. Each term comes from preferences and
      // falls back to a string resource.
      if (isNoDeleteReason.equals("Member")) {
        lsMsg = String.format(lsFormat,
                              ioPrefs.getString("TermMembers", getString(R.string.term_members)).toLowerCase(),
                              ioPrefs.getString("TermOrganization", getString(R.string.term_organization)).toLowerCase(),
                              "deleted");
      }
      else {
        lsMsg = String.format(lsFormat,
                              ioPrefs.getString("TermMeetings", getString(R.string.term_meetings)).toLowerCase(),
                              ioPrefs.getString("TermOrganization", getString(R.string.term_organization)).toLowerCase(),
                              "deleted");        
      }
      Toast.makeText(getApplicationContext(), lsMsg, Toast.LENGTH_LONG).show();
    }
  }
  
  public void onIBSave(View view) {
    organizationSave();
  }
  
  /**
   * Reloads the stored row, or blanks the form in new mode, so unsaved edits are dropped.
   */
  public void onIBRevert(View view) {
    populateActivity();
  }
  
  public void onIBCancel(View view) {
    Intent loIntent = getIntent();
    setResult(RESULT_CANCELED, loIntent);
    finish();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_organization_edit);
    ioDB = ((ObdeLin)getApplication()).ioDB;
    ioPrefs = ((ObdeLin)getApplication()).iPrefs;
    iEditor = ioPrefs.edit();
    setTitle("Edit " + ((ObdeLin)getApplication()).iPrefs.getString("TermOrganization", "Club"));
    Bundle loExtra = getIntent().getExtras();
    String lsCallType = loExtra.getString("CallType");
    ioName = (EditText)findViewById(R.id.organization_edit_name);
    ioActiveCheckBox = (CheckBox)findViewById(R.id.organization_edit_status);
    // Any other CallType loads OrganizationID from the extras.
    if (lsCallType.equals("New")) { 
      ImageButton loDelete = (ImageButton) findViewById(R.id.edit_delete);
      ibNew = true;
      loDelete.setEnabled(false);
      loDelete.setImageResource(R.drawable.button_delete_disabled);
    }
    else {
      iiOrgID = loExtra.getInt("OrganizationID");
    }
    // The form is filled before the listener is attached, so setting the box from the row does not
    // trigger the in-use check.
    populateActivity();    
    ioActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // In new mode the id is 0, so unticking is always allowed.
        if (iiOrgID > 0) {
          if (!canDelete()) {
            // Ticking always passes. Unticking an organization that is still in use is undone by
            // re-ticking the box. That re-tick calls the listener again with isChecked true, so it
            // does nothing more.
            if (!isChecked) {
              ioActiveCheckBox.setChecked(true);
              String lsFormat = getResources().getString(R.string.organizaton_edit_name_in_use);
              String lsMsg = String.format(lsFormat,
                                           (isNoDeleteReason.equals("Member") ? ioPrefs.getString("TermMembers", getString(R.string.term_members))
                                              : ioPrefs.getString("TermMeetings", getString(R.string.term_meetings))).toLowerCase(),
                                           ioPrefs.getString("TermOrganization", getString(R.string.term_organization)).toLowerCase(),
                                           "deactivated");
              Toast.makeText(getApplicationContext(), lsMsg, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    });            
  }

  /**
   * Members are checked before meetings, and meetings only when there are no members. With 2
   * member links and 5 meetings, the method returns false with reason "Member". When both counts
   * are 0 it returns true and leaves the reason as it was.
   */
  public boolean canDelete() {
    boolean lbRTC = true;
    SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from member_organization where organization_id = " + iiOrgID);
    long llCount = loSQL.simpleQueryForLong();
    loSQL.close();
    if (llCount > 0) {
      isNoDeleteReason = "Member";
      lbRTC = false;
    }
    if (lbRTC) {
      loSQL = ioDB.compileStatement("select count(*) from meeting where organization_id = " + iiOrgID);
      llCount = loSQL.simpleQueryForLong();
      loSQL.close();
      if (llCount > 0) {
        isNoDeleteReason = "Meeting";
        lbRTC = false;
      }
    }    
    return lbRTC;
  }
  
  private void populateActivity() {
    if (ibNew) {
      ioName.setText("");
      ioActiveCheckBox.setChecked(true);
    }
    else {
      Cursor loCursor;
      // moveToFirst is not checked, so a row with iiOrgID has to exist.
      loCursor = ioDB.query("organization", isColumns, "_id = " + iiOrgID, null, null, null, "name", null);
      loCursor.moveToFirst();
      isName = loCursor.getString(1);
      isStatus = loCursor.getString(2);
      ioName.setText(isName);
      // "A" in any case ticks the box; every other status clears it.
      if (isStatus.equalsIgnoreCase("A")) {
        ioActiveCheckBox.setChecked(true);
      }
      else {
        ioActiveCheckBox.setChecked(false);        
      }
      loCursor.close();
    }    
  }
  
  /**
   * Empty until canDelete fails; after that it holds "Member" or "Meeting".
   */
  private String isNoDeleteReason = "";

  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          //Yes button clicked
          int liPrevOrg = ioPrefs.getInt("PreviousOrganization", 0);
          // The remembered previous organization is reset to 0 when it is this one, so the
          // preference does not point at a deleted row.
          if (liPrevOrg == iiOrgID) {
            iEditor.putInt("PreviousOrganization", 0);
            iEditor.commit();
          }
          ioDB.delete("organization", "_id = " + iiOrgID, null);
          Intent loIntent = getIntent();
          // DataChanged true tells the caller that the table changed.
          loIntent.putExtra("DataChanged", true);
          setResult(RESULT_OK, loIntent);
          finish();
          break;
        // Falls through to default and does nothing; the dialog just closes.
        case DialogInterface.BUTTON_NEGATIVE:
          //No button clicked
        default:
          break;
      }
    }
  };

  private void confirmDelete() {
    String lsOrg = ((ObdeLin)getApplication()).iPrefs.getString("TermOrganization", 
        getString(R.string.term_organization)).toLowerCase();
    String lsMsg = String.format(getString(R.string.edit_confirm_delete), lsOrg);
    AlertDialog.Builder loAlertBuilder = new AlertDialog.Builder(this);
    loAlertBuilder.setTitle(getString(R.string.edit_delete) + "?");
    loAlertBuilder.setMessage(lsMsg);
    loAlertBuilder.setPositiveButton("Yes", dialogClickListener);
    loAlertBuilder.setNegativeButton("No", dialogClickListener);
    // Not cancelable, so only Yes or No closes it.
    loAlertBuilder.setCancelable(false);
    loAlertBuilder.show();
  }
  
  /**
   * Status is "A" when the box is ticked and "I" otherwise. The duplicate lookup runs only for a
   * non-empty name that is new or differs from the loaded name ignoring case. Example: loaded
   * "Chess", typed "chess": no lookup, llCount stays 0, and since the exact strings differ, the
   * row is updated with the new casing.
   */
  public void organizationSave() {
    String lsName = ioName.getText().toString();
    String lsStatus;
    if (ioActiveCheckBox.isChecked()) {
      lsStatus = "A";
    }
    else {
      lsStatus = "I";
    }
    long llCount = 0;
    if (lsName.length() > 0) {
      if (ibNew || !lsName.equalsIgnoreCase(isName.toLowerCase())) {
        SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from organization where name=?");
        loSQL.bindString(1, lsName);
        llCount = loSQL.simpleQueryForLong();       
      }    
    }
    // Proceeds only with a non-empty name that no other row already uses.
    if (lsName.length() > 0 && 0 == llCount) {
      boolean lbChanged = false;
      if (!ibNew) {
        // An existing row counts as changed when the name differs exactly, case included, or the
        // status differs.
        if (!lsName.equals(isName) || !lsStatus.equals(isStatus)) {
          lbChanged = true;
        }
      }
      ContentValues loValues = new ContentValues();
      loValues.put("name", lsName);
      loValues.put("status", lsStatus);
      if (ibNew) {
        try {
          // If the insert throws, the error is logged, lbChanged stays false, and the activity
          // still finishes with RESULT_OK.
          iiOrgID = (int)ioDB.insertOrThrow("organization", null, loValues);
          lbChanged = true;
        } catch (Exception e) {
          Log.e("TUS", "Error", e);
          TUSUtil.WriteLogCat();
        }
      }
      else {
        // An unchanged row is not written; the caller still gets RESULT_OK, with DataChanged
        // false.
        if (lbChanged) {
          ioDB.update("organization", loValues, "_id = " + iiOrgID, null);
        }        
      }
      Intent loIntent = getIntent();
      loIntent.putExtra("DataChanged", lbChanged);
      setResult(RESULT_OK, loIntent);
      finish();
    }
    else {
      AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
      if (lsName.length() == 0) {
        loBuilder.setMessage(R.string.organizaiton_edit_no_name);
      }
      // llCount can only be above 0 for a non-empty name, so at most one of the two messages is
      // set.
      if (llCount > 0) {
        loBuilder.setMessage(R.string.organizaiton_edit_name_exists);
      }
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

  @Override
  public void onBackPressed() {
    // The result is set before super.onBackPressed, which finishes the activity.
    Intent loIntent = getIntent();
    setResult(RESULT_CANCELED, loIntent);
    super.onBackPressed();
  }
}
