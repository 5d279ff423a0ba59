package com.obdelin.obdelin;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataOutputStream;

/**
 * Application class that handles the database connections and SharedPreference management
 */
@SuppressWarnings("deprecation")
public class ObdeLin extends Application {
    /**
     * Set in onCreate. getContext returns null before that.
     */
    private static Context ioContext;

    public BluetoothSocket iTUSSocket;
    public DataOutputStream iWriteStream;

    public SQLiteDatabase ioDB;
    public SQLHelper ioSQLHelperUser;

    public SharedPreferences iPrefs;

    public boolean ibBTConnected;
    public boolean ibUseBT;
    public boolean ibServiceRunning;
    private final static int USER_DB_VER = 3;
    private final static int STATIC_DB_VER = 5;

    /**
     * Returns the application instance
     */
    public static ObdeLin getContext() {
        // The application context of this app is this Application instance, so the cast holds.
        return (ObdeLin) ioContext;
    }

    /**
     * Handles database connections and SharedPreference management
     */
    @Override
    public void onCreate() {
        //must be called right away
        ioContext = getApplicationContext();

        iPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // this will copy the static database from the APK to internal if versions don't match
        SQLHelperStatic loSQLHelperStatic = new SQLHelperStatic(this, "TUSStatic", STATIC_DB_VER);
        SQLiteDatabase loDBStatic = loSQLHelperStatic.getReadableDatabase();
        // The version is read and the connection closed before any copy, so the file is not held
        // open while it is replaced.
        int liVersion = loDBStatic.getVersion();
        loDBStatic.close();

        if (STATIC_DB_VER != liVersion) {
            loSQLHelperStatic.copyDatabaseFromAssets();
        }

        // open the user database
        ioSQLHelperUser = new SQLHelper(this, "TUSUser", USER_DB_VER);
        // After the ATTACH, static tables are reached as StaticDB.<table> on ioDB.
        ioDB = ioSQLHelperUser.getWritableDatabase();

        // attach the static database to the user database connection
        ioDB.execSQL("ATTACH DATABASE '" + this.getDatabasePath("TUSStatic").toString() + "' AS StaticDB");

        // clean up and remove all queued members who have been dropped from their meetings
        ioDB.execSQL(
            "DELETE from member where status ='Q' and _id > 10" +
                " AND NOT EXISTS (SELECT 1 FROM slot Where member._id= slot.speaker_id)");

        //check to make sure the member 'No Speaker' is in the db
        SQLiteStatement loSQL = ioDB.compileStatement(
            "select count(*) from member where _id = 1");

        long llCount = loSQL.simpleQueryForLong();
        loSQL.close();

        // Member _id 1 must exist because the member queries exclude it and clearUserDB keeps it.
        // A failed insert is only logged.
        if (0 == llCount) {
            ContentValues loValues = new ContentValues();
            loValues.put("_id", 1);
            loValues.put("last_name", "No Speaker");

            try {
                ioDB.insertOrThrow("member", null, loValues);
            } catch (Exception e) {
                Log.e("TUS", "Error", e);
                TUSUtil.WriteLogCat();
            }
        }

        //double check to see if we are in debug mode and write a new debug file if needed
        boolean lbDebug = TUSUtil.debugDevice();
        if (lbDebug) {
            TUSUtil.WriteLogCat();
        }
    }

