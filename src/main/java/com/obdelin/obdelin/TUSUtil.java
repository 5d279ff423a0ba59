/*
 * Static helpers for the app: debug detection that gates logcat dumps, conversion between seconds
 * and h:m:s text, file name and path helpers, and SQL text assembled from fixed fragments chosen
 * by shared preferences. The debug checks read the application context through
 * ObdeLin.getContext(), so they only work once ObdeLin.onCreate has stored it. WriteLogCat calls
 * debug(), which requires debugDevice(). The external-storage folder com.obdelin is shared state:
 * WriteLogCat and copyDB write into it and clearFiles empties it. The query builders return SQL
 * with a "?" for the meeting id or a formatted organization clause, and callers run that SQL
 * against the user database.
 */
package com.obdelin.obdelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("hiding")
public class TUSUtil {
    //used for debugging
    private static final String[] isDevDevices = {"", "a719b194e59d3e33", "6dcab94e74622911", "b05682d8ccc8836"};		

    /**
     * Accepts "ss", "mm:ss" or "hh:mm:ss", each field one or two digits, with hours 0-23 and
     * minutes and seconds 0-59; for example "1:05:09" and "7" match, while "24:00:00" and "90" do
     * not.
     */
    private static final Pattern ioTimePattern = Pattern.compile("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$");

    
    /**
     * Fragments indexed by getSlotQuery: 0 opens the select, 1 and 2 give "Last, First" or "First
     * Last" as member_name, 3 adds the speech or custom name with the segment type after a newline
     * (x'0A') and falls back to 'Unknown', 4 adds sort_order (1 for No Speaker, else 2), 5-8 give
     * FROM and ORDER BY variants, and 9 ends every ordering with segment_num.
     */
    private static final String[] isSlotQueryParts = {
        "SELECT b._id, (case WHEN last_name = 'No Speaker' or status = 'Q' THEN last_name ELSE first_name END) as fname, last_name as lname, "
        ,
        "(last_name || case WHEN LENGTH(first_name) = 0 THEN '' ELSE ', ' END || first_name) as member_name, "
        ,
        "(case WHEN LENGTH(first_name) = 0 THEN last_name ELSE first_name END)  || (case WHEN LENGTH(first_name) = 0 THEN '' ELSE ' ' || last_name END) as member_name, "
        ,
        "coalesce((select project_name from TMSpeech c where c._id = b.speech_id union select name from custom d where d._id = b.speech_id )  || " +
            "case when (select segment_type from TMSpeech e where e._id = b.speech_id) is null " +
            " then '' " +
            " ELSE ( x'0A' || (select segment_type from TMSpeech f where f._id = b.speech_id)) END, 'Unknown') as name, " +
            "ifnull((select segment_num from TMSpeech c where c._id = b.speech_id),1) as segment_num, b.end_time "
        ,
        ", case WHEN last_name = 'No Speaker' THEN 1 ELSE 2 END as sort_order "
        ,
        "FROM member a, slot b where a._id = b.speaker_id and b.meeting_id = ? order by lname, fname, name, "
        ,
        "FROM member a, slot b where a._id = b.speaker_id and b.meeting_id = ? order by fname, lname, name, "
        ,
        "FROM member a, slot b where a._id = b.speaker_id and b.meeting_id = ? order by sort_order, lname, fname, name,"
        ,
        "FROM member a, slot b where a._id = b.speaker_id and b.meeting_id = ? order by sort_order, fname, lname, name, "
        ,
        "segment_num"
    };

    /**
     * Fragments indexed by getMemberQuery: 0 and 1 format the name, and 2-5 finish the query with
     * a %s slot that must become either "where" or an organization join ending in "and". Parts 2
     * and 3 keep every status except queued 'Q', parts 4 and 5 keep only status 'A', and all of
     * them skip _id 1, the No Speaker row that ObdeLin inserts.
     */
    private static final String[] isMemberQueryParts = {
        "select (last_name || case WHEN LENGTH(first_name) = 0 THEN '' ELSE ', ' END || first_name) as member_name, ",
        "select (case WHEN LENGTH(first_name) = 0 THEN '' ELSE first_name || ' ' END || last_name) as member_name, ",
        "_id from member %s status != 'Q' and _id > 1 order by first_name, last_name",
        "_id from member %s status != 'Q' and _id > 1 order by last_name, first_name",
        "_id from member %s _id > 1 and status = 'A' order by first_name, last_name",
        "_id from member %s _id > 1 and status = 'A' order by last_name, first_name"
    };

