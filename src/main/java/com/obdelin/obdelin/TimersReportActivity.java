/*
 * Shows, one meeting at a time, the speaking slots read from the application's SQLite database,
 * with speaker name, speech detail, minimum and maximum times, and the time actually taken.
 * setSpinner lists every meeting and settles the meeting id. populateReport then queries that
 * meeting's slots and hands the cursor to a single list adapter, swapping cursors on later picks.
 * When PREF_KEY_TM_RULES is on, which is the default, each row with a recorded duration turns
 * green when it falls inside the limits widened by a grace period, and red otherwise.
 */
package com.obdelin.obdelin;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Holds one live cursor at a time in ioCursor, shared by the list adapter and its row colouring.
 */
public class TimersReportActivity extends ListActivity
{
    /**
     * Meeting shown now. The value 0 means none has been chosen, and setSpinner replaces it with
     * the first meeting when any exist.
     */
    private int               iiMeetingID;
    /**
     * Meeting ids in spinner order, parallel to the labels, so a spinner position maps straight to
     * an id.
     */
    private int[]             iiMeetingsID;
    private SQLiteDatabase    ioDB;
    private SharedPreferences ioPrefs;
    /**
     * Cursor the adapter currently shows. Each new query replaces it, changeCursor closes the one
     * before, and onDestroy closes the last.
     */
    private Cursor            ioCursor;
    /**
     * Built on the first successful report and reused for every later one.
     */
    private SimpleCursorAdapter ioSCA;
    /**
     * Returns one row per slot of the meeting bound to ?, joined to its speaker, so a slot whose
     * speaker has no member row is left out. The name is "last, first", or the last name alone
     * when the first name is empty. The detail is the project or custom name, plus the segment
     * type after a line feed when TMSpeech has one. It falls back to 'Unknown' when neither table
     * names the speech, because NULL joined by || stays NULL. Times become HH:MM:SS text, so 90
     * seconds gives 00:01:30, and duration is end minus start in seconds.
     */
    private static final String isQuery = "select (b.last_name || case WHEN LENGTH(b.first_name) = 0 THEN '' ELSE ', ' END || b.first_name) as member_name, coalesce((select c.project_name from TMSpeech c where c._id = a.speech_id union select d.name from custom d where d._id = a.speech_id )  || case when (select e.segment_type from TMSpeech e where e._id = a.speech_id) is null  then ''  ELSE ( x'0A' || (select f.segment_type from TMSpeech f where f._id = a.speech_id)) END, 'Unknown') as speech_detail, time(a.min_seconds, 'unixepoch') as min_seconds, time(a.max_seconds, 'unixepoch') as max_seconds, time(strftime('%s', a.end_time) - strftime('%s', a.start_time), 'unixepoch') as duration, a._id from slot a, member b where a.speaker_id = b._id and a.meeting_id = ?";
    /**
     * Column names for the adapter, in the same order as the view ids in iiFields. _id comes last
     * and has no view of its own; CursorAdapter requires the cursor to have a column named _id.
     */
    private static final String[] isColumnsDisplay = {
                                                      "member_name",
                                                       "speech_detail",
                                                       "min_seconds",
                                                       "max_seconds",
                                                       "duration",
                                                       "_id"
                                                     };
    /**
     * Row view ids that receive the first five columns above, position by position.
     */
    private static final int[] iiFields = {
                                             R.id.timers_report_row_member,
                                             R.id.timers_report_row_speech,
                                             R.id.timers_report_row_min,
                                             R.id.timers_report_row_max,
                                             R.id.timers_report_row_duration
                                          };
    /**
     * Single bind argument for the query's ?, reused on every run.
     */
    private String[] isArg  = new String[1];

    private Spinner  ioMeetings;
    private TextView ioSpeakerLabel;
    private TextView ioSpeechLabel;

