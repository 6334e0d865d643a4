package com.ralnotor.proto.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.IOException;

/**
 * Base class for VOID databases. Creates the params table with the VOID header
 * that is the same for every VOID database, plus the tables given by
 * subclasses.
 * 
 */
public abstract class VOIDDatabase {
	/**
	 * Distinct powers of two (1, 2, 4), so they can be OR-ed together, e.g. SENSITIVE | KEEP = 5.
	 */
	public static final int SENSITIVE = 1;
	public static final int TO_SEND = 2;
	public static final int KEEP = 4;

	// A handle to the database.
	protected SQLiteDatabase database;
	protected VOIDHeader header;
	protected String dbName;
	public boolean transaction;
	private OpenHelper helper;
	protected Context context;
	/**
	 * params holds name/value rows such as 'void_header' and 'install_id'.
	 */
	private final String CREATE_TABLE_PARAMS = "CREATE TABLE params (name TEXT PRIMARY KEY,value BLOB)";
	private String[] createTables;
	private int type;
	protected final Object sync = new Object();
	private static final String TAG = "VOIDDatabase";

	/**
	 * Open or create the database and load its VOID header.
	 * 
	 * @param context
	 * @param filePath
	 *            name of the database
	 * @param type
	 *            version type stored in the header
	 * @param createTables
	 *            SQL statements to create the subclass specific tables
	 */
	public VOIDDatabase(Context context, String filePath, int type, String[] createTables) {
		this.createTables = createTables;
		this.context = context;
		this.dbName = filePath;
		this.type = type;
		helper = new OpenHelper(context, this.dbName);
		// On first open this creates the file and runs OpenHelper.onCreate, so params and the
		// subclass tables exist before insertDbInfo queries them.
		database = helper.getWritableDatabase();
		// Sets header only when no void_header row exists yet. Otherwise header stays null and is
		// loaded from the stored blob below.
		insertDbInfo();
		if (header == null) {
			String query = "SELECT value FROM params WHERE name='void_header'";
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(query, null);
				if (cursor.moveToNext()) {
					byte[] headerData = cursor.getBlob(0);
					header = new VOIDHeader(this, headerData, type);
				}
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}
		}
		// Called last, after the header is ready, but before the subclass constructor body runs.
		init();
	} // VOIDDatabase()

	/**
	 * Each setTransaction must be closed by exactly one commit() or rollback() on the same thread.
	 * rollback ends without marking success, so the changes are discarded.
	 */
	public void setTransaction() {
		database.beginTransaction();
	}

	public void commit() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void rollback() {
		database.endTransaction();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Closing twice is harmless because database is set to null. After close, only updateBlob and
	 * insertDbInfo check for null, so other calls must not follow close.
	 */
	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Query the database for the blob value, assuming only one value per query.
	 * 
	 * @param table
	 * @param selection
	 *            column holding the blob
	 * @param clause
	 *            where clause
	 * @param indexer
	 *            argument for the where clause, may be null
	 * @return null, if value not found
	 */
	public byte[] getBlob(String table, String selection, String clause, String indexer) {
		byte[] result = null;
		Cursor cursor = null;
		try {
			// With a null indexer no arguments are bound, so clause must then contain no '?'
			// placeholder. Only the first row is read.
			cursor = database.query(table, new String[] { selection }, clause, indexer == null ? null : new String[] { indexer }, null, null, null);
			if (cursor.moveToNext()) {
				result = cursor.getBlob(0);
			}
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	} // getBlob()

	/**
	 * Query the database for the blob value, assuming only one value per query.
	 * 
	 * @param query
	 * @return null, if value not found
	 */
	public byte[] getBlob(String query) {
		byte[] result = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(query, null);
			if (cursor.moveToNext()) {
				result = cursor.getBlob(0);
			}
			return result;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	} // getBlob()

	/**
	 * type is the table name and is concatenated into the SQL. The INSERT branch assumes a
	 * two-column table whose key column comes first. On any exception the transaction ends without
	 * success, so nothing is written.
	 */
	public void updateBlob(String type, String column, String keyColumn, String indexer, byte[] data) {
		if (database == null) {
			RALNOTORLogger.i(TAG, "VOIDDatabase doesn't exist. " + type + " " + indexer);
			return;
		}
		database.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM " + type + " WHERE " + keyColumn + " = ?", new String[] { indexer });
			if (cursor != null && cursor.moveToFirst()) {
				database.execSQL("UPDATE " + type + " SET " + column + " = ? WHERE " + keyColumn + " = ?", new Object[] { data, indexer });
			} else {
				database.execSQL("INSERT INTO " + type + " VALUES (?, ?)", new Object[] { indexer, data });
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			RALNOTORLogger.d(TAG, "Exception update blob: " + type + " " + indexer + " "  + e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
			database.endTransaction();
		}
	} // updateBlob()

	/**
	 * Writes a fresh header only when the void_header row is missing. On IOException the insert is
	 * rolled back, but the header field is still set.
	 */
	private void insertDbInfo() {
		if (database == null) {
			RALNOTORLogger.i(TAG, "VOIDDatabase doesn't exist");
			return;
		}
		database.beginTransaction();
		Cursor cursor = null;
		try {
			String query = "SELECT * FROM params WHERE name = 'void_header'";
			cursor = database.rawQuery(query, null);
			if (cursor == null || !cursor.moveToFirst()) {
				header = new VOIDHeader(this, null, type);
				// The buffer is sized from getSerializedSize, which must equal the bytes writeTo
				// emits.
				byte[] proto = new byte[header.getSerializedSize()];
				header.writeTo(CodedOutputStream.newInstance(proto));
				database.execSQL("INSERT INTO params VALUES ('void_header', ?)", new Object[] { proto });
			}
			database.setTransactionSuccessful();
		} catch (IOException e) {
			RALNOTORLogger.d(TAG, "insertDbInfo: " + dbName + " " +  e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
			database.endTransaction();
		}
	} // insertDbInfo()

	/**
	 * Initialize any necessary state in subclasses by iterating over table
	 * contents.
	 */
	protected abstract void init();

	/**
	 * Serialize the messages
	 * 
	 * @param message
	 *            protocol message to serialize
	 * @return null, if serialization failed
	 */
	protected byte[] getAsByteArray(VOIDMessage message) {

		// Callers store the null result as an SQL NULL value.
		if (message == null) {
			return null;
		}
		byte[] data = new byte[message.getSerializedSize()];
		try {
			message.writeTo(CodedOutputStream.newInstance(data));
			return data;
		} catch (IOException e) {
			return null;
		}
	} // getAsByteArray()

	/**
	 * Helper class for creating the database when necessary. It creates the
	 * params table and the tables given to the database.
	 * 
	 */
	private class OpenHelper extends SQLiteOpenHelper {

		/**
		 * Creates helper that will be used to open and if necessary create the
		 * database.
		 * 
		 * @param context
		 * @param name
		 */
		OpenHelper(Context context, String name) {

			// Database version 5. onUpgrade does nothing, so an older file keeps its existing
			// tables.
			super(context, name, null, 5);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// params is created first, then the subclass tables in the order given.
			db.execSQL(CREATE_TABLE_PARAMS);
			if (createTables != null) {
				for (int i = 0; i < createTables.length; i++) {
					db.execSQL(createTables[i]);
				}
			}
		} // onCreate()

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	} // OpenHelper
}