    /**
     * Missing keys give 0 for every time, the blue light on and sound off.
     */
    public TUSEvent getCurrentEvent() {
        TUSEvent loTUSEvent = new TUSEvent();

        loTUSEvent.iiBlueStart = iPrefs.getInt("BLUE_START", 0);
        loTUSEvent.iiBlueDuration = iPrefs.getInt("BLUE_DURATION", 0);
        loTUSEvent.iiGreenStart = iPrefs.getInt("GREEN_START", 0);
        loTUSEvent.iiGreenDuration = iPrefs.getInt("GREEN_DURATION", 0);
        loTUSEvent.iiAmberStart = iPrefs.getInt("AMBER_START", 0);
        loTUSEvent.iiAmberDuration = iPrefs.getInt("AMBER_DURATION", 0);
        loTUSEvent.iiRedStart = iPrefs.getInt("RED_START", 0);
        loTUSEvent.iiRedDuration = iPrefs.getInt("RED_DURATION", 0);
        loTUSEvent.iiAutoReset = iPrefs.getInt("AUTO_RESET", 0);
        loTUSEvent.ibUseBlueLight = iPrefs.getBoolean("USE_BLUELIGHT", true);
        loTUSEvent.ibUseSound = iPrefs.getBoolean("USE_SOUND", false);

        return loTUSEvent;
    }

    public void setCurrentEvent(TUSEvent aoTUSEvent) {
        SharedPreferences.Editor editor = iPrefs.edit();

        editor.putInt("BLUE_START", aoTUSEvent.iiBlueStart);
        editor.putInt("BLUE_DURATION", aoTUSEvent.iiBlueDuration);
        editor.putInt("GREEN_START", aoTUSEvent.iiGreenStart);
        editor.putInt("GREEN_DURATION", aoTUSEvent.iiGreenDuration);
        editor.putInt("AMBER_START", aoTUSEvent.iiAmberStart);
        editor.putInt("AMBER_DURATION", aoTUSEvent.iiAmberDuration);
        editor.putInt("RED_START", aoTUSEvent.iiRedStart);
        editor.putInt("RED_DURATION", aoTUSEvent.iiRedDuration);
        editor.putInt("AUTO_RESET", aoTUSEvent.iiAutoReset);
        editor.putBoolean("USE_BLUELIGHT", aoTUSEvent.ibUseBlueLight);
        editor.putBoolean("USE_SOUND", aoTUSEvent.ibUseSound);
        // commit writes synchronously, so a following getCurrentEvent sees the new values.
        editor.commit();
    }

    public int getDBVersion() {
        return getDBVersion("main");
    }

    /**
     * Returns -1 for a schema that is not attached and 0 when the version query fails.
     */
    public int getDBVersion(String asSchema) {
        Cursor loCursor = null;
        int liVersion = 0;
        boolean lbValidSchema = false;

        // validate against available databases and if it is found, then it is valid
        // must be done otherwise an exception is thrown
        if (asSchema.equalsIgnoreCase("main")) {
            lbValidSchema = true;
        } else {
            try {
                loCursor = ioDB.rawQuery("PRAGMA database_list", null);
                while (loCursor.moveToNext()) {
                    if (loCursor.getString(1).equalsIgnoreCase(asSchema)) {
                        lbValidSchema = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("TUS", "Error", e);
                TUSUtil.WriteLogCat();
            } finally {
                if (loCursor != null) {
                    loCursor.close();
                }
            }
        }

        if (lbValidSchema) {
            try {
                loCursor = ioDB.rawQuery("PRAGMA " + asSchema + ".user_version", null);
                while (loCursor.moveToNext()) {
                    liVersion = loCursor.getInt(0);
                }
            } catch (Exception e) {
                Log.e("TUS", "Error", e);
                TUSUtil.WriteLogCat();
            } finally {
                if (loCursor != null) {
                    loCursor.close();
                }
            }
        } else {
            liVersion = -1;
        }

        return liVersion;
    }

    /**
     * True when a Bluetooth broadcast names the device of the light box's socket. With no socket
     * there is no link to keep, so any device counts.
     */
    public boolean isLightBox(Intent aoIntent) {
        return iTUSSocket == null
            || iTUSSocket.getRemoteDevice().equals(aoIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    public int setBlueToothSocket(BluetoothSocket aoBTS) {
        return 0;
    }

    public BluetoothSocket getBlueToothSocket(int liPos) {
        return null;
    }
}