    /**
     * Ends the screen with RESULT_CANCELED and hands back the intent it was started with; the View
     * argument is not read.
     */
    public void onIBCancel(View aoView)
                                   {
                                       Intent loIntent = getIntent();
                                       setResult(RESULT_CANCELED, loIntent);
                                       finish();
                                   }
    @Override
    protected void onDestroy()
                               {
                                   super.onDestroy();
                                   // Only the last cursor is still open here, because changeCursor
                                   // already closed the earlier ones.
                                   if  (ioCursor != null)    ioCursor.close();
                               }
    /**
     * Order matters here. The listener is set first, setSpinner may replace a zero meeting id with
     * the first meeting's id, and only after that is the report built, and only for an id above
     * zero.
     */
    @Override
    protected void onCreate(Bundle aoState)
                            {
                                super.onCreate(aoState);
                                setContentView(R.layout.activity_timers_report);

                                ioDB = ((ObdeLin)getApplication()).ioDB;
                                ioPrefs = ((ObdeLin) getApplication()).iPrefs;

                                Bundle loData = getIntent().getExtras();
                                // With no extras, or no "MeetingID", the id is 0. setSpinner then
                                // picks the first meeting in date order.
                                iiMeetingID = (loData == null) ? 0 : loData.getInt("MeetingID");

                                ioSpeakerLabel = (TextView) findViewById(R.id.timers_report_member);
                                ioSpeechLabel = (TextView) findViewById(R.id.timers_report_speech);
                                // Column labels come from the TermSpeaker and TermSpeech
                                // preferences, and fall back to string resources when those are
                                // unset.
                                ioSpeakerLabel.setText(ioPrefs.getString("TermSpeaker", getString(R.string.term_speaker)));
                                ioSpeechLabel.setText(ioPrefs.getString("TermSpeech", getString(R.string.term_speech)));

                                ioMeetings = (Spinner) findViewById(R.id.timers_report_meetings);
                                ioMeetings.setOnItemSelectedListener(
                                            new AdapterView.OnItemSelectedListener()
                                            {
                                                @Override
                                                public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID)
                                                                                                                                          {
                                                                                                                                              // The position indexes iiMeetingsID, which
                                                                                                                                              // setSpinner fills in the same order as the spinner
                                                                                                                                              // labels.
                                                                                                                                              int liMeetingID = iiMeetingsID[aiPosition];

                                                                                                                                              // The query is rerun only on a real change, so if
                                                                                                                                              // the spinner reports the selection setSpinner made
                                                                                                                                              // for the current meeting, no second query runs.
                                                                                                                                              if  (liMeetingID != iiMeetingID) {
                                                                                                                                                                                  iiMeetingID = liMeetingID;

                                                                                                                                                                                  populateReport();
                                                                                                                                                                               }

                                                                                                                                          } // onItemSelected()

                                                @Override
                                                public void onNothingSelected(AdapterView<?> aoParent) {}
                                            }
                                        );

                                // Fill the meeting spinner and select the current meeting.
                                setSpinner();

