/*
 * Keeps a small SQLite database with one registration row and one license string, and when the
 * file is first created copies both from other registration databases in the same directory.
 * onCreate builds the two tables and then runs the import. getRegistrationInfo and
 * getSubscriptionId each read the first license row, the latter parsing it as JSON, and each
 * closes its helper before returning.
 */
package com.ralnotor.reader.utils.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDBHelper extends SQLiteOpenHelper {

	private RegistrationDBHelper(Context context) {
		// The file name is the shared database name plus "-Registration"; the second constructor
		// opens any named file and is used only by the import.
		super(context, Defines.DATABASE_NAME + "-Registration", null, 1);
	}

	private RegistrationDBHelper(Context context, String dbName) {
		super(context, dbName, null, 1);
	}

	/**
	 * Each call builds a fresh helper over the application context from Manager; synchronized only
	 * serializes the creation.
	 */
	public static synchronized RegistrationDBHelper createInstance() {
		return new RegistrationDBHelper(Manager.getInstance().getContext());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE registration (email TEXT PRIMARY KEY, first_name TEXT,last_name TEXT, password TEXT, status INTEGER);");
		// This table holds one license string, read back as the first column of the first row.
		db.execSQL("CREATE TABLE USER_REGISTRATION_DATA (license TEXT PRIMARY KEY);");

		// The import runs inside onCreate, so it happens only when this database file is first
		// made, and it writes into the db being created.
		importRegistrationData(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/*
	 * copies the registration from other registration databases in the
	 * database directory
	 */
	private synchronized void importRegistrationData(SQLiteDatabase db) {
		// getDatabasePath("X") yields the database directory plus "X"; cutting the last character
		// leaves the directory path.
		String xName = Manager.getInstance().getContext().getDatabasePath("X").getAbsolutePath();
		File file = new File(xName.substring(0, xName.length() - 1));
		File[] list = file.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File paramFile, String paramString) {
				// Matches names with an underscore followed later by "-Registration", for example
				// "abc_def-Registration".
				return paramString.matches(".*?_.*?-Registration");
			}
		});

		for (File database : list) {
			RegistrationDBHelper helper = new RegistrationDBHelper(Manager.getInstance().getContext(), database.getName());
			SQLiteDatabase helperDB = null;
			Cursor cursor = null;

			try {
				helperDB = helper.getReadableDatabase();

				cursor = helperDB.rawQuery("SELECT * FROM registration", null);

				// Only the first registration row of each source is copied; the loop stops at a
				// source with no rows or at the first source that supplies license data.
				if (cursor != null && cursor.moveToFirst()) {
					String email = cursor.getString(0);
					String firstName = cursor.getString(1);
					String lastName = cursor.getString(2);
					String password = cursor.getString(3);
					int status = cursor.getInt(4);

					db.execSQL("INSERT INTO registration VALUES (?, ?, ?, ?, ?)", new Object[] { email, firstName, lastName, password, status });

					String data = helper.getRegistrationInfo();
					if (data != null) {
						db.execSQL("INSERT INTO USER_REGISTRATION_DATA VALUES (?)", new Object[] { data });
						break;
					}
				} else {
					break;
				}
			}
			finally {
				try {
					cursor.close();
				}
				catch (Exception ex) {
				}

				try {
					helperDB.close();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	public String getRegistrationInfo() {
		String result = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;

		// Both branches mark the transaction successful, so endTransaction commits; the result
		// stays null when the table is empty.
		db.beginTransaction();
		try {
			cursor = db.rawQuery("SELECT * FROM USER_REGISTRATION_DATA", null);
			if (cursor != null && cursor.moveToFirst()) {
				db.setTransactionSuccessful();

				result = cursor.getString(0);
			} else {
				db.setTransactionSuccessful();
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {

				}
			}
			db.endTransaction();
			// The helper is closed after each call, so the next call reopens the database.
			close();
		}

		return result;
	}

	public static int getSubscriptionId() {
		int subscriptionId = -1;

		SQLiteOpenHelper hlp = RegistrationDBHelper.createInstance();
		SQLiteDatabase db = hlp.getReadableDatabase();
		Cursor cursor = null;

		db.beginTransaction();
		try {
			cursor = db.rawQuery("SELECT * FROM USER_REGISTRATION_DATA", null);
			if (cursor != null && cursor.moveToFirst()) {
				db.setTransactionSuccessful();

				String data = cursor.getString(0);
				try {
					// License text such as {"response":{"subscription_id":7}} yields 7; missing
					// keys or invalid JSON leave -1.
					JSONObject response = new JSONObject(data);
					if (response.has("response")) {
						JSONObject resp = response.getJSONObject("response");
						if (resp.has("subscription_id")) {
							subscriptionId = resp.getInt("subscription_id");
						}
					}
				} catch (JSONException e) {
				}
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {

				}
			}
			db.endTransaction();
			hlp.close();
		}

		return subscriptionId;
	}
}
