/*
 * Shows a list of speech projects read from the application's SQLite database and returns the one
 * the user taps to the calling activity. Three spinners drive the list: the speech type, a
 * book/path/series name, and a path level; picking a type swaps the name spinner's adapter, and
 * picking a name or level re-queries the list through populateList. When started with a SpeechID
 * extra, onCreate looks up that speech's book and level and sets the first-time flags, so the
 * listeners' first callbacks preselect the stored type, name and level instead of the defaults.
 * The flags and the previous selections are saved and restored when the activity is recreated.
 */
package com.obdelin.obdelin;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

public class SelectSpeech extends ListActivity
{

    /**
     * Created on the first query and reused afterwards through changeCursor, so the ListView keeps
     * one adapter for the life of the activity.
     */
    private SimpleCursorAdapter ioSCA;
    /**
     * The cursor currently bound to ioSCA; populateList closes it before replacing it, and
     * onDestroy closes the last one.
     */
    private Cursor ioCursor;
    private SQLiteDatabase ioDB;

    /**
     * Includes _id because a cursor adapter needs a column with that name; its value becomes the
     * row id that onListItemClick returns as SpeechID.
     */
    private static final String[] isColumns = { "_id", "project_name", "revised_date" };
    /**
     * Paired by position with iiFields: project_name goes to R.id.project_name, revised_date to
     * R.id.revised_date and _id to R.id.project_id, so reordering one array without the other
     * mislabels the row.
     */
    private static final String[] isColumnsDisplay = { "project_name", "revised_date", "_id" };
    private static final int[] iiFields = { R.id.project_name, R.id.revised_date, R.id.project_id };
    private Spinner ioSelectSpeechType, ioSelectTMBook, ioSelectPathLevel;
    private String[] isSpeechTypes, isBookNames, isSeriesNames, isPathNames;
    /**
     * The level listener parses the last character of each label as the level number, and other
     * code finds entries with getPosition("Level " + n), so labels must keep this exact form with
     * a single trailing digit.
     */
    private String[] isPathLevels = { "Level 1", "Level 2", "Level 3", "Level 4", "Level 5" };
    private String isSpeechType;
    private String isBookName = "";
    /**
     * iiPathLevel 0 means no level is known, and the code then uses level 1. iiBookID is read by
     * range: 1–19 is a book, 20–499 a path, 500 and up a series, and 0 no book.
     */
    private int iiPathLevel, iiBookID, iiSpeechID;
    private boolean ibTMSpeech = false;
    /**
     * ibFirstTimeType and ibFirstTimeBook are set to true only when the activity starts with a
     * SpeechID; they route the next callback of each spinner to the branch that restores the
     * stored speech instead of reading the spinner position.
     */
    private boolean ibFirstTimeType = false;
    private boolean ibFirstTimeBook = false;
    private boolean ibFirstTimePathLevel = true;
    /**
     * Swallows the first onItemSelected the level spinner delivers, so that initial callback does
     * not re-query the list; later callbacks do.
     */
    private boolean ibPathLevelInitDone = false;
    /**
     * The last name chosen for each speech type, so switching back to a type reselects what the
     * user had picked there.
     */
    private String isPrevBookName = "";
    private String isPrevSeriesName = "";
    private String isPrevPathName = "";
    private String isPrevSpeechType = "";
    private TextView ioLabelSelectTMBook;
    private TextView ioLabelSelectPathLevel;

    /**
     * Selects the query in populateList and the name array in setBookSpinner; these values are
     * independent of the TYPE_ constants.
     */
    private static final int TM_BOOK = 1;
    private static final int TM_SERIES = 2;
    private static final int TM_OTHER = 3;
    private static final int CUSTOM = 4;
    private static final int TM_PATH = 5;

    /**
     * Indexes into isSpeechTypes, so the order of R.array.speech_type must match these values.
     */
    private static final int TYPE_TM_BOOK = 0;
    private static final int TYPE_TM_PATH = 1;
    private static final int TYPE_TM_SERIES = 2;
    private static final int TYPE_TM_OTHER = 3;
    private static final int TYPE_CUSTOM = 4;