                                // With no meetings in the table the id stays 0 and the list is
                                // left without an adapter.
                                if  (iiMeetingID > 0)    populateReport();


                            } // onCreate()

    /**
     * Runs the slot query for iiMeetingID and shows the result. The first successful call builds
     * the adapter and sets it on the list, and later calls hand the new cursor to that same
     * adapter.
     */
    public void populateReport()
                                {
                                    isArg[0] = String.valueOf(iiMeetingID);
                                    // The previous cursor is not closed here; changeCursor below
                                    // closes it when the adapter already exists.
                                    ioCursor = ioDB.rawQuery(isQuery, isArg);

                                    // Let's only create the SCA once.  In order to force it to update,
                                    // we use changeCursor() to force updates to the UI.

                                    if  (ioSCA == null)
                                         {
                                            try
                                                {
                                                    ioSCA = new SimpleCursorAdapter(this, R.layout.timers_report_row, ioCursor, isColumnsDisplay, iiFields)   {
                                                                                                                    // Colours each row from ioCursor, which must stay
                                                                                                                    // the adapter's own cursor; populateReport keeps it
                                                                                                                    // so by passing the same object to changeCursor. If
                                                                                                                    // they ever differ, the colours would come from the
                                                                                                                    // wrong query.
                                                                                                                    @Override
                                                                                                                    public View getView(int position, View convertView, ViewGroup parent)
                                                                                                                                                                                          {
                                                                                                                                                                                              // super.getView binds the text columns first; the
                                                                                                                                                                                              // code below changes only colours.
                                                                                                                                                                                              View loRow = super.getView(position, convertView, parent);

                                                                                                                                                                                              // When PREF_KEY_TM_RULES is off, no colour is set at
                                                                                                                                                                                              // all. The preference defaults to on.
                                                                                                                                                                                              if  (ioPrefs.getBoolean("PREF_KEY_TM_RULES", true))
                                                                                                                                                                                              {
                                                                                                                                                                                                   // Moves the shared cursor to this row, so the reads
                                                                                                                                                                                                   // below match the row just bound.
                                                                                                                                                                                                   ioCursor.moveToPosition(position);

                                                                                                                                                                                                   // TUSUtil.TimeToInt turns each HH:MM:SS column from
                                                                                                                                                                                                   // the query into an int for the comparisons below.
                                                                                                                                                                                                   String lsDuration = ioCursor.getString(ioCursor.getColumnIndex("duration"));
                                                                                                                                                                                                   int liDuration = TUSUtil.TimeToInt(lsDuration);
                                                                                                                                                                                                   lsDuration = ioCursor.getString(ioCursor.getColumnIndex("min_seconds"));
                                                                                                                                                                                                   int liMin = TUSUtil.TimeToInt(lsDuration);
                                                                                                                                                                                                   lsDuration = ioCursor.getString(ioCursor.getColumnIndex("max_seconds"));
                                                                                                                                                                                                   int liMax = TUSUtil.TimeToInt(lsDuration);
                                                                                                                                                                                                   // speech_detail cannot be null because of the
                                                                                                                                                                                                   // query's coalesce, so the lower-case search below
                                                                                                                                                                                                   // always has text to work on.
                                                                                                                                                                                                   String lsSpeech = ioCursor.getString(ioCursor.getColumnIndex("speech_detail"));

                                                                                                                                                                                                   TextView loMember;
                                                                                                                                                                                                   TextView loSpeech;
                                                                                                                                                                                                   TextView loMin;
                                                                                                                                                                                                   TextView loMax;
                                                                                                                                                                                                   TextView loDuration;

                                                                                                                                                                                                   loMember = (TextView)loRow.findViewById(R.id.timers_report_row_member);
                                                                                                                                                                                                   loSpeech   = (TextView)loRow.findViewById(R.id.timers_report_row_speech);
                                                                                                                                                                                                   loMin   = (TextView)loRow.findViewById(R.id.timers_report_row_min);
                                                                                                                                                                                                   loMax   = (TextView)loRow.findViewById(R.id.timers_report_row_max);
                                                                                                                                                                                                   loDuration   = (TextView)loRow.findViewById(R.id.timers_report_row_duration);
                                                                                                                                                                                                   // Rows are recycled through convertView, so each row
                                                                                                                                                                                                   // is reset to white with black text before any colour is applied.
                                                                                                                                                                                                   loRow.setBackgroundColor(Color.WHITE);
                                                                                                                                                                                                   loMember.setTextColor(Color.BLACK);
                                                                                                                                                                                                   loSpeech.setTextColor(Color.BLACK);
                                                                                                                                                                                                   loMin.setTextColor(Color.BLACK);
                                                                                                                                                                                                   loMax.setTextColor(Color.BLACK);
                                                                                                                                                                                                   loDuration.setTextColor(Color.BLACK);

                                                                                                                                                                                                   // Rows whose duration comes out as 0 or less stay
                                                                                                                                                                                                   // white with black text.
                                                                                                                                                                                                   if  (liDuration > 0)
                                                                                                                                                                                                   {
                                                                                                                                                                                                       // Now, add or subtract the TM grace period.  Table topics
                                                                                                                                                                                                       // keep their minimum.

                                                                                                                                                                                                       if  (!lsSpeech.toLowerCase().contains("table topics"))   {
                                                                                                                                                                                                                                                                    // The table topics match is case-insensitive and may
                                                                                                                                                                                                                                                                    // occur anywhere in the detail, including the
                                                                                                                                                                                                                                                                    // segment-type line. A minimum under 30 drops to 0
                                                                                                                                                                                                                                                                    // rather than going negative.
                                                                                                                                                                                                                                                                    if  (liMin >= 30)    liMin = liMin - 30;
                                                                                                                                                                                                                                                                    else                 liMin = 0;
                                                                                                                                                                                                                                                                }

                                                                                                                                                                                                       // Worked example: min 300, max 420 and duration 440
                                                                                                                                                                                                       // give a window of 270 to 450, so the row turns
                                                                                                                                                                                                       // green, while duration 460 would turn it red. For a
                                                                                                                                                                                                       // table topic with min 60 and max 120, the window is
                                                                                                                                                                                                       // 60 to 150.
                                                                                                                                                                                                       liMax = liMax + 30;

                                                                                                                                                                                                       // A duration outside the window gives red with white
                                                                                                                                                                                                       // text. The else test below covers every other
                                                                                                                                                                                                       // duration, which gives green with black text.
                                                                                                                                                                                                       if  (liDuration < liMin || liDuration > liMax)   {
                                                                                                                                                                                                                                                             loRow.setBackgroundColor(Color.RED);
                                                                                                                                                                                                                                                             loMember.setTextColor(Color.WHITE);
                                                                                                                                                                                                                                                             loSpeech.setTextColor(Color.WHITE);
                                                                                                                                                                                                                                                             loMin.setTextColor(Color.WHITE);
                                                                                                                                                                                                                                                             loMax.setTextColor(Color.WHITE);
                                                                                                                                                                                                                                                             loDuration.setTextColor(Color.WHITE);
                                                                                                                                                                                                                                                           }
                                                                                                                                                                                                               else
                                                                                                                                                                                                               if  (liDuration >= liMin && liDuration <= liMax)   {
                                                                                                                                                                                                                                                                      loRow.setBackgroundColor(Color.GREEN);
                                                                                                                                                                                                                                                                      loMember.setTextColor(Color.BLACK);
                                                                                                                                                                                                                                                                      loSpeech.setTextColor(Color.BLACK);
                                                                                                                                                                                                                                                                      loMin.setTextColor(Color.BLACK);
                                                                                                                                                                                                                                                                      loMax.setTextColor(Color.BLACK);
                                                                                                                                                                                                                                                                      loDuration.setTextColor(Color.BLACK);
                                                                                                                                                                                                                                                                    }
                                                                                                                                                                                                   } // if  (liDuration > 0)

                                                                                                                                                                                              } // if  (ioPrefs.getBoolean("PREF_KEY_TM_RULES", true))

                                                                                                                                                                                              return(loRow);

                                                                                                                                                                                          } // getView()
                                                                                                                      };
                                                } catch  (Exception aeExp)
                                                         {
                                                             // If building the adapter fails, the error is logged
                                                             // and ioSCA stays null. setListAdapter below then
                                                             // receives null, and the next call tries to build
                                                             // the adapter again.
                                                             Log.e("TUS", "Error", aeExp);
                                                             TUSUtil.WriteLogCat();
                                                         }

                                            setListAdapter(ioSCA);
                                         }
                                    else ioSCA.changeCursor(ioCursor);

                                } // populateReport()

    /*
     * Fills the meeting select spinner and makes sure we highlight the proper item if necessary.
     */
    private void setSpinner()
                            {
                                // Index of the current meeting in the spinner. It stays 0, the
                                // first entry, when the id is not found among the meetings.
                                int liIndex = 0;

                                String[] lsColumns = new String[]{"_id", "mdate", "name"};
                                // Reads every meeting, with no filter, ordered by date and then by
                                // name.
                                Cursor loCursor = ioDB.query ("meeting", lsColumns,
                                                             null, null,
                                                             null, null, "mdate, name", null);

                                int liRows             = loCursor.getCount();
                                String[] lsMeetingsName = new String[liRows];
                                // Replaced on each call with one entry per meeting row, so it
                                // matches the labels handed to the adapter below.
                                iiMeetingsID             = new int[liRows];

                                // With no rows, moveToFirst fails, the arrays stay empty, the
                                // spinner gets no adapter and iiMeetingID keeps its value.
                                if  (loCursor.moveToFirst())
                                    {
                                        // If we still don't know the meeting ID, they must not have
                                        // selected one yet.  So lets take a guess and force a valid
                                        // record.

                                        if  (iiMeetingID == 0) iiMeetingID = loCursor.getInt(0);

                                        for (int liI = 0; liI < liRows; liI++)
                                              {
                                                  int    liID   = loCursor.getInt(0);
                                                  String lsDate = loCursor.getString(1);
                                                  String lsName = loCursor.getString(2);

                                                  // Remembers where the current id sits; for example,
                                                  // ids 4, 7 and 9 with current id 7 give index 1.
                                                  if (iiMeetingID == liID) liIndex = liI;

                                                  // Each label is the mdate text, then " : ", then the
                                                  // meeting name.
                                                  lsMeetingsName[liI] = lsDate + " : " + lsName;
                                                  iiMeetingsID[liI]    = liID;

                                                  // The loop runs getCount times, so moveToNext steps
                                                  // through exactly the rows that begin at
                                                  // moveToFirst.
                                                  loCursor.moveToNext();
                                              }

                                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsMeetingsName);
                                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        ioMeetings.setAdapter(spinnerArrayAdapter);

                                        // And make sure we highlight the proper item.

                                        ioMeetings.setSelection(liIndex, true);
                                    } // if  (loCursor.moveToFirst())
                                // The cursor is closed in both branches; only the copied labels
                                // and ids outlive it.
                                loCursor.close();

                            } // setSpinner()


} // TimersReportActivity()
