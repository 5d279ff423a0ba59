/*
 * Edits one slot row in the database: its speaker and speech are picked, saved, cleared of timings
 * or deleted. onCreate reads the CallType, SlotID and MeetingID extras and locks the form when the
 * slot's speech has a segment number above 1. It then lets populateActivity load the row. The
 * picker activities answer through onActivityResult, which updates iiSpeakerID and iiSpeechID.
 * slotSave writes those ids with min and max seconds and rebuilds the extra segment slots through
 * deleteSegments and insertSegments, which are linked by the related_slot table. Each finishing
 * path returns a DataChanged flag to the caller.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class SlotEdit extends Activity {


	/**
	 * The iiOrig ids keep what was loaded so slotSave can tell whether the picks changed; a
	 * speaker or speech id of 0 means nothing is picked, and slotSave refuses it.
	 */
	private int     iiDuration,
	                iiSlotID,
	                iiMeetingID,
	                iiOrigSpeakerID,
	                iiOrigSpeechID,
	                iiSpeakerID,
	                iiSpeechID;

	/**
	 * True for CallType "New"; then iiSlotID stays 0 and isArg stays null, so populateActivity
	 * never queries.
	 */
	private boolean ibNew;

	private Context             ioThis;
	private ImageButton         ioEditSpeaker,
                                ioEditSpeech;
	private SharedPreferences   iPrefs;
	private SQLiteDatabase      ioDB;
	private String[]            isArg;
	private String              isEndTime,
	                            isStartTime;
	private TextView            ioDuration,
	                            ioEndTime,
	                            ioName,
	                            ioSpeech,
	                            ioStartTime;

	/**
	 * Fetches green and red seconds for one speech id from either custom or TMSpeech; both
	 * placeholders get the same id and only the first row is read, as min and max seconds.
	 */
	private static final String isQuery = "select a.green_seconds, a.red_seconds from custom a where a._id = ? union select b.green_seconds, b.red_seconds from TMSpeech b where b._id = ? ";
	/**
	 * The speaker is shown as "last, first", or just the last name when the first name is empty.
	 * Duration is the difference of epoch seconds, so 10:00:00 to 10:05:30 gives 330. The inner
	 * join on member means the slot yields a row only if its speaker exists.
	 */
	private static final String isSlotQuery = "SELECT (last_name || case WHEN LENGTH(first_name) = 0 THEN '' ELSE ', ' END || first_name) as speaker_name,"
			+ "(select project_name from TMSpeech c where c._id = a.speech_id union select name from custom d where d._id = a.speech_id ) as speech_name,  "
			+ "a.speaker_id, a.speech_id, time(a.start_time) as start_time, time(a.end_time) as end_time, strftime('%s', a.end_time) - strftime('%s', a.start_time) as duration "
			+ "FROM slot a, member b where a.speaker_id = b._id and a._id = ?";

	/**
	 * Request codes handed to startActivityForResult so onActivityResult can tell which picker
	 * answered.
	 */
	private static final int    iiEditSpeaker = 1,
                                iiEditSpeech  = 2;

	@Override
	protected void onActivityResult(int aiRequestCode, int aiResultCode, Intent aoIntent) {
		if (Activity.RESULT_OK == aiResultCode) {

			Bundle loExtra = aoIntent.getExtras();

			switch (aiRequestCode) {
				case iiEditSpeaker:
					iiSpeakerID = loExtra.getInt("MemberID");
				    ioName.setText(loExtra.getString("MemberName"));
				    break;

				case iiEditSpeech:
				    iiSpeechID = loExtra.getInt("SpeechID");
					ioSpeech.setText(loExtra.getString("SpeechName"));
				    break;
			}
	    }

	}

	/**
	 * On Yes, the linked segment slots go first, because deleteSegments finds them through
	 * related_slot rows keyed by this slot id. The slot itself is removed next, and the caller is
	 * told data changed.
	 */
	private void confirmDelete() {
		String lsSlot = getString(R.string.term_slot);
		String lsMsg  = String.format(getString(R.string.edit_confirm_delete), lsSlot);
		AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
	    loBuilder.setTitle(getString(R.string.edit_delete) + "?");
		loBuilder.setMessage(lsMsg);
		loBuilder.setCancelable(false);
		loBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteSegments();
				String[] lsArg = {String.valueOf(iiSlotID)};
				ioDB.delete("slot","_id = ?",lsArg);

				Intent loIntent = getIntent();
				loIntent.putExtra("DataChanged",true);
				setResult(Activity.RESULT_OK, loIntent);
				finish();
			}
		});

		loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			  return;
			}
		});

		AlertDialog loAlert = loBuilder.create();
		loAlert.show();
	}

	/**
	 * Unlike speaker and speech edits, clearing the times writes to the database at once on Yes,
	 * without waiting for Save.
	 */
	private void confirmReset() {
		String lsSlot        = getString(R.string.term_slot).toLowerCase();
	    String lsMsg         = String.format(getString(R.string.slot_confirm_reset), lsSlot);
	    AlertDialog.Builder loBuilder = new AlertDialog.Builder(this);
	    loBuilder.setTitle(String.format(getString(R.string.slot_reset), lsSlot) + "?");
	    loBuilder.setMessage(lsMsg);
		loBuilder.setCancelable(false);
		loBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ContentValues loValues = new ContentValues();

				loValues.putNull("start_time");
				loValues.putNull("end_time");
				ioDB.update("slot",loValues,"_id = " + iiSlotID, null);
				String lsTime = getString(R.string.time_hint);
				ioStartTime.setText(lsTime);
				ioEndTime.setText(lsTime);
				ioDuration.setText(lsTime);
				// A later segment, whose delete button is off, keeps its speaker and speech locked.
				if (findViewById(R.id.edit_delete).isEnabled()) {
					ioEditSpeech.setEnabled(true);
					ioEditSpeech.setImageResource(R.drawable.pencil);
					ioEditSpeaker.setEnabled(true);
					ioEditSpeaker.setImageResource(R.drawable.pencil);
				}
			}
		});

		loBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			  return;
			}
		});

		AlertDialog loAlert = loBuilder.create();
		loAlert.show();
	}

	@SuppressLint("SimpleDateFormat")
	private void populateActivity() {
		if (ibNew) {
			ioName.setText("");
			ioSpeech.setText("");
		} else {
			Cursor loCursor = ioDB.rawQuery(isSlotQuery,isArg);

			loCursor.moveToFirst();

			String lsName      = loCursor.getString(0);
			String lsSpeech    = loCursor.getString(1);
			iiOrigSpeakerID = loCursor.getInt(2);
			iiOrigSpeechID  = loCursor.getInt(3);
			isStartTime     = loCursor.getString(4);
			isEndTime       = loCursor.getString(5);
			// Seconds between start and end, turned into display text by TUSUtil.IntToTime.
			iiDuration      = loCursor.getInt(6);

			// Starting equal to the stored ids means slotSave sees no change until a picker
			// returns a different id.
			iiSpeakerID = iiOrigSpeakerID;
			iiSpeechID  = iiOrigSpeechID;

			ioName.setText(lsName);
			ioSpeech.setText(lsSpeech);
			
			if (isStartTime != null && isEndTime != null) { // Timed
				ioEditSpeech.setEnabled(false);
				ioEditSpeech.setImageResource(R.drawable.pencil_disabled);
				ioEditSpeaker.setEnabled(false);
				ioEditSpeaker.setImageResource(R.drawable.pencil_disabled);

				ioStartTime.setText(isStartTime);
				ioEndTime.setText(isEndTime);
				ioDuration.setText(TUSUtil.IntToTime(iiDuration));
			}
			
			loCursor.close();
		}
	}

	public void onIBDelete(View aoView) {
		confirmDelete();
	}

	public void onIBSave(View aoView) {
		slotSave();
	}

	public void onIBRevert(View aoView) {
		populateActivity();
	}

	/**
	 * Returns RESULT_CANCELED with nothing written; any reset or delete already done by the
	 * dialogs stays.
	 */
	public void onIBCancel(View aoView) {
		Intent loIntent = getIntent();
		setResult(Activity.RESULT_CANCELED, loIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ioThis = this;
		iPrefs = ((ObdeLin) getApplication()).iPrefs;

		setContentView(R.layout.activity_slot_edit);
		ioDB = ((ObdeLin) getApplication()).ioDB;

		setTitle("Edit " + getString(R.string.term_slot));

		Intent  loIntent = getIntent();
		Bundle  loExtra  = loIntent.getExtras();
		String	lsCallType = loExtra.getString("CallType");

		ioEditSpeaker = (ImageButton) findViewById(R.id.slot_edit_speaker);
		ioEditSpeech = (ImageButton) findViewById(R.id.slot_edit_speech);

		if (lsCallType.equals("New")){
			ImageButton loDelete = (ImageButton) findViewById(R.id.edit_delete);
			loDelete.setEnabled(false);
			loDelete.setImageResource(R.drawable.button_delete_disabled);
			ibNew = true;
		} else {
			iiSlotID = loExtra.getInt("SlotID");
			isArg    = new String[] {String.valueOf(iiSlotID)};
		}
		iiMeetingID = loExtra.getInt("MeetingID");

		ioName      = (TextView) findViewById(R.id.slot_speaker);
		ioSpeech    = (TextView) findViewById(R.id.slot_speech);
		ioStartTime = (TextView) findViewById(R.id.slot_actual_start);
		ioEndTime   = (TextView) findViewById(R.id.slot_actual_end);
		ioDuration  = (TextView) findViewById(R.id.slot_actual_duration);
		
		ImageButton loDelete = (ImageButton) findViewById(R.id.edit_delete);

		if (ibNew){
			loDelete.setEnabled(false);
			loDelete.setImageResource(R.drawable.button_delete_disabled);
		} else {

			// Reads the segment number of the slot's speech from whichever table holds it; both
			// placeholders take the slot id. A number above 1 marks a slot made by insertSegments.
			// Its delete button and pickers are locked so that it changes only along with its
			// first segment.
			String[] lsArg = {String.valueOf(iiSlotID),String.valueOf(iiSlotID)};
			Cursor loCursor = ioDB.rawQuery("select b.segment_num from slot a, TMSpeech b where a.speech_id  = b._id  and a._id = ? "
                                          + "union select b.segment_num from slot a, custom b where a.speech_id  = b._id  and a._id = ?",lsArg);
			if (loCursor.getCount() > 0) {
				loCursor.moveToFirst();
				int liSegNum = loCursor.getInt(0);
			    if (liSegNum > 1) {
					loDelete.setEnabled(false);
					loDelete.setImageResource(R.drawable.button_delete_disabled);
					ioEditSpeech.setEnabled(false);
					ioEditSpeech.setImageResource(R.drawable.pencil_disabled);
				    ioEditSpeaker.setEnabled(false);
					ioEditSpeaker.setImageResource(R.drawable.pencil_disabled);
				    TextView loSlotSegment = (TextView) findViewById(R.id.label_slot_segment);
				    loSlotSegment.setText(getString(R.string.label_slot_segment));
			    }
			}
			loCursor.close();

		}

		populateActivity();
	}

	public void onIBResetSlot(View aoView) {
		confirmReset();
	}

	/**
	 * Opens the member picker in Select mode with the current speaker id; the reply arrives in
	 * onActivityResult under iiEditSpeaker.
	 */
	public void onIBEditSpeaker(View aoView) {

		Intent loIntent;

		loIntent = new Intent(getApplication(),MemberActivity.class);
	    loIntent.putExtra("CallType","Select");
	    loIntent.putExtra("MemberID",iiSpeakerID);

		startActivityForResult(loIntent,iiEditSpeaker);

	}

	/**
	 * Same pattern as the speaker picker, replying under iiEditSpeech.
	 */
	public void onIBEditSpeech(View aoView) {

        Intent loIntent = new Intent(getApplication(),SelectSpeech.class);

        loIntent.putExtra("CallType","Select");
        loIntent.putExtra("SpeechID",iiSpeechID);
		startActivityForResult(loIntent,iiEditSpeech);

	}

	/**
	 * Both ids must be positive, or only an info dialog is shown and the activity stays open. An
	 * existing slot counts as changed only if the speaker or speech id differs from what was
	 * loaded. An unchanged one writes nothing, yet still finishes with RESULT_OK and DataChanged
	 * false.
	 */
	private void slotSave() {

        boolean lbChanged = false;

        if (iiSpeakerID > 0 && iiSpeechID > 0) {

           if (!ibNew) {
              if (iiSpeakerID != iiOrigSpeakerID || iiSpeechID != iiOrigSpeechID) {
                 lbChanged = true;
              }
           }

           ContentValues loSlotValues = new ContentValues();

           loSlotValues.put("speaker_id", iiSpeakerID);
           loSlotValues.put("speech_id", iiSpeechID);
           // The slot's min and max seconds come from the chosen speech's green and red times.
           Cursor loCursor = ioDB.rawQuery(isQuery, new String[]{String.valueOf(iiSpeechID), String.valueOf(iiSpeechID)});
           loCursor.moveToFirst();
           int liMin = loCursor.getInt(0);
           int liMax = loCursor.getInt(1);
           loSlotValues.put("min_seconds", liMin);
           loSlotValues.put("max_seconds", liMax);
           loCursor.close();

           if (ibNew) {
              loSlotValues.put("meeting_id", iiMeetingID);
              try {
                 // A new slot gets its meeting id, and its new row id becomes the parent for the
                 // segment slots. If the insert throws, the error is logged and DataChanged stays
                 // false.
                 int liSlotID = (int) ioDB.insertOrThrow("slot",null,loSlotValues);
                 insertSegments(liSlotID);
                 lbChanged = true;
              } catch (Exception e) {
                 Log.e("TUS","Error",e);
                 TUSUtil.WriteLogCat();
              }

           } else if (lbChanged) {

        	   // The old segment slots are removed before the update and rebuilt after it, so they
        	   // follow the new speech and speaker. Switching from a three-segment project to a
        	   // single-segment one leaves no linked slots.
        	   deleteSegments();
        	   ioDB.update("slot",loSlotValues,"_id = " + iiSlotID,null);
        	   insertSegments(iiSlotID);

           }

           Intent loIntent = getIntent();
           loIntent.putExtra("DataChanged",lbChanged);
           setResult(Activity.RESULT_OK,loIntent);
           finish();

        } else {

           // The message is formatted with the speaker and speech terms from preferences, falling
           // back to the string resources.
           AlertDialog.Builder loBuilder = new AlertDialog.Builder(ioThis);
           String              lsFormat = getResources().getString(R.string.slot_edit_invalid_data);
           String              lsTermSpeaker = iPrefs.getString("TermSpeaker",getString(R.string.term_speaker));
           String              lsTermSpeech  = iPrefs.getString("TermSpeech",getString(R.string.term_speech));
           String              lsMsg         = String.format(lsFormat,lsTermSpeaker,lsTermSpeech);

           loBuilder.setMessage(lsMsg);
           loBuilder.setIcon(android.R.drawable.ic_dialog_info);
           loBuilder.setTitle(R.string.app_name);
           loBuilder.setCancelable(false);
           loBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,int id) {

              }
           });
           loBuilder.create().show();

        }

	}

	/**
	 * Finds every TMSpeech row sharing book_id and project_num with the chosen speech whose
	 * segment_num is above 1. For each it inserts a slot with the current speaker and meeting and
	 * that row's green and red seconds, then a related_slot row linking it to aiSlotID. A speech
	 * found only in custom yields no rows, so nothing is added.
	 */
	private void insertSegments(int aiSlotID) {

	    ContentValues loSlotValues    = new ContentValues();
        ContentValues loSegmentValues = new ContentValues();

	    loSlotValues.put("speaker_id",iiSpeakerID);
        loSlotValues.put("meeting_id",iiMeetingID);

	    Cursor loCursor = ioDB.rawQuery("select b._id, b.segment_num from TMSpeech a, TMSpeech b where a._id  = ?  and  a.book_id = b.book_id " +
                                        " and a.project_num = b.project_num and b.segment_num > 1", new String[]{String.valueOf(iiSpeechID)});
	    int liRows = loCursor.getCount();

	    if (loCursor.moveToFirst()) {
           for (int i = 0;i < liRows;i++) {
              // loSlotValues is reused, so speech_id and both second counts are overwritten on
              // each pass while speaker and meeting stay fixed.
              int liSpeechID = loCursor.getInt(0);

              Cursor loSegCursor = ioDB.rawQuery(isQuery, new String[]{String.valueOf(liSpeechID), String.valueOf(liSpeechID)});
              loSegCursor.moveToFirst();
              int liMin = loSegCursor.getInt(0);
              int liMax = loSegCursor.getInt(1);
              loSegCursor.close();

              loSlotValues.put("speech_id",liSpeechID);
              loSlotValues.put("min_seconds",liMin);
              loSlotValues.put("max_seconds",liMax);
              try {
                  int liSegID = (int) ioDB.insertOrThrow("slot", null, loSlotValues);
                  loSegmentValues.put("slot_id", aiSlotID);
                  loSegmentValues.put("related_slot_id", liSegID);
                  loSegmentValues.put("related_segment_num", loCursor.getInt(1));
                  ioDB.insertOrThrow("related_slot", null, loSegmentValues);
                  loSegmentValues.clear();
              } catch (Exception e) {
                  Log.e("TUS", "Error", e);
                  TUSUtil.WriteLogCat();
              }
              loCursor.moveToNext();
           }
        }
        loCursor.close();

    }

	/**
	 * The slot delete runs first because its subquery reads the related_slot rows that the second
	 * delete removes.
	 */
	private void deleteSegments() {
		String [] lsArg = new String[]{String.valueOf(iiSlotID)};

		ioDB.delete("slot","_id in (select related_slot_id from related_slot where slot_id = ?)",lsArg);
		ioDB.delete("related_slot","slot_id = ?",lsArg);
	}

    @Override
    protected void onSaveInstanceState(Bundle aoBundle) {
          super.onSaveInstanceState(aoBundle);

          aoBundle.putInt("MemberID", iiSpeakerID);
          aoBundle.putInt("SpeechID", iiSpeechID);
          aoBundle.putString("MemberName", ioName.getText().toString());
          aoBundle.putString("SpeechName", ioSpeech.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle aoBundle) {

          iiSpeakerID = aoBundle.getInt("MemberID");
          ioName.setText(aoBundle.getString("MemberName"));
          iiSpeechID = aoBundle.getInt("SpeechID");
          ioSpeech.setText(aoBundle.getString("SpeechName"));

        super.onRestoreInstanceState(aoBundle);
    }

}
