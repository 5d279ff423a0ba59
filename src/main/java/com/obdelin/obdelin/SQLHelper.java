/*
 * Provides an SQLite database that ships as an app asset. On first use the asset is copied byte by
 * byte into the app's databases directory and then opened directly with SQLiteDatabase, bypassing
 * the helper's own creation path. Both getters and close share one cached connection and are
 * synchronized on the instance. The writable path also runs schema upgrades when the file's stored
 * version is below the version passed to the constructor.
 */
package com.obdelin.obdelin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLHelper extends SQLiteOpenHelper {

	private final Context context;
	private final String dbName;
	private final String dbPath;
	private String assetPath;
	private final int targetVersion;
	/**
	 * Cached connection, set by either getter and cleared by close; if a read-only connection is
	 * open, getWritableDatabase returns that same connection until close.
	 */
	private SQLiteDatabase database;
	private static final String assetDir = "database";
	/**
	 * True only while getWritableDatabase is opening the file, so a re-entrant call or a close
	 * during that window fails at once instead of opening a second connection.
	 */
	private boolean isInitializing;

	// Constructor
	public SQLHelper(Context context, String name, int version) {

		super(context, name, null, version);

		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was "
					+ version);
		}

		if (name == null) {
			throw new IllegalArgumentException(
					"Database name cannot be null");
		}

		this.context = context;
		this.dbName = name;
		this.targetVersion = version;
		// For example, the name "app.db" gives the asset path "database/app.db".
		this.assetPath = assetDir + "/" + this.dbName;

		// Database files live under the app's data directory, in /databases
		this.dbPath = context.getApplicationInfo().dataDir + "/databases";
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db;
		if (this.database != null && this.database.isOpen()) {
			db = this.database; // The database is already open for business
		} else {
			if (this.isInitializing) {
				throw new IllegalStateException(
						"getWritableDatabase called recursively");
			}

			// The flag is cleared in finally so that a failed copy or open does not leave the
			// helper rejecting every later call.
			try {
				isInitializing = true;
				this.database = createOrOpenDatabase();
				db = this.database;
			} finally {
				this.isInitializing = false;
			}
		}

		// Upgrade only; older target versions are left as they are
		int version = db.getVersion();
		// Example: a file at version 1 with target 2 runs onUpgrade(db, 1, 2), while a file
		// already at version 2 or higher is returned untouched.
		if (this.targetVersion > version) {
			onUpgrade(db, version, this.targetVersion);
		}

		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (this.database != null && this.database.isOpen()) {
			return this.database; // The database is already open for business
		}

		if (this.isInitializing) { // Would have returned above, if initialized
			throw new IllegalStateException(
					"getReadableDatabase called recursively");
		}

		// Unlike the writable path, this neither sets the initialization flag nor runs upgrades,
		// so an outdated file opened here keeps its stored version.
		this.database = createOrOpenDatabase(true);
		return this.database;
	}

	@Override
	public synchronized void close() {
		if (this.isInitializing) {
			throw new IllegalStateException("Closed during initialization");
		}

		if (this.database != null && this.database.isOpen()) {
			this.database.close();
			this.database = null;
		}
	}

	/**
	 * Left empty because the schema comes with the copied asset rather than from SQL run here.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
	}

	@Override
	@SuppressWarnings("fallthrough")
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		String sqlCommand;
		// The switch is entered by the file's current version, and case 1 falls through into case
		// 2, so a version 1 file gets both steps in order. Any other old version matches no case
		// and nothing runs.
		switch (oldVersion) {
		case 1:
			sqlCommand = "CREATE TABLE IF NOT EXISTS \"main\".\"organization\" (";
			sqlCommand += "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
			sqlCommand += "\"name\" TEXT NOT NULL COLLATE NOCASE,";
			sqlCommand += "\"status\" TEXT NOT NULL DEFAULT ('A')";
			sqlCommand += ");";

			String sqlCommand2 = "CREATE TABLE IF NOT EXISTS \"main\".\"member_organization\" (";
			sqlCommand2 += "\"member_id\" INTEGER,";
			sqlCommand2 += "\"organization_id\" INTEGER,";
			sqlCommand2 += "PRIMARY KEY (member_id, organization_id)";
			sqlCommand2 += ");";

			// Each step has its own transaction. If execSQL throws, endTransaction runs without
			// setTransactionSuccessful, which rolls back that step, and the exception reaches the
			// caller.
			try {
				database.beginTransaction();
				database.execSQL(sqlCommand);
				database.execSQL(sqlCommand2);
				// This stamps newVersion rather than 2, so with target 3 a version 1 file is
				// already marked 3 after this first step.
				database.setVersion(newVersion);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		case 2:
			// SQLite needs the non-null default to add a NOT NULL column, so every existing
			// meeting row receives organization_id 0.
			sqlCommand = "alter table meeting add organization_id INTEGER not null default (0)";
			try {
				database.beginTransaction();
				database.execSQL(sqlCommand);
				database.setVersion(newVersion);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			break;
		}

	}

	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	private SQLiteDatabase createOrOpenDatabase() {
		return createOrOpenDatabase(false);
	}

	private SQLiteDatabase createOrOpenDatabase(boolean readOnly) {
		File dbFile = new File(this.dbPath + "/" + this.dbName);

		// Only a missing file triggers the copy; an existing file, even an outdated one, is never
		// replaced from assets.
		if (!dbFile.exists()) {
			copyDatabaseFromAssets();
		}

		return returnDatabase(readOnly);
	}

	/**
	 * Returns null when opening fails, after logging the error.
	 */
	private SQLiteDatabase returnDatabase(boolean readOnly) {
		SQLiteDatabase db = null;
		try {
			if (readOnly) {
				db = SQLiteDatabase.openDatabase(this.dbPath + "/" + this.dbName, null,
						SQLiteDatabase.OPEN_READONLY);
			} else {
				db = SQLiteDatabase.openDatabase(this.dbPath + "/" + this.dbName,
						null, SQLiteDatabase.OPEN_READWRITE);
			}
		} catch (SQLiteException ex) {
			Log.e("TUS", "Error", ex);
			TUSUtil.WriteLogCat();
		}
		return db;
	}

	private void copyDatabaseFromAssets() throws SQLiteException {
		// Open your local db as the input stream
		InputStream inStream = null;
		try {
			// The asset is opened first, so a missing asset fails before any directory or output
			// file is created.
			inStream = this.context.getAssets().open(this.assetPath);
		} catch (IOException ex) {
			Log.e("TUS", "Error", ex);
			TUSUtil.WriteLogCat();
			SQLiteException e = new SQLiteException(
					"Unable to read file from AssetDir");
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}

		// Create the DB directory if necessary
		File dir = new File(this.dbPath + "/");
		if (!dir.exists()) {
			boolean operationSucceeded = dir.mkdirs();
			if (!operationSucceeded) {
				throw new SQLiteException("Unable to create DB directory.");
			}
		}

		// Create the path to the output DB
		OutputStream outStream = null;
		try {
			byte[] buffer = new byte[1024];
			int length;

			// Open the db as the empty file as the output stream
			outStream = new FileOutputStream(this.dbPath + "/"
					+ this.dbName);

			// Transfer bytes from the input file to the output file
			while ((length = inStream.read(buffer)) > 0) {
				// Only the bytes read in this pass are written. For example, a 2500-byte asset
				// copies as 1024, 1024 and 452 bytes.
				outStream.write(buffer, 0, length);
			}

			outStream.flush();

			// Close the streams
			outStream.close();
			inStream.close();

		} catch (Exception ex) {
			Log.e("TUS", "Error", ex);
			TUSUtil.WriteLogCat();
			// The streams are closed and the partial file removed, so the next start copies again.
			try {
				inStream.close();
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException exClose) {
				Log.e("TUS", "Error", exClose);
			}
			new File(this.dbPath + "/" + this.dbName).delete();
			SQLiteException e = new SQLiteException(
					"Unable to write file to DB Dir");
			// The new exception carries the original stack trace, so the logs point at the read or
			// write that failed.
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
	}
}