    @Override
    protected void onSaveInstanceState(Bundle aoState)
    {
        // Stores the restore flags and previous names; iiSpeechID and isBookName are not stored
        // because onCreate reads them again from the intent and database.
        aoState.putInt("PathLevel", iiPathLevel);
        aoState.putInt("BookID", iiBookID);
        aoState.putBoolean("FirstTimeType", ibFirstTimeType);
        aoState.putBoolean("FirstTimeBook", ibFirstTimeBook);
        aoState.putBoolean("FirstTimePathLevel", ibFirstTimePathLevel);
        aoState.putString("SpeechType", isSpeechType);
        aoState.putString("PrevBookName", isPrevBookName);
        aoState.putString("PrevSeriesName", isPrevSeriesName);
        aoState.putString("PrevPathName", isPrevPathName);
        aoState.putString("PrevSpeechType", isPrevSpeechType);

        super.onSaveInstanceState(aoState);

    }

    @Override
    public void onRestoreInstanceState(Bundle aoState)
    {
        // Runs after onCreate, so these values overwrite the flags and IDs that onCreate derived
        // from the intent.
        iiPathLevel = aoState.getInt("PathLevel");
        iiBookID = aoState.getInt("BookID");
        ibFirstTimeType = aoState.getBoolean("FirstTimeType");
        ibFirstTimeBook = aoState.getBoolean("FirstTimeBook");
        ibFirstTimePathLevel = aoState.getBoolean("FirstTimePathLevel");
        isSpeechType = aoState.getString("SpeechType");
        isPrevBookName = aoState.getString("PrevBookName");
        isPrevSeriesName = aoState.getString("PrevSeriesName");
        isPrevPathName = aoState.getString("PrevPathName");
        isPrevSpeechType = aoState.getString("PrevSpeechType");

        super.onRestoreInstanceState(aoState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_speech);
        // The database handle belongs to the application object, which must have opened it before
        // this activity starts; this class never closes it.
        ioDB = ((ObdeLin) getApplication()).ioDB;
        // The listener indexes this array with the spinner position, so the speech type spinner
        // must list these same strings in the same order.
        isSpeechTypes = getResources().getStringArray(R.array.speech_type);
        ioSelectSpeechType = (Spinner) findViewById(R.id.select_speech_type);
        ioSelectSpeechType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID)
            {
                String lsBookName;

                if ((!ibFirstTimeType) && (iiSpeechID == 0))
                {
                    ibFirstTimeType = false;
                }
                // Normal branch: the user chose a type, or no speech was preloaded.
                if (!ibFirstTimeType)
                {
                    isSpeechType = isSpeechTypes[aiPosition];
                    int liPosition;

                    // If you have selected a speech type once and it has changed
                    if (!isSpeechType.equals(isPrevSpeechType))
                    {
                        // A change clears ibFirstTimeBook only when a type was chosen before. For
                        // example, after opening a stored book speech and switching to Series, the
                        // previous type is non-empty, so the name listener takes its normal branch
                        // and fills the series list.
                        if (isPrevSpeechType.length() > 0)
                        {
                            ibFirstTimeBook = false;
                        }
                        isPrevSpeechType = isSpeechType;
                    }

                    // Every type except Custom counts as a Toastmasters speech; this flag is
                    // returned to the caller as TMSpeech.
                    ibTMSpeech = true;
                    // The case labels must equal the strings in R.array.speech_type exactly; any
                    // other string leaves the views unchanged.
                    switch (isSpeechType)
                    {
                    case "Toastmasters Book":
                        ioLabelSelectTMBook.setText(R.string.label_tm_book);
                        // Installing a new adapter resets the name spinner, whose listener then
                        // runs and fills the list for the selected book.
                        setBookSpinner(TM_BOOK);
                        ioSelectTMBook.setVisibility(View.VISIBLE);
                        ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        // Reselects the last book chosen under this type, or
                        // R.string.default_book. isBookName is set here so later queries use the
                        // same name.
                        if (!ibFirstTimeBook)
                        {
                            ArrayAdapter loAA = (ArrayAdapter) ioSelectTMBook.getAdapter();
                            if (isPrevBookName.length() > 0)
                            {
                                lsBookName = isPrevBookName;
                            }
                            else
                            {
                                lsBookName = getString(R.string.default_book);
                            }
                            isBookName = lsBookName;
                            liPosition = loAA.getPosition(lsBookName);
                            ioSelectTMBook.setSelection(liPosition);
                        }
                        break;
                    case "Toastmasters Path":
                        ioLabelSelectTMBook.setText(R.string.label_tm_path);
                        // Unlike the book case, isBookName is not set here; the name listener sets
                        // it when the selection fires.
                        setBookSpinner(TM_PATH);
                        ioSelectTMBook.setVisibility(View.VISIBLE);
                        ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                        ioSelectPathLevel.setVisibility(View.VISIBLE);
                        ioLabelSelectPathLevel.setVisibility(View.VISIBLE);
                        if (!ibFirstTimeBook)
                        {
                            ArrayAdapter loAA = (ArrayAdapter) ioSelectTMBook.getAdapter();
                            String lsPathName;
                            if (isPrevPathName.length() > 0)
                            {
                                lsPathName = isPrevPathName;
                            }
                            else
                            {
                                lsPathName = getString(R.string.default_path);
                            }
                            // Same restore pattern as for books, using the previous path or
                            // R.string.default_path.
                            liPosition = loAA.getPosition(lsPathName);
                            ioSelectTMBook.setSelection(liPosition);
                        }
                        break;
                    case "Toastmasters Series":
                        ioLabelSelectTMBook.setText(R.string.label_tm_series);
                        setBookSpinner(TM_SERIES);
                        ioSelectTMBook.setVisibility(View.VISIBLE);
                        ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        if (!ibFirstTimeBook)
                        {
                            ArrayAdapter loAA = (ArrayAdapter) ioSelectTMBook.getAdapter();
                            String lsSeriesName;
                            if (isPrevSeriesName.length() > 0)
                            {
                                lsSeriesName = isPrevSeriesName;
                            }
                            else
                            {
                                lsSeriesName = getString(R.string.default_series);
                            }
                            // Same restore pattern, using the previous series or
                            // R.string.default_series.
                            liPosition = loAA.getPosition(lsSeriesName);
                            ioSelectTMBook.setSelection(liPosition);
                        }
                        break;
                    case "Toastmasters Other":
                        ioSelectTMBook.setVisibility(View.GONE);
                        ioLabelSelectTMBook.setVisibility(View.GONE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        // Other and Custom have no name spinner, so the list is queried at once
                        // with no filter, ordered by project name.
                        populateList(TM_OTHER);
                        break;
                    case "Custom":
                        ioSelectTMBook.setVisibility(View.GONE);
                        ioLabelSelectTMBook.setVisibility(View.GONE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        populateList(CUSTOM);
                        ibTMSpeech = false;
                        break;
                    default:
                        break;
                    }
                }
                else
                // First time the user sees this activity using the Intent
                {
                    // Clears the flag so later type changes take the normal branch, then
                    // classifies the stored speech. For example, a SpeechID of 120 with book ID 35
                    // skips the Custom, Other and Series tests and reaches the Path block.
                    ibFirstTimeType = false;
                    int liPosition;
                    if (iiSpeechID > 3000)
                    // Custom
                    {
                        ioSelectTMBook.setVisibility(View.GONE);
                        ioLabelSelectTMBook.setVisibility(View.GONE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        ArrayAdapter loAA = (ArrayAdapter) ioSelectSpeechType.getAdapter();
                        isSpeechType = isSpeechTypes[TYPE_CUSTOM];
                        liPosition = loAA.getPosition(isSpeechType);
                        // If this moves the selection, the listener fires again on the normal
                        // branch; by then ibFirstTimeBook is still true, so that pass does not
                        // override the stored name.
                        ioSelectSpeechType.setSelection(liPosition);
                        populateList(CUSTOM);
                        ibTMSpeech = false;
                    }
                    if ((iiSpeechID < 3000) && (iiBookID == 0))
                    // TM Other
                    {
                        ioSelectTMBook.setVisibility(View.GONE);
                        ioLabelSelectTMBook.setVisibility(View.GONE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        ArrayAdapter loAA = (ArrayAdapter) ioSelectSpeechType.getAdapter();
                        isSpeechType = isSpeechTypes[TYPE_TM_OTHER];
                        liPosition = loAA.getPosition(isSpeechType);
                        ioSelectSpeechType.setSelection(liPosition);
                        populateList(TM_OTHER);
                    }
                    if (iiBookID >= 500)
                    // Series
                    {
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectTMBook.setText(R.string.label_tm_series);
                        ArrayAdapter loAA = (ArrayAdapter) ioSelectSpeechType.getAdapter();
                        isSpeechType = isSpeechTypes[TYPE_TM_SERIES];
                        liPosition = loAA.getPosition(isSpeechType);
                        ioSelectSpeechType.setSelection(liPosition);
                        // Fills the name spinner with series and selects the stored series name
                        // read in onCreate.
                        setBookSpinner(TM_SERIES);
                        loAA = (ArrayAdapter) ioSelectTMBook.getAdapter();
                        liPosition = loAA.getPosition(isBookName);
                        ioSelectTMBook.setSelection(liPosition);
                    }
                    if (iiBookID > 0)
                    // Book or Path
                    {
                        if (iiBookID < 20)
                        // Book
                        {
                            ioSelectPathLevel.setVisibility(View.GONE);
                            ioLabelSelectPathLevel.setVisibility(View.GONE);
                            ioLabelSelectTMBook.setText(R.string.label_tm_book);
                            ArrayAdapter loAA = (ArrayAdapter) ioSelectSpeechType.getAdapter();
                            isSpeechType = isSpeechTypes[TYPE_TM_BOOK];
                            liPosition = loAA.getPosition(isSpeechType);
                            ioSelectSpeechType.setSelection(liPosition);
                            // Shows the book list; the name listener's preload branch then selects
                            // the stored book and fills the list.
                            setBookSpinner(TM_BOOK);
                            ioSelectTMBook.setVisibility(View.VISIBLE);
                            ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                        }
                        if ((iiBookID >= 20) && (iiBookID < 500))
                        // Path
                        {
                            ioLabelSelectTMBook.setText(R.string.label_tm_path);
                            ArrayAdapter loAA = (ArrayAdapter) ioSelectSpeechType.getAdapter();
                            isSpeechType = isSpeechTypes[TYPE_TM_PATH];
                            liPosition = loAA.getPosition(isSpeechType);
                            ioSelectSpeechType.setSelection(liPosition);
                            // A fresh level adapter resets the level spinner, so the name
                            // listener's preload branch selects the stored level again.
                            setPathLevelSpinner();
                            ioSelectTMBook.setVisibility(View.VISIBLE);
                            ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                            ioSelectPathLevel.setVisibility(View.VISIBLE);
                            ioLabelSelectPathLevel.setVisibility(View.VISIBLE);
                        }
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                return;
            }

        });
        ioSelectTMBook = (Spinner) findViewById(R.id.select_tm_book);
        ioSelectTMBook.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID)
            {
                String lsPathName, lsSeriesName, lsBookName;
                int liLevelPosition, liPosition, liPathLevel;

                // Normal branch: aiPosition indexes the array that setBookSpinner used for the
                // current type, so it yields the chosen name.
                if (!ibFirstTimeBook)
                {
                    switch (isSpeechType)
                    {
                    case "Toastmasters Book":
                        lsBookName = isBookNames[aiPosition];
                        isPrevBookName = lsBookName;
                        isBookName = lsBookName;
                        populateList(TM_BOOK, lsBookName);
                        break;
                    case "Toastmasters Path":
                        lsPathName = isPathNames[aiPosition];
                        isPrevPathName = lsPathName;
                        isBookName = lsPathName;
                        // A path always queries a concrete level; with no known level it uses
                        // level 1 and records it in iiPathLevel.
                        if (iiPathLevel == 0)
                        {
                            liPathLevel = 1;
                        }
                        else
                        {
                            liPathLevel = iiPathLevel;
                        }
                        iiPathLevel = liPathLevel;
                        ArrayAdapter loAA = (ArrayAdapter) ioSelectPathLevel.getAdapter();
                        // Builds a label such as "Level 2" that must match an entry of
                        // isPathLevels exactly.
                        liLevelPosition = loAA.getPosition("Level " + liPathLevel);
                        ioSelectPathLevel.setSelection(liLevelPosition);
                        populateList(TM_PATH, lsPathName, liPathLevel);
                        break;
                    case "Toastmasters Series":
                        lsSeriesName = isSeriesNames[aiPosition];
                        isPrevSeriesName = lsSeriesName;
                        isBookName = lsSeriesName;
                        populateList(TM_SERIES, lsSeriesName);
                        break;
                    default:

                    }
                }
                else
                // ibFirstTimeBook = true; coming from OnItemSelected for Spinner ioSelectSpeechType
                {
                    // Clears the flag so the next selection takes the normal branch, then selects
                    // the stored name and fills the list directly for the stored book's range.
                    ibFirstTimeBook = false;
                    // If you are editing a TM Series
                    if (iiBookID >= 500)
                    {
                        ioSelectTMBook.setVisibility(View.VISIBLE);
                        ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        ArrayAdapter loAA = (ArrayAdapter) ioSelectTMBook.getAdapter();
                        liPosition = loAA.getPosition(isBookName);
                        ioSelectTMBook.setSelection(liPosition); // This should fire off OnItemSelectedListener and set
                                                                 // the first book
                        populateList(TM_SERIES, isBookName);
                    }
                    // If you are editing a TM Book
                    if ((iiBookID > 0) && (iiBookID < 20))
                    {
                        ioSelectTMBook.setVisibility(View.VISIBLE);
                        ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                        ioSelectPathLevel.setVisibility(View.GONE);
                        ioLabelSelectPathLevel.setVisibility(View.GONE);
                        ArrayAdapter loAA = (ArrayAdapter) ioSelectTMBook.getAdapter();
                        liPosition = loAA.getPosition(isBookName);
                        ioSelectTMBook.setSelection(liPosition); // This should fire off OnItemSelectedListener and set
                                                                 // the first book
                        populateList(TM_BOOK, isBookName);
                    }
                    // If you are editing a TM Path
                    if ((iiBookID >= 20) && (iiBookID < 500))
                    {
                        ioSelectTMBook.setVisibility(View.VISIBLE);
                        ioLabelSelectTMBook.setVisibility(View.VISIBLE);
                        ioSelectPathLevel.setVisibility(View.VISIBLE);
                        ioLabelSelectPathLevel.setVisibility(View.VISIBLE);
                        ArrayAdapter loAA = (ArrayAdapter) ioSelectTMBook.getAdapter();
                        liPosition = loAA.getPosition(isBookName);
                        ioSelectTMBook.setSelection(liPosition);
                        // Same default as the normal branch: level 0 becomes level 1.
                        if (iiPathLevel == 0)
                        {
                            liPathLevel = 1;
                        }
                        else
                        {
                            liPathLevel = iiPathLevel;
                        }
                        ArrayAdapter loAALevel = (ArrayAdapter) ioSelectPathLevel.getAdapter();
                        liLevelPosition = loAALevel.getPosition("Level " + liPathLevel);
                        ioSelectPathLevel.setSelection(liLevelPosition);
                        populateList(TM_PATH, isBookName, liPathLevel);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                return;
            }

        });
        // The type and name listeners use these views, but their callbacks arrive only after
        // onCreate returns, so the fields are set by then.
        ioSelectPathLevel = (Spinner) findViewById(R.id.select_path_level);
        // Installs the level adapter before the preselection below, which needs getPosition on it.
        setPathLevelSpinner();
        ioLabelSelectTMBook = (TextView) findViewById(R.id.label_tm_book);
        ioLabelSelectPathLevel = (TextView) findViewById(R.id.label_tm_path_level);
        // Loads the book, path and series names into arrays that back the name spinner; no
        // ordering is given, so they keep the order the query returns.
        String[] lsColumns =
        { "book_name" };
        Cursor loCursor = ioDB.query("tm_book_list", lsColumns, null, null, null, null, null,
                null);
        // Reads exactly getCount rows after moveToFirst; an empty table gives an empty array.
        int liRows = loCursor.getCount();
        loCursor.moveToFirst();
        isBookNames = new String[liRows];
        for (int i = 0; i < liRows; i++)
        {
            isBookNames[i] = loCursor.getString(0);
            loCursor.moveToNext();
        }
        loCursor.close();
        loCursor = ioDB.query("tm_path_list", lsColumns, null, null, null, null, null, null);
        liRows = loCursor.getCount();
        loCursor.moveToFirst();
        isPathNames = new String[liRows];
        for (int i = 0; i < liRows; i++)
        {
            isPathNames[i] = loCursor.getString(0);
            loCursor.moveToNext();
        }
        loCursor.close();
        loCursor = ioDB.query("tm_series_list", lsColumns, null, null, null, null, null, null);
        liRows = loCursor.getCount();
        loCursor.moveToFirst();
        isSeriesNames = new String[liRows];
        for (int i = 0; i < liRows; i++)
        {
            isSeriesNames[i] = loCursor.getString(0);
            loCursor.moveToNext();
        }
        loCursor.close();

        // Check for selected speech ID
        iiSpeechID = getIntent().getExtras().getInt("SpeechID");
        if (iiSpeechID > 0)
        {
            ibFirstTimeType = true; // See first lines of OnItemSelectedListener for ioSelectSpeechType
            ibFirstTimeBook = true;
            if (iiSpeechID <= 3000)
            // Do nothing for custom
            {
                // If no row matches, iiBookID and iiPathLevel stay 0, so none of the book, path or
                // series branches apply.
                loCursor = ioDB.rawQuery(
                        "select book_id, book_name, path_level from tmspeech where _id = " + iiSpeechID, null);
                if (loCursor.moveToFirst())
                {
                    iiBookID = (int) loCursor.getLong(0);
                    isBookName = loCursor.getString(1);
                    iiPathLevel = (int) loCursor.getLong(2);
                }
                loCursor.close();
                // Only preselect a path level when the speech has one
                if (iiPathLevel > 0)
                {
                    ArrayAdapter loAA = (ArrayAdapter) ioSelectPathLevel.getAdapter();
                    int liPosition = loAA.getPosition("Level " + iiPathLevel);
                    // The false argument selects the level without animation.
                    ioSelectPathLevel.setSelection(liPosition, false);
                }
            }
        }

        // Attached after the preselection above; the first callback it receives is skipped through
        // ibPathLevelInitDone.
        ioSelectPathLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> aoParent, View aoView, int aiPosition, long alID)
            {
                if (ibPathLevelInitDone)
                {
                    String lsPathLevel = isPathLevels[aiPosition];
                    // Takes the last character as the level; for example "Level 3" gives substring
                    // "3" and level 3.
                    int liPathLevel = Integer.parseInt(lsPathLevel.substring(lsPathLevel.length() - 1));
                    if (liPathLevel != iiPathLevel)
                    {
                        iiPathLevel = liPathLevel;
                    }
                    // Re-queries for the current path name even when the level is unchanged.
                    populateList(TM_PATH, isBookName, iiPathLevel);
                }
                else
                {
                    ibPathLevelInitDone = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                return;
            }

        });
    }

