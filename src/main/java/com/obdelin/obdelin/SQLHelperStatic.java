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

/**
 * Read-only counterpart of SQLHelper. It opens the same kind of asset-copied file but never
 * migrates it.
 */
public class SQLHelperStatic extends SQLiteOpenHelper {

	private final Context context;
	private final String dbName;
	private final String dbPath;
	private String assetPath;
	private final int targetVersion;
	private SQLiteDatabase database;
	private static final String assetDir = "database";
	private boolean isInitializing;

	// Constructor
	public SQLHelperStatic(Context context, String name, int version) {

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
		this.assetPath = assetDir + "/" + this.dbName;

		// Database files live under the app's data directory, in /databases
		this.dbPath = context.getApplicationInfo().dataDir + "/databases";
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

	private SQLiteDatabase createOrOpenDatabase(boolean readOnly) {
		SQLiteDatabase db = null;
		File dbFile = new File(this.dbPath + "/" + this.dbName);

		// The asset is copied only when the file is missing, so later asset changes do not reach
		// an existing install.
		if (!dbFile.exists()) {
			copyDatabaseFromAssets();
		}

		try {
			// Opened read-only; a failure leaves db null, so callers of getReadableDatabase must
			// handle a null result.
			db = SQLiteDatabase.openDatabase(this.dbPath + "/" + this.dbName, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException ex) {
			Log.e("TUS", "Error", ex);
			TUSUtil.WriteLogCat();
		}
		return db;
	}

	/**
	 * Public, and FileOutputStream truncates the target, so calling this directly replaces the
	 * current file with the asset's contents.
	 */
	public void copyDatabaseFromAssets() throws SQLiteException {
		// Open your local db as the input stream
		InputStream inStream = null;
		try {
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
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Do nothing
	}

	/**
	 * A version bump changes nothing here; the file stays as it was copied.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do nothing
	}
}
