/*
 * Keeps a one-table SQLite store that maps a name (getUnixTimestamp passes a path) to a stored
 * last-modified string. saveSettings writes, getSettings reads, and the deleteSettings overloads
 * remove one, many or all rows. Every public method is synchronized on the helper and does its
 * work inside a transaction, so calls through one instance never overlap.
 */
package com.ralnotor.reader.cds;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CDSSettingsOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "CDSSOH";
	
    private static final int DATABASE_VERSION = 1;
    /**
     * name is the primary key, so there is at most one row per name and a second plain INSERT for
     * it would be rejected.
     */
    private static final String SQL_SETTINGS_TABLE = "CREATE TABLE CDS_SETTINGS_TABLE" +
    		" (name TEXT PRIMARY KEY," +
    		"last_modified TEXT);";
	
	public CDSSettingsOpenHelper()
	{
		super(Manager.getInstance().getContext(), "CDS_DATABASE", null, DATABASE_VERSION );
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_SETTINGS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public synchronized void deleteSettings(String name) {
		SQLiteDatabase dbw = null;
		try {
			dbw = getWritableDatabase();
			dbw.beginTransaction();
			dbw.delete("CDS_SETTINGS_TABLE", "name=?", new String[] { name });
			dbw.setTransactionSuccessful();
			dbw.endTransaction();
		} finally
		{
			try {
				dbw.close();
			} catch (Exception e)
			{}
		}
	}

	/**
	 * A null list does nothing and null entries are skipped; all deletes share one transaction and
	 * are committed together.
	 */
	public synchronized void deleteSettings(ArrayList<String> names) {
		if (names != null) {
			SQLiteDatabase dbw = null;
			try {
				dbw = getWritableDatabase();
				dbw.beginTransaction();
				for (String name : names)
				{
					if (name != null)
						dbw.delete("CDS_SETTINGS_TABLE", "name=?", new String[] { name });
				}
				dbw.setTransactionSuccessful();
				dbw.endTransaction();
			} finally
			{
				try {
					dbw.close();
				} catch (Exception e)
				{}
			}
		}
	}

	
	/**
	 * Clears every row in one transaction; unlike the other overloads it leaves the database
	 * handle open.
	 */
	public synchronized void deleteSettings() {
		SQLiteDatabase dbw = getWritableDatabase();
		dbw.beginTransaction();
		dbw.delete("CDS_SETTINGS_TABLE", null, null);
		dbw.setTransactionSuccessful();
		dbw.endTransaction();
	}

	public synchronized void saveSettings(String name, String dateStr) {
		
	    SQLiteDatabase dbw = getWritableDatabase();
	    Cursor cursor = null;
	    dbw.beginTransaction();
	    try {
	      // Looking the row up first lets one call act as insert or update, and both steps sit in
	      // the same transaction.
	      cursor = dbw.rawQuery("SELECT last_modified FROM CDS_SETTINGS_TABLE WHERE name = ?",
	          new String[] {name});
	      if (cursor != null && cursor.moveToFirst()) {
	        dbw.execSQL("UPDATE CDS_SETTINGS_TABLE SET last_modified = ? WHERE name = ?",
	            new Object[] {dateStr, name});
	      } else {
	        dbw.execSQL("INSERT INTO CDS_SETTINGS_TABLE VALUES (?, ?)",
	            new Object[] {name, dateStr});
	      }
	      dbw.setTransactionSuccessful();
	    } finally {
	      if (cursor != null) {
	    	  try {
	    		  cursor.close();
	    	  } catch (Exception e)
	    	  {}
	      }
	      dbw.endTransaction();
	      try {
	    	  dbw.close();
	      } catch (Exception e)
	      {}
	    }
	}

	/**
	 * Returns the stored last_modified, or null when no row matches; setTransactionSuccessful is
	 * reached only on a hit, and the read-only transaction otherwise just ends without changes.
	 */
	public synchronized String getSettings(String name) {
		SQLiteDatabase dbr = null;
		Cursor cursor = null;
		try {
			dbr = getReadableDatabase();
			dbr.beginTransaction();
			cursor = dbr.rawQuery(
					"SELECT last_modified FROM CDS_SETTINGS_TABLE WHERE name = ?",
					new String[] { name });
			if (cursor != null && cursor.moveToFirst()) {
				String result = cursor.getString(0);
				dbr.setTransactionSuccessful();
				return result;
			}
		} finally {
			if (cursor != null)
				try{
					cursor.close();
				} catch(Exception e)
				{}
			dbr.endTransaction();
			try {
				dbr.close();
			} catch (Exception e)
			{}
		}
		return null;
	}

	public String getUnixTimestamp(String path) {
		String time = getSettings(path);
		if (time == null)
		{
			return "";
		}
		
		long timestamp = 0;
		try
		{
			// Expects an English date with a literal GMT suffix; text that fails to parse leaves
			// timestamp at 0, giving "&published_at=0", while a missing row gives "".
			SimpleDateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date dt = df.parse(time);
			timestamp = dt.getTime();
		}catch(Exception e)
		{
			RALNOTORLogger.d(CDSSettingsOpenHelper.TAG, e.toString());
		}
		// Integer division turns milliseconds into whole seconds, e.g. 1700500 ms gives 1700.
		return "&published_at=" + timestamp/1000;
	}
}