    /**
     * Builds a new adapter from the name array for the given type, which must be TM_BOOK,
     * TM_SERIES or TM_PATH. Setting it resets the spinner's selection, so callers set a position
     * afterwards when needed.
     */
    private void setBookSpinner(int aiType)
    {
        ArrayAdapter<String> loSpinnerArrayAdapter = null;
        switch (aiType)
        // Determine which list to show: Book, Series or Path
        {
        case TM_BOOK:
            loSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, isBookNames);
            break;
        case TM_SERIES:
            loSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    isSeriesNames);
            break;
        case TM_PATH:
            loSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, isPathNames);
            break;
        default:
            break;
        }
        loSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ioSelectTMBook.setAdapter(loSpinnerArrayAdapter);
    }

    /**
     * Also called from the type listener's preload branch, which resets any level chosen earlier.
     */
    private void setPathLevelSpinner()
    {
        ArrayAdapter<String> loSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                isPathLevels);
        loSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ioSelectPathLevel.setAdapter(loSpinnerArrayAdapter);
    }

    /**
     * Passes an empty name and level 0; only TM_OTHER and CUSTOM run a query from this form.
     */
    private void populateList(int aiType)
    {
        populateList(aiType, "", 0);
    }

    /**
     * Level 0 is ignored except by TM_PATH.
     */
    private void populateList(int aiType, String asBookName)
    {
        populateList(aiType, asBookName, 0);
    }

    /**
     * Chooses the table and filter for the type. Book, series and path lists need a non-empty
     * name; without one no query runs and the current list stays on screen.
     */
    private void populateList(int aiType, String asBookName, int aiPathLevel)
    {

        String lsTable = null, lsWhere = null, lsOrderBy = null;
        String[] lsWhereArgs = null;
        boolean lbRunQuery = true;
        switch (aiType)
        {
        case TM_BOOK:
            if (asBookName.length() > 0)
            {
                lsTable = "tm_books";
                lsWhere = "book_name = ?";
                lsWhereArgs = new String[] { asBookName };
            }
            else
            {
                lbRunQuery = false;
            }
            break;
        case TM_SERIES:
            if (asBookName.length() > 0)
            {
                lsTable = "tm_series";
                lsWhere = "book_name = ?";
                lsWhereArgs = new String[] { asBookName };
            }
            else
            {
                lbRunQuery = false;
            }
            break;
        case TM_PATH:
            if (asBookName.length() > 0)
            {
                lsTable = "tm_paths";
                // The path name is bound as a parameter, and the level is added to the SQL as a
                // number. For example, "Bridge" at level 2 selects rows where book_name = 'Bridge'
                // and path_level = 2.
                lsWhere = "book_name = ? and path_level = " + aiPathLevel;
                lsWhereArgs = new String[] { asBookName };
            }
            else
            {
                lbRunQuery = false;
            }
            break;
        case TM_OTHER:
            lsTable = "tm_other";
            lsOrderBy = "project_name";
            break;
        case CUSTOM:
            lsTable = "custom_list";
            lsOrderBy = "project_name";
            break;
        default:
            break;

        }

        if (lbRunQuery)
        {
            // Closes the previous cursor before a new one replaces it in ioCursor.
            if (ioCursor != null && !ioCursor.isClosed())
            {
                ioCursor.close();
            }
            ioCursor = ioDB.query(lsTable, isColumns, lsWhere, lsWhereArgs, null, null, lsOrderBy, null);
            // The adapter is built once. If its constructor throws, the error is logged and ioSCA
            // stays null, so the next call tries again.
            if (ioSCA == null)
            {
                try
                {
                    ioSCA = new SimpleCursorAdapter(this, R.layout.book_row, ioCursor, isColumnsDisplay, iiFields);
                }
                catch (Exception e)
                {
                    Log.e("TUS", "Error", e);
                    TUSUtil.WriteLogCat();
                }
                setListAdapter(ioSCA);
            }
            else
            {
                ioSCA.changeCursor(ioCursor);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only the cursor is closed; the database belongs to the application object.
        if (ioCursor != null)
        {
            ioCursor.close();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View aoView, int position, long alID)
    {
        // For a cursor adapter the row id is the _id column, so this is the selected project's
        // database id narrowed to int.
        int liID = (int) alID;

        // The name is taken from the row view's project_name field, not from the cursor.
        TextView loSpeechName = (TextView) aoView.findViewById(R.id.project_name);
        String lsSpeechName = loSpeechName.getText().toString();

        // Returns the extras on the same intent that started the activity, so the caller's
        // original extras come back as well.
        Intent loIntent = getIntent();
        loIntent.putExtra("SpeechID", liID);
        loIntent.putExtra("TMSpeech", ibTMSpeech);
        loIntent.putExtra("SpeechName", lsSpeechName);
        setResult(RESULT_OK, loIntent);
        finish();
    }

    /**
     * The (View) parameter matches the signature Android requires for layout onClick handlers; the
     * launching intent is returned unchanged with RESULT_CANCELED.
     */
    public void onCancel(View v)
    // Cancel button
    {
        Intent loIntent = getIntent();
        setResult(RESULT_CANCELED, loIntent);
        finish();
    }
}
