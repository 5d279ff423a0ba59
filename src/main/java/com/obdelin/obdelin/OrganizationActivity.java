/*
 * Lists every organization by name and opens OrganizationEdit to add or edit one. The list is
 * backed by the cursor in ioCursor, which the adapter shows. When the editor returns RESULT_OK
 * with DataChanged set, the query runs again and the adapter switches to the new cursor. A search
 * box scrolls the list to the first name that starts with the typed text.
 */
package com.obdelin.obdelin;

import android.app.ListActivity;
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
import android.widget.EditText;
import android.widget.ListView;

public class OrganizationActivity extends ListActivity
{
   private SQLiteDatabase ioDB;
   private SharedPreferences ioPrefs;
   private Cursor ioCursor;
   private SimpleCursorAdapter ioSCA;
   /**
    * _id is included because the cursor adapter needs it; isColumnsDisplay pairs name and _id with
    * the two fields of iiFields, in that order.
    */
   private static final String[] isColumns = { "name", "_id" };
   private static final String[] isColumnsDisplay = { "name", "_id" };
   private static final int[] iiFields = new int[] { R.id.activity_org_name, R.id.activity_org_id };
   /**
    * One request code serves both add and edit launches, so onActivityResult handles them alike.
    */
   private static final int iiEditActivity = 1;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
     // Results other than RESULT_OK, or a false DataChanged, keep the current list.
     if (RESULT_OK == resultCode)
     {
        switch (requestCode)
        {
          case iiEditActivity:
           if (data.getExtras().getBoolean("DataChanged"))
           {
              if (!ioCursor.isClosed())
              {
                 ioCursor.close();
              }
              ioCursor = ioDB.query("organization",
                               isColumns,
                               null,
                               null,
                               null,
                               null,
                               "name",
                               null);
              ioSCA.changeCursor(ioCursor);
           }
           break;
        }
     }
   }

   public void onIBCancel(View v)
   {
      finish();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // The activity owns the list cursor and closes it when it is destroyed.
      ioCursor.close();
   }

   public void onIBAddOrganization(View v)
   {
      Intent loIntent = new Intent (getApplication(), OrganizationEdit.class);
      loIntent.putExtra("CallType", "New");
      startActivityForResult(loIntent, iiEditActivity);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_organizations);

      ioDB = ((ObdeLin) getApplication()).ioDB;
      ioPrefs = ((ObdeLin) getApplication()).iPrefs;
      setTitle(ioPrefs.getString("TermOrganizations", "Clubs"));

      EditText loSearch = (EditText) findViewById(R.id.input_org_search);

      loSearch.addTextChangedListener(new TextWatcher() 
      {
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

         public void onTextChanged(CharSequence s, int start, int before, int count) {}

         // Walks the adapter's cursor from the top and selects the first row whose lower-cased
         // name starts with the lower-cased text, placing it 5 px below the top of the list. For
         // example, typing Ro with Rotary at row 3 selects row 3. An empty box matches row 0; no
         // match leaves the list where it is.
         public void afterTextChanged(Editable aoEditable) 
         {
         String lsSearch = aoEditable.toString().toLowerCase();
         Cursor loCursor = ioSCA.getCursor();
         loCursor.moveToFirst();
         int liRows = ioSCA.getCount();

            for (int i = 0; i < liRows; i++)
            {
               String lsFirst = loCursor.getString(0);
               if (lsFirst.toLowerCase().startsWith(lsSearch))
               {
                  getListView().setSelectionFromTop(i, 5);
                  break;
               }
               loCursor.moveToNext();
            }
         }
      });   

      ioCursor = ioDB.query("organization", 
            isColumns, 
            null, 
            null, 
            null, 
            null, 
            "name", 
            null);
      
      try
      {
         ioSCA = new SimpleCursorAdapter(this, R.layout.organization_row, ioCursor, isColumnsDisplay, iiFields);
      }
      catch (Exception e)
      {
         Log.e("TUS", "Error", e);
         TUSUtil.WriteLogCat();
      }
      setListAdapter(ioSCA);
   }

   @Override   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      super.onListItemClick(l, v, position, id);

      Intent loIntent = new Intent(getApplication(), OrganizationEdit.class);
      loIntent.putExtra("CallType", "Edit");
      // The row id is the organization's _id, passed narrowed to int.
      loIntent.putExtra("OrganizationID", (int) id);
      startActivityForResult(loIntent, iiEditActivity);
   }
}
