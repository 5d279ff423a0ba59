/*
 * Creates or edits one member record. onCreate reads the call type and member id from the
 * launching intent. populateActivity fills the name fields, the three flag boxes and, when
 * multiple organizations are in use, one generated checkbox per active organization. memberSave
 * validates the form, writes the member row and syncs its member_organization links. The values
 * loaded for an existing member are kept in fields so memberSave can tell whether anything
 * changed, and every exit returns the launching intent as the result.
 */
package com.obdelin.obdelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MemberEdit extends Activity
{
   /**
    * Starts from the preference and is switched off in onCreate when no active organization
    * exists, so the organization checkboxes and the rule that one must be ticked apply only when
    * there is something to tick.
    */
   private boolean ibMultOrg;
   /**
    * Number of active organizations found by the last populateActivity; memberSave reads
    * ioCheckBox only when this is above zero.
    */
   private int iiOrgCount;
   /**
    * Zero for a new member until the insert in memberSave assigns the new row id; the link queries
    * in populateActivity are skipped while it is zero.
    */
   private long ilMemberID;
   /**
    * These five fields hold the values last read from the database for an existing member, and
    * memberSave compares the form against them to decide whether to update; they stay unset for a
    * new member.
    */
   private long ilSound;
   private long ilBlue;
   private String isStatus;
   private String isLName;
   private String isFName;
   private EditText ioFName;
   private EditText ioLName;
   private CheckBox ioSoundCheckBox;
   private CheckBox ioBlueCheckBox;
   private CheckBox ioActiveCheckBox;
   /**
    * One box per active organization in name order, each tagged with its organization id as a
    * string.
    */
   CheckBox [] ioCheckBox;
   private boolean ibNew;
   private SharedPreferences ioPrefs;
   private SQLiteDatabase ioDB;
   /**
    * populateActivity reads results by position, so index 1 must be last name through index 5 for
    * the blue light flag; this order must match those reads.
    */
   private static final String[] isColumns = { "_id", "last_name", "first_name", "status", "use_sound", "use_blue_light" };
   private static final String[] isOrgColumns = { "_id", "name" };
   /**
    * Result code telling the caller to open the existing member whose id is put in the MemberID
    * extra.
    */
   private static final int RESULT_EDIT_MEMBER = 2;


   /**
    * Shared by both buttons of the delete dialog; only the positive button acts, so No just lets
    * the dialog close.
    */
   DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
   {
      @Override
      public void onClick(DialogInterface dialog, int which) 
      {
         switch (which)
         {
         case DialogInterface.BUTTON_POSITIVE:
            // The member row and all its organization links are removed, then DataChanged tells
            // the caller to refresh.
            ioDB.delete("member", "_id = " + ilMemberID, null);
            ioDB.delete("member_organization", "member_id = " + ilMemberID, null);
            Intent loIntent = getIntent();
            loIntent.putExtra("DataChanged", true);
            setResult(RESULT_OK, loIntent);
            finish();
            break;
         }
      }
   };

   private void confirmDelete()
   {
      // The configurable member term fills the confirmation text, lower-cased, falling back to the
      // built-in string.
      String lsMember = ((ObdeLin) getApplication()).iPrefs.getString("TermMember", getString(R.string.term_member)).toLowerCase();
      String lsMsg = String.format(getString(R.string.edit_confirm_delete), lsMember);
      AlertDialog.Builder loAlertBuilder = new AlertDialog.Builder(this);
      loAlertBuilder.setTitle(getString(R.string.edit_delete) + "?");
      loAlertBuilder.setMessage(lsMsg);
      loAlertBuilder.setPositiveButton("Yes", dialogClickListener);
      loAlertBuilder.setNegativeButton("No", dialogClickListener);
      // The dialog can only be closed with Yes or No.
      loAlertBuilder.setCancelable(false);
      loAlertBuilder.show();
   }

   /**
    * Fills the form from the database, or with defaults for a new member, and rebuilds the
    * organization checkboxes; Revert also calls it to throw away unsaved edits.
    */
   private void populateActivity()
   {
      Cursor loCursor;
      
      if (ibNew)
      {
         // A new member starts with empty names, sound off, blue light on and active.
         ioFName.setText("");
         ioLName.setText("");
         ioSoundCheckBox.setChecked(false);
         ioBlueCheckBox.setChecked(true);
         ioActiveCheckBox.setChecked(true);
      }
      else
      {
         loCursor = ioDB.query("member",
                            isColumns,
                            "_id = " + ilMemberID,
                            null,
                            null,
                            null,
                            "last_name",
                            null);
         // The query matches a single id, so the first row is the member; the stored flags are
         // zero or nonzero and status is A for active.
         loCursor.moveToFirst();
         isLName = loCursor.getString(1);
         isFName = loCursor.getString(2);
         isStatus = loCursor.getString(3);
         ilSound = loCursor.getLong(4);
         ilBlue = loCursor.getLong(5);
   
         ioFName.setText(isFName);
         ioLName.setText(isLName);

         if (ilSound == 0)
         {
            ioSoundCheckBox.setChecked(false);
         }
         else
         {
            ioSoundCheckBox.setChecked(true);
         }

         if (ilBlue == 0)
         {
            ioBlueCheckBox.setChecked(false);
         }
         else
         {
            ioBlueCheckBox.setChecked(true);
         }

         // Any status other than A, in either letter case, shows as inactive.
         if (isStatus.equalsIgnoreCase("A"))
         {
            ioActiveCheckBox.setChecked(true);
         }
         else
         {
            ioActiveCheckBox.setChecked(false);
         }

         loCursor.close();
      }

      if (ibMultOrg)
      {
         // Only active organizations get a box, listed by name.
         loCursor = ioDB.query("organization", isOrgColumns, "status = 'A'", null, null, null, "name", null);
         iiOrgCount = loCursor.getCount();
         if (iiOrgCount > 0)
         {
            String lsOrgTerm = ((ObdeLin) getApplication()).iPrefs.getString("TermOrganizations", getString(R.string.term_clubs)); 
            TextView loOrgLabel = (TextView) findViewById(R.id.label_organization);
            loOrgLabel.setText(lsOrgTerm + ":");
            ioCheckBox = new CheckBox[iiOrgCount];
            LinearLayout loLayout = (LinearLayout) findViewById(R.id.member_edit_ll);
            // Revert fills the screen again, so the boxes of an earlier fill are taken out first.
            loLayout.removeAllViews();
            int liCheckBox = 0;
            while (loCursor.moveToNext())
            {
               int liOrgID = (int) loCursor.getLong(0);
               String lsName = loCursor.getString(1);
               boolean lbChecked = false;
   
               // A box starts ticked when a link row exists for this member and organization; new
               // members have no links, so every box starts clear.
               if (ilMemberID != 0)
               {
                  SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from member_organization where member_id = " + ilMemberID + 
                                                                " and organization_id = " + liOrgID);
                  int liRows = (int) loSQL.simpleQueryForLong();
                  loSQL.close();
      
                  if (liRows > 0)
                  {
                     lbChecked = true;
                  }
               }
               // liCheckBox follows the cursor row, so array slot i holds the i-th organization by
               // name.
               ioCheckBox[liCheckBox] = createCheckBox(loLayout, lsName, liOrgID, lbChecked);
               liCheckBox++;
            }
         }
         loCursor.close();
      }
   }

   /**
    * Builds one organization checkbox, appends it to aoLL and returns it; the id travels in the
    * tag so memberSave can map the box back to its organization.
    */
   private CheckBox createCheckBox(LinearLayout aoLL, String asText, int aiID, boolean abChecked)
   {
   CheckBox loCheckBox;
   LinearLayout.LayoutParams loLayoutParams;
   Resources loRes = getResources();
   DisplayMetrics loMetrics = loRes.getDisplayMetrics();

      loCheckBox = new CheckBox(getApplicationContext());
      loCheckBox.setTextColor(Color.BLACK);
      // Uses the platform light check drawable, looked up by name in the android package.
      int liDrawableID = getResources().getIdentifier("btn_check_holo_light", "drawable", "android");
      loCheckBox.setButtonDrawable(liDrawableID);
      // The dimension comes back in pixels; dividing by density gives the dp value, which is
      // applied as sp. For example, 24 px at density 1.5 gives 16.
      loCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (loRes.getDimension(R.dimen.text_size_std) / loMetrics.density));
      loCheckBox.setText(asText);
      loCheckBox.setTag(Integer.toString(aiID));
      loCheckBox.setChecked(abChecked);
      aoLL.addView(loCheckBox);
      // Layout params are only present once the view is added, so the 10 px top margin is set
      // after addView.
      loLayoutParams = (LinearLayout.LayoutParams) loCheckBox.getLayoutParams();
      loLayoutParams.setMargins(0, 10, 0, 0);
      loCheckBox.setLayoutParams(loLayoutParams);

      return loCheckBox;
   }
   
   /**
    * A member named as speaker in any slot cannot be deleted; a toast explains this instead of the
    * confirmation dialog.
    */
   public void onIBDelete(View v)
   {
      if (canDelete())
      {
         confirmDelete();
      }
      else
      {
      String lsMsg;
      String lsFormat = getResources().getString(R.string.member_edit_name_in_use);
      String lsMember = ioPrefs.getString("TermMember", getString(R.string.term_member)).toLowerCase();

         lsMsg = String.format(lsFormat, lsMember);
         Toast.makeText(getApplicationContext(), lsMsg, Toast.LENGTH_LONG).show();
      }
   }

   public void onIBSave(View v)
   {
      memberSave();
   }
   
   /**
    * Reloads the stored values, discarding unsaved edits.
    */
   public void onIBRevert(View v)
   {
      populateActivity();
   }
   
   public void onIBCancel(View v)
   {
      // Returns the unchanged launching intent so the caller sees a cancel.
      Intent loIntent = getIntent();
      setResult(RESULT_CANCELED, loIntent);
      finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_member_edit);
      
      ioDB = ((ObdeLin) getApplication()).ioDB;
      ioPrefs = ((ObdeLin) getApplication()).iPrefs;
      setTitle("Edit " + ((ObdeLin) getApplication()).iPrefs.getString("TermMember", "Member"));
      Bundle loExtra = getIntent().getExtras();
      // CallType New starts a blank member with Delete disabled; any other value edits the member
      // whose id is in the MemberID extra.
      String lsCallType = loExtra.getString("CallType");
      
      ioFName = (EditText) findViewById(R.id.member_edit_fname);
      ioLName = (EditText) findViewById(R.id.member_edit_lname);
      ioSoundCheckBox = (CheckBox) findViewById(R.id.member_edit_sound);
      ioBlueCheckBox = (CheckBox) findViewById(R.id.member_edit_bluelight);
      ioActiveCheckBox = (CheckBox) findViewById(R.id.member_edit_status);
      
      if (lsCallType.equals("New"))
      {
         ImageButton loDelete = (ImageButton) findViewById(R.id.edit_delete);
         loDelete.setEnabled(false);
         loDelete.setImageResource(R.drawable.button_delete_disabled);
         ibNew = true;
      }
      else
      {
         ilMemberID = loExtra.getLong("MemberID");
      }
      
      ibMultOrg = ioPrefs.getBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", false);
      
      if (ibMultOrg)
      {
         // This counts active organizations. With none, the organization section and
         // its save requirement are turned off for this screen.
         SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from organization where status = 'A'");
         int liCount =  (int) loSQL.simpleQueryForLong();
         if (liCount == 0)
         {
            ibMultOrg = false;
         }
      }
      
      populateActivity();
   }

   /**
    * Counts slot rows naming this member as speaker; any count above zero forbids deletion.
    */
   public boolean canDelete()
   {
   boolean lbRTC = true;
   
      SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from slot where speaker_id = " + ilMemberID);
      if (loSQL.simpleQueryForLong() > 0)
      {  
         lbRTC = false;
      }
      return lbRTC;
   }

   /**
    * Reads the form and rejects a blank name, a name already on another member, or no ticked
    * organization when organizations are in use; otherwise it inserts or updates the member and
    * its links, then finishes with RESULT_OK.
    */
   public void memberSave()
   {
   String lsFName;
   String lsLName;
   String lsStatus;
   long llSound;
   long llBlue;
   int liCheckedCount;
   long llCount;

      lsFName = ioFName.getText().toString();
      lsLName = ioLName.getText().toString();

      // Status and flags are turned into their stored forms: A or I, and 1 or 0.
      if (ioActiveCheckBox.isChecked())
      {
         lsStatus = "A";
      }
      else
      {
         lsStatus = "I";
      }
      
      if (ioSoundCheckBox.isChecked())
      {
         llSound = 1;
      }
      else
      {
         llSound = 0;
      }

      if (ioBlueCheckBox.isChecked())
      {
         llBlue = 1;
      }
      else
      {
         llBlue = 0;
      }

      llCount = 0;
      liCheckedCount = 0;

      if (lsFName.length() > 0 || lsLName.length() > 0)
      {
         // For an existing member whose name is unchanged apart from letter case, the duplicate
         // check is skipped so the member does not match itself. ibNew is tested first, so the
         // stored names, unset for a new member, are never read then. The lookup itself matches
         // exact text.
         if (ibNew || !(lsFName.equalsIgnoreCase(isFName.toLowerCase()) && lsLName.equalsIgnoreCase(isLName.toLowerCase())))
         {
            SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from member where first_name=? and last_name=?");
            loSQL.bindString(1, lsFName);
            loSQL.bindString(2, lsLName);
            llCount = loSQL.simpleQueryForLong();
         }
      }

      // Counts ticked organization boxes; stays zero when organizations are off, and the check
      // below then applies no requirement.
      if (ibMultOrg && iiOrgCount > 0)
      {
         for (int i = 0; i <= ioCheckBox.length-1; i++)
         {
            if (ioCheckBox[i].isChecked())
            {
               liCheckedCount++;
            }
         }
      }
      
      // Missing name, name already in use or no organization selected
      if ((lsFName.length() <= 0 && lsLName.length() <= 0) || 0 != llCount || (ibMultOrg && liCheckedCount <= 0))
      {
      AlertDialog loAlertDialog;
      // Only one message is shown, chosen in the order: no name, duplicate name, no organization.
      AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
      
         if (lsFName.length() == 0 && lsLName.length() == 0)
         {
            loBuilder.setMessage(R.string.member_edit_no_name);
            loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  ; // Do nothing
               }                         
            });
         }
         else if (llCount > 0)
         {
         String lsFormat;
         String lsTermMember;
         String lsMsg;

            lsFormat = getResources().getString(R.string.member_edit_name_exists);
            lsTermMember = ioPrefs.getString("TermMember", getString(R.string.term_member));
            lsMsg = String.format(lsFormat, lsTermMember, lsTermMember);
            loBuilder.setMessage(lsMsg);
            // Yes hands the caller the id of the member with the exact entered name, using
            // RESULT_EDIT_MEMBER instead of saving.
            loBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
               String lsFName;
               String lsLName;
               Intent loIntent;
               SQLiteStatement loSQL;

                  // Edit the already existing member
                  lsFName = ioFName.getText().toString();
                  lsLName = ioLName.getText().toString();
                  loSQL = ioDB.compileStatement("select _id from member where first_name=? and last_name=?");
                  loSQL.bindString(1, lsFName);
                  loSQL.bindString(2, lsLName);
                  long llMemberID = loSQL.simpleQueryForLong();

                  loIntent = getIntent();
                  loIntent.putExtra("MemberID", llMemberID);
                  setResult(RESULT_EDIT_MEMBER, loIntent);
                  finish();
               }                         
            });
            loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  ; // Do nothing
               }                         
            });
         }
         else if (ibMultOrg && liCheckedCount == 0)
         {
         String lsFormat;
         String lsMsg;

            lsFormat = getResources().getString(R.string.member_edit_org_required);
            lsMsg = String.format(lsFormat, ioPrefs.getString("TermOrganization", getString(R.string.term_club)).toLowerCase());
            loBuilder.setMessage(lsMsg);
            loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  ; // Do nothing
               }
            });
         }
         loBuilder.setIcon(android.R.drawable.ic_dialog_info);
         loBuilder.setTitle(R.string.app_name);
         loBuilder.setCancelable(false);
         loAlertDialog = loBuilder.create();
         loAlertDialog.show();
      }
      else
      {
      boolean lbChanged = false;
         
         // For an existing member an update happens only when a name, status or flag differs
         // exactly from the loaded values; a new member is marked changed by its successful
         // insert.
         if (!ibNew && (!lsFName.equals(isFName) || !lsLName.equals(isLName) || !lsStatus.equals(isStatus) || 
                        llSound != ilSound || llBlue != ilBlue))
         {
            lbChanged = true;
         }
         
         ContentValues loValues = new ContentValues();
         loValues.put("last_name", lsLName);
         loValues.put("first_name", lsFName);
         loValues.put("status", lsStatus);
         loValues.put("use_sound", llSound);
         loValues.put("use_blue_light", llBlue);
         if (ibNew)
         {
            try
            {
               // The new row id replaces the zero id so the organization links below use it. If
               // the insert throws, the error is logged and lbChanged stays false.
               ilMemberID = ioDB.insertOrThrow("member", null, loValues);
               lbChanged = true;
            }
            catch (Exception e)
            {
               Log.e("TUS", "Error", e);
               TUSUtil.WriteLogCat();
            }
         }
         else if (lbChanged)
         {
            ioDB.update("member", loValues, "_id = " + ilMemberID, null);
         }
         
         // Syncs links with the boxes. A ticked box without a link row gets one inserted, and an
         // unticked box with exactly one row has it deleted; anything else is left alone, and each
         // change sets lbChanged.
         if (ibMultOrg && iiOrgCount > 0)
         {
         String lsTag;
         int liOrgID;
         boolean lbChecked;

            for (int i = 0; i <= ioCheckBox.length-1; i++)
            {
               lsTag = (String) ioCheckBox[i].getTag();
               // The tag set in createCheckBox holds the organization id as a decimal string.
               liOrgID = Integer.parseInt(lsTag);
               lbChecked = ioCheckBox[i].isChecked();
               SQLiteStatement loSQL = ioDB.compileStatement("select count(*) from member_organization where member_id = " + ilMemberID + " and organization_id = " + liOrgID);
               int liRows = (int) loSQL.simpleQueryForLong();

               if (lbChecked)
               {
                  if (liRows == 0)
                  {
                     ContentValues loOrgMemberValues = new ContentValues();
                     loOrgMemberValues.put("member_id", ilMemberID);
                     loOrgMemberValues.put("organization_id", liOrgID);
                     try
                     {
                        ioDB.insertOrThrow("member_organization", null, loOrgMemberValues);
                     }
                     catch (Exception e)
                     {
                        Log.e("TUS", "Error", e);
                        TUSUtil.WriteLogCat();
                     }
                     lbChanged = true;
                  }
               }
               else if (1 == liRows)
               {
                  ioDB.delete("member_organization", "member_id = " + ilMemberID + " and organization_id = " + liOrgID, null);
                  lbChanged = true;
               }
            }
         }

         // DataChanged is false when nothing was written, letting the caller skip a reload.
         Intent loIntent = getIntent();
         loIntent.putExtra("DataChanged", lbChanged);
         setResult(RESULT_OK, loIntent);
         finish();
      }
   }
   
   /**
    * Sets the cancel result before the base class finishes the activity.
    */
   public void onBackPressed()
   {
      Intent loIntent = getIntent();
      setResult(RESULT_CANCELED, loIntent);
      super.onBackPressed();
   }
}