    /**
     * Returns true if running on a supported device that is set to debug in settings
     */
    public static boolean debug() {
        boolean lbRTC = false;

        // Debug mode needs both a device that passes debugDevice() and the PREF_KEY_DEBUG_ACTIVE
        // preference set to true; either one alone gives false.
        Context loContext = ObdeLin.getContext();
        //must be a dev device and checkbox in the settings must be checked to use debug code
        if (debugDevice()) {
            if (PreferenceManager.getDefaultSharedPreferences(loContext).getBoolean("PREF_KEY_DEBUG_ACTIVE", false)) {
                lbRTC = true;
            }
        }

        return lbRTC;
    }

    /**
     * Returns true if running on a supported dev device
     */
    public static boolean debugDevice() {
        boolean lbRTC = false;

        Context loContext = ObdeLin.getContext();
        // The device's ANDROID_ID is compared case-insensitively with each entry of isDevDevices.
        String android_id = Settings.Secure.getString(loContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        boolean lbDevDevice = false;
        for (String lsItem : isDevDevices) {
            if (android_id.equalsIgnoreCase(lsItem)) {
                lbDevDevice = true;
            }
        }

        //if running on an emulator or a dev device enable debug mode
        if ((lbDevDevice || Build.PRODUCT.matches(".*_?sdk_?.*"))) {
            lbRTC = true;
        } else if (Debug.isDebuggerConnected()) {
            //device is being debugged
            lbRTC = true;
        }

        return lbRTC;
    }

    /**
     * Converts an amount of seconds to formatted time of hh:mm:ss
     *
     * @param aiSeconds - int amount of time in seconds
     * @return String - in the form of hh:mm:ss
     */
    public static String IntToTime(int aiSeconds) {
        return IntToTime(aiSeconds, false);
    }

    /**
     * Worked example: 3725 gives 1 hour, which leaves 125, which gives 2 minutes and 5 seconds, so
     * the result is "01:02:05". With abTrim set, 125 gives "02:05", because the hour field is
     * dropped only when it is zero. Hours are not wrapped, so 90000 gives "25:00:00".
     */
    public static String IntToTime(int aiSeconds, boolean abTrim) {
        int liHours = 0;
        int liMin = 0;
        int liSec = 0;

        if (aiSeconds >= (60 * 60)) {
            liHours = aiSeconds / (60 * 60);
            aiSeconds -= (liHours * 60 * 60);
        }

        if (aiSeconds >= 60) {
            liMin = aiSeconds / 60;
            liSec = aiSeconds - (liMin * 60);
        } else {
            liSec = aiSeconds;
        }

        String lsTime;
        if (abTrim && liHours == 0) {
            lsTime = String.format("%02d:%02d", liMin, liSec);
        } else {
            lsTime = String.format("%02d:%02d:%02d", liHours, liMin, liSec);
        }
        return lsTime;
    }

    /**
     * Converts from a Time string to int amount of seconds
     *
     * @param asTime - String of Time (hh:mm:ss, mm:ss, ss)
     * @return liDuration - int amount of seconds
     */
    public static int TimeToInt(String asTime) {
        int liDuration = 0;

        if (asTime != null) {
            Matcher loMatcher = ioTimePattern.matcher(asTime);

            if (loMatcher.matches()) {
                // The colon count tells which fields the split tokens hold. After a successful
                // match it can only be 0, 1 or 2.
                int liCount = asTime.length() - asTime.replace(":", "").length();
                if (liCount <= 2) {
                    String[] lsTokens = asTime.split(":");
                    if (2 == liCount) {
                        int liHours = Integer.parseInt((lsTokens[0].length() > 0) ? lsTokens[0] : "0");
                        int liMinutes = Integer.parseInt((lsTokens[1].length() > 0) ? lsTokens[1] : "0");
                        int liSeconds = Integer.parseInt((lsTokens[2].length() > 0) ? lsTokens[2] : "0");

                        // For "1:02:03" this gives 3600 + 120 + 3 = 3723.
                        liDuration = (liHours * 3600) + (liMinutes * 60) + liSeconds;
                    } else if (1 == liCount) {
                        int liMinutes = Integer.parseInt((lsTokens[0].length() > 0) ? lsTokens[0] : "0");
                        int liSeconds = Integer.parseInt((lsTokens[1].length() > 0) ? lsTokens[1] : "0");

                        // For "2:30" this gives 120 + 30 = 150.
                        liDuration = (liMinutes * 60) + liSeconds;
                    } else {
                        liDuration = Integer.parseInt((lsTokens[0].length() > 0) ? lsTokens[0] : "0");
                    }
                }
            }
        }
        // A null string or one the pattern rejects returns 0, so "90" and "24:00:00" both come
        // back as 0 seconds.
        return liDuration;
    }

    public static String getBaseFile(String asFile) {
        String lsBaseFile;
        // Only the text from the last dot onward is removed, so "backup.tar.gz" becomes
        // "backup.tar".
        if (asFile.contains(".")) {
            lsBaseFile = asFile.substring(0, asFile.lastIndexOf('.'));
        } else {
            lsBaseFile = asFile;
        }
        return lsBaseFile;
    }

    public static String getFilePath(File aoFile) {
        String lsFilePath = "";

        if (aoFile != null) {
            String lsFullPath = aoFile.getAbsolutePath();
            if (lsFullPath.contains(File.separator)) {
                // The result is the absolute path up to its last separator, so "/a/b.txt" gives
                // "/a". A null file gives "".
                lsFilePath = lsFullPath.substring(0, lsFullPath.lastIndexOf(File.separator));
            } else {
                lsFilePath = File.separator;
            }
        }

        return lsFilePath;
    }

    public static String getFileName(File aoFile) {
        String lsFileName;


        String lsFullPath = aoFile.getAbsolutePath();
        if (lsFullPath.contains(File.separator)) {
            // Everything after the last separator is kept, so "/a/b.txt" gives "b.txt".
            String lsPath = lsFullPath.substring(0, lsFullPath.lastIndexOf(File.separator));
            lsFileName = lsFullPath.substring(lsPath.length() + 1);
        } else {
            lsFileName = lsFullPath;
        }

        return lsFileName;
    }

    public static String getSlotQuery(SharedPreferences aoPrefs) {
        String lsSlotQuery;

        boolean lbSortNoSpeakerFirst = aoPrefs.getBoolean("PREF_KEY_SORT_NO_SPEAKER_FIRST", true);
        boolean lbSortLastName = aoPrefs.getBoolean("PREF_KEY_SORT_BY_LAST_NAME", true);


        // With both preferences at their default of true, the query is parts 0+1+3+4+7+9. It
        // orders by sort_order so No Speaker rows come first, then by last name, first name,
        // speech name and segment_num. The caller must bind the meeting id to the "?".
        if (lbSortNoSpeakerFirst) {
            if (lbSortLastName) {
                lsSlotQuery =
                    (isSlotQueryParts[0] + isSlotQueryParts[1] + isSlotQueryParts[3] + isSlotQueryParts[4]
                        + isSlotQueryParts[7] + isSlotQueryParts[9]);
            } else {
                lsSlotQuery =
                    (isSlotQueryParts[0] + isSlotQueryParts[2] + isSlotQueryParts[3] + isSlotQueryParts[4]
                        + isSlotQueryParts[8] + isSlotQueryParts[9]);
            }
        } else {
            // Without No-Speaker-first, part 4 is left out, so there is no sort_order column and
            // FROM parts 5 or 6 order by name only.
            if (lbSortLastName) {
                lsSlotQuery = (isSlotQueryParts[0] + isSlotQueryParts[1] + isSlotQueryParts[3]
                    + isSlotQueryParts[5] + isSlotQueryParts[9]);
            } else {
                lsSlotQuery = (isSlotQueryParts[0] + isSlotQueryParts[2] + isSlotQueryParts[3]
                    + isSlotQueryParts[6] + isSlotQueryParts[9]);
            }
        }
        return lsSlotQuery;
    }

    public static String getMemberQuery(SharedPreferences aoPrefs, String asType) {
        String lsMemberQuery;
        // The %s here is filled with the organization id first. The whole clause is then put into
        // the member query's %s, and its trailing "and" joins it to the status and _id conditions.
        String lsOrg = "A, member_organization B where A._id = B.member_id and B.organization_id = %s and";

        boolean lbSortLastName = aoPrefs.getBoolean("PREF_KEY_SORT_BY_LAST_NAME", true);
        int liPrevOrg = aoPrefs.getInt("PreviousOrganization", 0);
        boolean lbMultOrg = aoPrefs.getBoolean("PREF_KEY_USE_MULTIPLE_ORGANIZATIONS", false);


        // Type "A" (any case) lists only members with status 'A'. Any other type lists everyone
        // who is not queued.
        if (asType.equalsIgnoreCase("A")) {
            if (lbSortLastName) {
                lsMemberQuery = (isMemberQueryParts[0] + isMemberQueryParts[5]);
            } else {
                lsMemberQuery = (isMemberQueryParts[1] + isMemberQueryParts[4]);
            }
        } else {
            if (lbSortLastName) {
                lsMemberQuery = (isMemberQueryParts[0] + isMemberQueryParts[3]);
            } else {
                lsMemberQuery = (isMemberQueryParts[1] + isMemberQueryParts[2]);
            }
        }

        // Example: with multiple organizations on and PreviousOrganization 7, the FROM part
        // becomes "member A, member_organization B where A._id = B.member_id and B.organization_id
        // = 7 and status != 'Q' ...". Otherwise the slot becomes a plain "where".
        if (lbMultOrg && liPrevOrg > 0) {
            lsOrg = String.format(lsOrg, Integer.toString(liPrevOrg));
            lsMemberQuery = String.format(lsMemberQuery, lsOrg);
        } else {
            lsMemberQuery = String.format(lsMemberQuery, "where");
        }
        return lsMemberQuery;
    }

    public static File[] concatFileArrays(File[]... aoFile) {
        File[] loAllFiles = null;

        // Null arrays are skipped and order is kept, so [a,b], null, [c] gives [a,b,c]. If there
        // are no arrays, or all are null, the result is null. Each step allocates a new, longer
        // array.
        for (File[] loFile : aoFile) {
            if (loFile != null) {
                if (loAllFiles == null) {
                    int liLen = loFile.length;
                    File[] loTempFile = new File[liLen];
                    System.arraycopy(loFile, 0, loTempFile, 0, liLen);
                    loAllFiles = loTempFile;
                } else {
                    int liALen = loFile.length;
                    int liBLen = loAllFiles.length;
                    File[] loTempFile = new File[liALen + liBLen];
                    System.arraycopy(loAllFiles, 0, loTempFile, 0, liBLen);
                    System.arraycopy(loFile, 0, loTempFile, liBLen, liALen);
                    loAllFiles = loTempFile;
                }
            }
        }

        return loAllFiles;
    }

    public static void CopyFile(File aoSource, File aoDest) throws IOException {
        // The nested try/finally blocks close the input even if opening the output fails, and
        // close the output even if the copy loop throws. FileOutputStream truncates an existing
        // destination.
        InputStream loSource = new FileInputStream(aoSource);
        try {
            OutputStream loDest = new FileOutputStream(aoDest);
            try {

                // Transfer bytes from in to out
                byte[] loBuf = new byte[1024];
                int liLength;
                // The file is copied in 1024-byte chunks until read returns -1 at end of file.
                while ((liLength = loSource.read(loBuf)) > 0) {
                    loDest.write(loBuf, 0, liLength);
                }

            } finally {
                loDest.close();
            }
        } finally {
            loSource.close();
        }
    }

    /**
     * Writes a logcat file if debug is true
     */
    public static void WriteLogCat() {
        // Outside debug mode this does nothing, which makes it cheap to call from every catch
        // block.
        if (debug()) {
            String lsState = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(lsState)) {
                File loDirectory = new File(Environment.getExternalStorageDirectory() + "/com.obdelin");
                if (!loDirectory.exists()) {
                    loDirectory.mkdir();
                }

                // The millisecond timestamp gives each dump its own file name.
                File loLogFile = new File(loDirectory, "logcat_" + System.currentTimeMillis() + ".txt");

                try {
                    // write the logcat to the file and then clear it
                    Runtime loRuntime = Runtime.getRuntime();
                    // waitFor blocks until "-d" has dumped the buffer to the file, so the clear
                    // below cannot wipe entries before they are written.
                    loRuntime.exec("logcat -d -v long -f " + loLogFile).waitFor();
                    // Clearing the buffer means the next dump holds only entries logged after this
                    // one.
                    loRuntime.exec("logcat -c");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears all user data from database
     */
    public static void clearUserDB(SQLiteDatabase aoDB) {
        // Rows that are not user data survive: custom rows up to _id 3005 and member _id 1, the No
        // Speaker placeholder.
        aoDB.execSQL("delete from custom where _id > 3005");
        aoDB.execSQL("delete from meeting");
        aoDB.execSQL("delete from member where _id > 1");
        aoDB.execSQL("delete from member_organization");
        aoDB.execSQL("delete from organization");
        aoDB.execSQL("delete from  related_slot");
        aoDB.execSQL("delete from slot");
    }

    /**
     * Clears all saved files
     */
    public static void clearFiles() {
        String lsState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(lsState)) {
            File loDirectory = new File(Environment.getExternalStorageDirectory() + "/com.obdelin");
            if (loDirectory.exists()) {
                // Only the direct children of com.obdelin are deleted, which includes the logcat
                // dumps and the TUSUser backup.
                for (File f : loDirectory.listFiles()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Wrapper for CopyFile, will overwrite existing file with user DB backup
     */
    public static void copyDB(Context aoContext) {
        // This is the file that ObdeLin opens as the user database under the name "TUSUser".
        String lsDB = aoContext.getApplicationInfo().dataDir + "/databases/TUSUser";

        File loSource = new File(lsDB);

        File loDest = new File(Environment.getExternalStorageDirectory() + "/com.obdelin/TUSUser");
        // Creates the com.obdelin folder if it is missing, so the FileOutputStream in CopyFile can
        // open the destination.
        loDest.getParentFile().mkdirs();

        try {
            CopyFile(loSource, loDest);
        } catch (IOException e) {
            Log.e("TUS", "Error", e);
            WriteLogCat();
        }
    }
}
