/*
 * Lists the rows of the "custom" table from the application's shared database, sorted by name,
 * with each row showing its name, an auto-reset check box and its id. Typing in the search box
 * scrolls the list to the first name that starts with the typed text. Adding a speech or tapping a
 * row opens CustomSpeechEdit for a result, passing "CallType" as "New" or "Edit", plus the row id
 * when editing. When that screen returns RESULT_OK with "DataChanged" true, the table is queried
 * again and the new cursor is swapped into the adapter.
 */
package com.obdelin.obdelin;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

//============================================================================
//Class CustomSpeechActivity
//============================================================================

public class CustomSpeechActivity extends ListActivity {

    /**
     * Columns read from "custom". "_id" is needed because a cursor adapter takes its row ids from
     * it, and those ids reach onListItemClick. Index 0 is the name, which the search watcher reads
     * by position.
     */
    private static final String[] isColumns = {"name", 
                                               "autoreset",
                                               "_id"};

    /**
     * Column names matched by position to the view ids in iiFields. bindView looks each column up
     * by these names.
     */
    private static final String[] isColumnsDisplay = {"name", 
                                                       "autoreset",
                                                       "_id"};

    /**
     * View ids in the same order as isColumnsDisplay: name, auto-reset box, id.
     */
    private static final int[] iiFields = new int[] {R.id.custom_speech_name, R.id.custom_speech_autoreset,
                                                      R.id.custom_speech_id};
    		
    /**
     * One request code serves both new and edit launches, so onActivityResult handles both the
     * same way.
     */
    private static final int iiEditActivity = 1;
    
    /**
     * The current cursor. onActivityResult replaces it and onDestroy closes it.
     */
    private Cursor ioCursor;
    private SQLiteDatabase ioDB;
    private SimpleCursorAdapter ioSCA;
   
    //--------------------------------------------
    //%%EVENT: onIBAddCustom
    //--------------------------------------------
    public void onIBAddCustom(View aoCurrview) {
        // "New" makes the edit screen start with blank fields and a disabled delete button.
        Intent loIntent = new Intent(getApplication(), CustomSpeechEdit.class);
        loIntent.putExtra("CallType", "New");
        startActivityForResult(loIntent, iiEditActivity);
    }

    //--------------------------------------------
    //%%EVENT: onIBCancel
    //--------------------------------------------
    public void onIBCancel(View aoCurrview) {
       finish();
    } 

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes whichever cursor is current. Earlier cursors are closed in onActivityResult when
        // they are replaced.
        ioCursor.close();
    }

    //--------------------------------------------
    //%%EVENT: onCreate
    //--------------------------------------------
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_custom_speech);
        
        // The database belongs to the application object and is shared. This activity only queries
        // it and never closes it.
        ioDB = ((ObdeLin)getApplication()).ioDB;
        this.setTitle(getString(R.string.custom) + " " + ((ObdeLin)getApplication()).iPrefs.getString("TermSpeech", getString(R.string.term_speech)));
              
    // Add a text watcher to handle the search
        EditText loSearch = (EditText)findViewById(R.id.input_speech_search);
        loSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable aoEditable) {
                // The match is a case-insensitive prefix test on the name, so typing "int" selects
                // the first name beginning with "Int", "INT" or "int".
                String lsSearch = aoEditable.toString().toLowerCase();
                Cursor loCursor = ioSCA.getCursor();
                // Walks the rows from the first, keeping liIndex in step with the cursor position.
                // With no rows, liRows is 0 and the loop does nothing. With no match, the list
                // stays where it was.
                loCursor.moveToFirst();
                int liRows = ioSCA.getCount();
                for (int liIndex = 0; liIndex < liRows; liIndex++) {
                    if (loCursor.getString(0).toLowerCase().startsWith(lsSearch)) {
                        // Puts the matching row 5 pixels below the top of the list.
                        getListView().setSelectionFromTop(liIndex, 5);
                        break;
                    }
                    loCursor.moveToNext();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {}});
        
        // No filter, ordered by name, so list positions follow the same order the search loop
        // walks.
        ioCursor = ioDB.query("custom", isColumns, null, null, null, null, "name", null);
      
        // Now create a new list adapter bound to the ioCursor.
        // SimpleCursorAdapter is designed for binding to a ioCursor.
        
        try {
            ioSCA = new SimpleCursorAdapter(
                 this,
                 R.layout.custom_speech_row,
                 ioCursor,
                 isColumnsDisplay,
                 iiFields) {

                    //------------------------------------------------------------
                    //Method bindView
                    //------------------------------------------------------------

                    @Override
                    public void bindView(View aoView, Context aoContext, Cursor aoCursor) {

                        TextView loSpeechName = (TextView) aoView.findViewById(R.id.custom_speech_name);
                        loSpeechName.setText(aoCursor.getString(aoCursor.getColumnIndex(isColumnsDisplay[0])));

                        CheckBox cbAutoReset = (CheckBox) aoView.findViewById(R.id.custom_speech_autoreset);
                        // autoreset is stored as an integer, and only the value 1 ticks the box.
                        cbAutoReset.setChecked((1 == aoCursor.getInt(aoCursor.getColumnIndex(isColumnsDisplay[1])))); 

                        TextView loSpeechID = (TextView) aoView.findViewById(R.id.custom_speech_id);
                        loSpeechID.setText(aoCursor.getString(aoCursor.getColumnIndex(isColumnsDisplay[2])));
                    }
           };             
        } catch(Exception ex) {
            // If the adapter cannot be built, the exception is logged and written out through
            // TUSUtil.WriteLogCat instead of being thrown.
            Log.e("TUS", "Error", ex);
            TUSUtil.WriteLogCat();           
        }  
          
        setListAdapter(ioSCA);
        
    }   

    //------------------------------------------------------------
    //Method onListItemClick
    //------------------------------------------------------------
    @Override
    protected void onListItemClick(ListView aoParent, View arView, int aiPosition, long id) {
        super.onListItemClick(aoParent, arView, aiPosition, id);
          
        Intent loIntent = new Intent(getApplication(), CustomSpeechEdit.class);
        loIntent.putExtra("CallType", "Edit");
        // id is the row's _id, supplied by the cursor adapter. CustomSpeechEdit reads it back as a
        // long under "SpeechID".
        loIntent.putExtra("SpeechID", id);
        startActivityForResult(loIntent, iiEditActivity);
    }  
    
    //------------------------------------------------------------
    //Method onActivityResult
    //------------------------------------------------------------
    @Override
    protected void onActivityResult(int aiRequestCode, int aiResultCode, Intent aoData) {
    	
        // Cancel and Back in the edit screen return RESULT_CANCELED, so the list is left as it is.
        if(Activity.RESULT_OK == aiResultCode) {
            switch(aiRequestCode) {
                case iiEditActivity:
                {
                	// Only requery when the edit activity reports changed data
                	Bundle loBundle = aoData.getExtras();
                	// The edit screen sets DataChanged to true after a delete, an insert, or an
                	// update with different values, and to false when a save changed nothing.
                	if (loBundle.getBoolean("DataChanged")) {
                		if (!ioCursor.isClosed())
                			{ioCursor.close();}
                		// Runs the same name-ordered query again, so the list shows the rows as
                		// they are after the edit.
                		ioCursor = ioDB.query("custom", isColumns, null, null, null, null, "name", null);
                		ioSCA.changeCursor(ioCursor); 
                	}                                                        

                    break;
                }
            }
        }
    }
   
}
