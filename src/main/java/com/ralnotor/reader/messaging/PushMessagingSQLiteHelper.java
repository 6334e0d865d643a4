/*
 * Stores push messages and their categories in a local SQLite database and answers the app's
 * queries about them. One shared instance is built on the first getInstance call and opens the
 * database through the context from Manager. Every instance method is synchronized, and each
 * database method opens the database, does its work and closes it in a finally block. Messages and
 * categories are linked many-to-many through category_message, which also records each link's
 * position. Some writes that change read, new or expiry state tell the registered
 * DataChangeListener once their transaction has ended.
 */
package com.ralnotor.reader.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.reader.ui.components.Manager;

import java.util.ArrayList;
import java.util.TreeSet;

public class PushMessagingSQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade, which here changes
	 * no tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "PushMessages";

	/**
	 * addPushMessages and addPushCategories compile these against the database they have just
	 * opened, and they are used only within that same call.
	 */
	private SQLiteStatement messageInsert;
	private SQLiteStatement messageCategoryInsert;
	private SQLiteStatement categoryInsert;
	/**
	 * Receives dataChanged callbacks; it may be null, in which case notifyDataChanged does
	 * nothing.
	 */
	private DataChangeListener listener;

	/**
	 * The instance is created when the JVM first initializes this holder, which happens on the
	 * first getInstance call, so the Manager context must be available by then.
	 */
	private static final class PushMessagingSQLiteHelperHolder {
		public static final PushMessagingSQLiteHelper instance = new PushMessagingSQLiteHelper();
	}

	public static PushMessagingSQLiteHelper getInstance() {
		return PushMessagingSQLiteHelperHolder.instance;
	}

	private PushMessagingSQLiteHelper() {
		super(Manager.getInstance().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist. subscribed and new hold 0/1 flags,
		// and order_id sets the display order.
		db.execSQL("CREATE table category ("
				+ " id TEXT NOT NULL, "
				+ " label TEXT NOT NULL, "
				+ " subscribed INTEGER NOT NULL, "
				+ " order_id INTEGER NOT NULL, "
				+ " new INTEGER NOT NULL, "
				+ " PRIMARY KEY (id) );");

		// Times are stored as integers, and prestitial and read hold 0/1 flags. cleanUp compares
		// expires_at with the value it is given.
		db.execSQL("CREATE table message ("
				+ " id TEXT NOT NULL, "
				+ " title TEXT NOT NULL, "
				+ " body TEXT NOT NULL, "
				+ " published_at INTEGER  NOT NULL, "
				+ " modified_at INTEGER  NOT NULL, "
				+ " expires_at INTEGER  NOT NULL, "
				+ " prestitial INTEGER  NOT NULL, "
				+ " read INTEGER  NOT NULL, "
				+ " PRIMARY KEY (id) );");

		// order_id is the category's index in the message's own category list. The cascade clauses
		// act only when SQLite foreign key enforcement is on, and this class never turns it on, so
		// deleteMessages and deletePushCategories remove link rows themselves.
		db.execSQL("CREATE table category_message ("
				+ " category_id TEXT NOT NULL, "
				+ " message_id TEXT NOT NULL, "
				+ " order_id INTEGER NOT NULL, "
				+ " PRIMARY KEY (category_id, message_id), "
				+ " FOREIGN KEY (category_id) REFERENCES category (id) ON DELETE CASCADE, "
				+ " FOREIGN KEY (message_id) REFERENCES message (id) ON DELETE CASCADE );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Deletes message rows whose id is in ids. A null or empty array returns without opening the
	 * database.
	 */
	public synchronized void deletePushMessages(String[] ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.delete("message", " id IN " + getInclause(ids), null);
			db.setTransactionSuccessful();
		} finally {
			// endTransaction rolls back if setTransactionSuccessful was never reached. Errors
			// raised during cleanup are swallowed, so any exception from the try block still
			// propagates.
			try {
				db.endTransaction();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Builds a parenthesised list of quoted, escaped values, e.g. {"a","b'c"} gives ('a','b''c').
	 * A comma is added only once the builder holds more than the opening "(", which means from the
	 * second item on. Empty input gives "()". The overloads below do the same for other input
	 * types.
	 */
	private String getInclause(String[] ids) {
		StringBuilder in = new StringBuilder("(");
		for (String id : ids) {
			if (in.length() > 1) {
				in.append(',');
			}
			in.append(DatabaseUtils.sqlEscapeString(id));
		}
		in.append(')');
		return in.toString();
	}

	private String getInclause(PushCategory[] categories) {
		StringBuilder in = new StringBuilder("(");
		for (PushCategory category : categories) {
			if (in.length() > 1) {
				in.append(',');
			}
			in.append(DatabaseUtils.sqlEscapeString(category.id));
		}
		in.append(')');
		return in.toString();
	}

	/**
	 * A TreeSet iterates in sorted order, so the list comes out sorted.
	 */
	private String getInclause(TreeSet<String> ids) {
		StringBuilder in = new StringBuilder("(");
		for (String id : ids) {
			if (in.length() > 1) {
				in.append(',');
			}
			in.append(DatabaseUtils.sqlEscapeString(id));
		}
		in.append(')');
		return in.toString();
	}

	private String getInclause(PushMessage[] messages) {
		StringBuilder in = new StringBuilder("(");
		for (PushMessage message : messages) {
			if (in.length() > 1) {
				in.append(',');
			}
			in.append(DatabaseUtils.sqlEscapeString(message.id));
		}
		in.append(')');
		return in.toString();
	}

	private String getInclause(ArrayList<PushMessage> messages) {
		StringBuilder in = new StringBuilder("(");
		for (PushMessage message : messages) {
			if (in.length() > 1) {
				in.append(',');
			}
			in.append(DatabaseUtils.sqlEscapeString(message.id));
		}
		in.append(')');
		return in.toString();
	}

	/**
	 * Removes both the message rows and their category links, so the inserts that follow in
	 * addPushMessages cannot clash with either primary key.
	 */
	private void deleteMessages(PushMessage[] messages, SQLiteDatabase db) {
		db.delete("message", " id IN " + getInclause(messages), null);
		db.delete("category_message", " message_id IN " + getInclause(messages), null);
	}

	/**
	 * Returns how many array entries are not yet stored, e.g. 5 incoming with 3 already in the
	 * table gives 2. Each incoming message whose stored row has read=1 gets its in-memory read
	 * flag set, so the re-insert keeps it.
	 */
	private int updateReadFlag(PushMessage[] messages, SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT count(id) FROM message WHERE id IN " + getInclause(messages), null);
			c.moveToNext();
			int count = messages.length - c.getInt(0);
			c.close();
			// The inner loop stops at the first array entry with a matching id.
			c = db.rawQuery("SELECT id FROM message WHERE read=1 AND id IN" + getInclause(messages), null);
			while (c.moveToNext()) {
				String id = c.getString(0);
				for (PushMessage message : messages) {
					if (message.id.equals(id)) {
						message.read = true;
						break;
					}
				}
			}
			return count;
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * updateReadFlag runs before the transaction. Then one transaction deletes and re-inserts
	 * every given message, so stored rows take the incoming values except for the carried-over
	 * read flag. Returns the number of new messages, or 0 for null or empty input, and does not
	 * notify the listener.
	 */
	public synchronized int addPushMessages(PushMessage[] messages) {
		int count = 0;
		if (messages == null || messages.length == 0) {
			return 0;
		}
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			count = updateReadFlag(messages, db);
			messageInsert = db.compileStatement("INSERT INTO message values (?,?,?,?,?,?,?,?)");
			messageCategoryInsert = db.compileStatement("INSERT INTO category_message values (?,?,?)");
			db.beginTransaction();
			deleteMessages(messages, db);
			for (PushMessage message : messages) {
				bindAndInsertMessage(message);
			}
			db.setTransactionSuccessful();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return count;
	}

	/**
	 * Binds values in the message table's column order, turning booleans into 1 or 0. It then
	 * writes one link row per category with order_id 0, 1, 2 in list order. A null or empty
	 * category list stores the message with no links.
	 */
	private void bindAndInsertMessage(PushMessage message) {
		messageInsert.bindString(1, message.id);
		messageInsert.bindString(2, message.title);
		messageInsert.bindString(3, message.body);
		messageInsert.bindLong(4, message.publishAt);
		messageInsert.bindLong(5, message.modifiedAt);
		messageInsert.bindLong(6, message.expireAt);
		messageInsert.bindLong(7, message.prestitial ? 1 : 0);
		messageInsert.bindLong(8, message.read ? 1 : 0);
		messageInsert.executeInsert();
		ArrayList<String> categories = message.categories;
		if (categories == null || categories.isEmpty()) {
			return;
		}
		int index = 0;
		for (String mc : categories) {
			messageCategoryInsert.bindString(1, mc);
			messageCategoryInsert.bindString(2, message.id);
			messageCategoryInsert.bindLong(3, index);
			messageCategoryInsert.executeInsert();
			index++;
		}
	}

	/**
	 * Deletes the categories and their link rows in one transaction, using the same IN list for
	 * both deletes.
	 */
	public synchronized void deletePushCategories(String[] ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			String in = getInclause(ids);
			db.delete("category", " id IN " + in, null);
			db.delete("category_message", " category_id IN " + in, null);
			db.setTransactionSuccessful();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Upserts in one transaction. Stored ids get only label and order_id updated, which keeps
	 * subscribed and new. Unseen ids are inserted with subscribed 0 and new 1. Example: with {a}
	 * stored and {a,b} incoming, a is updated and b is inserted, and getNewCategoriesCount then
	 * counts b.
	 */
	public synchronized void addPushCategories(PushCategory[] categories) {
		if (categories == null || categories.length == 0) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			categoryInsert = db.compileStatement("INSERT INTO category values (?,?,?,?,?)");
			// The lookup runs on the same connection before the transaction begins.
			TreeSet<String> toUpdate = getCategoriesToUpdate(categories, db);
			db.beginTransaction();
			for (PushCategory category : categories) {
				if (toUpdate.contains(category.id)) {
					ContentValues cv = new ContentValues();
					cv.put("label", category.label);
					cv.put("order_id", category.orderId);
					db.update("category", cv, "id=?", new String[]{category.id});
				} else {
					categoryInsert.bindString(1, category.id);
					categoryInsert.bindString(2, category.label);
					categoryInsert.bindLong(3, 0);
					categoryInsert.bindLong(4, category.orderId);
					categoryInsert.bindLong(5, 1);
					categoryInsert.executeInsert();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns those of the given category ids that already exist in the table.
	 */
	private TreeSet<String> getCategoriesToUpdate(PushCategory[] categories, SQLiteDatabase db) {
		TreeSet<String> all = new TreeSet<String>();
		Cursor c = null;
		try {
			String query = "SELECT id FROM category WHERE id IN" + getInclause(categories);
			c = db.rawQuery(query, null);
			while (c.moveToNext()) {
				String id = c.getString(0);
				all.add(id);
			}
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
		return all;
	}

	public synchronized ArrayList<PushMessage> getAllMessages() {
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<PushMessage> result = new ArrayList<PushMessage>();
		try {
			db = getReadableDatabase();
			// The LEFT JOIN keeps messages that have no category. Sorting by id after published_at
			// keeps all rows of one message adjacent even when two messages share a publish time,
			// and cm.order_id puts the first listed category first; the dedup loop relies on both.
			String query = "SELECT m.*, cm.category_id FROM message AS m LEFT JOIN category_message AS cm " +
					"ON cm.message_id = m.id ORDER BY m.published_at DESC, m.id DESC, cm.order_id";
			c = db.rawQuery(query, null);
			String lastId = "";
			// the join yields one row per category; keep only the first row of each message
			while (c.moveToNext()) {
				String id = c.getString(0);
				if (!id.equals(lastId)) {
					PushMessage message = new PushMessage(c);
					result.add(message);
					lastId = id;
				}
			}
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/**
	 * The primary key (category_id, message_id) allows at most one row per message here, so the
	 * lastId check never drops a row for a message.
	 */
	public synchronized ArrayList<PushMessage> getCategoryMessages(String categoryId) {
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<PushMessage> result = new ArrayList<PushMessage>();
		try {
			db = getReadableDatabase();
			String query = "SELECT m.*, cm.category_id FROM message AS m INNER JOIN category_message AS cm " +
					"ON cm.message_id = m.id WHERE cm.category_id = ? ORDER BY m.published_at DESC";
			c = db.rawQuery(query, new String[]{categoryId});
			String lastId = "";
			while (c.moveToNext()) {
				String id = c.getString(0);
				if (!id.equals(lastId)) {
					PushMessage message = new PushMessage(c);
					result.add(message);
					lastId = id;
				}
			}
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/**
	 * Works in two passes. The first loads every category, ordered by order_id and then id. The
	 * second counts unread messages per category and stores each count on the matching object.
	 * Categories with no unread message are absent from the second result and are left untouched.
	 */
	public synchronized ArrayList<PushCategory> getAllCategories() {
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<PushCategory> result = new ArrayList<PushCategory>();
		try {
			db = getReadableDatabase();
			String query = "SELECT c.id, c.label, c.subscribed, c.new FROM category AS c ORDER BY c.order_id, c.id";
			c = db.rawQuery(query, null);
			while (c.moveToNext()) {
				PushCategory category = new PushCategory(c);
				result.add(category);
			}
			// Closed here because c is reassigned; the finally block closes only the second
			// cursor.
			c.close();
			query = "SELECT c.id, COUNT(message_id)  FROM category AS c, category_message AS cm, message AS m " +
					" WHERE c.id = cm.category_id AND cm.message_id = m.id AND m.read = 0 GROUP BY c.id ORDER BY c.order_id, c.id";
			c = db.rawQuery(query, null);
			while (c.moveToNext()) {
				String id = c.getString(0);
				int unread = c.getInt(1);
				for(PushCategory category : result) {
					if (category.id.equals(id)) {
						category.unread = unread;
						break;
					}
				}
			}
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/**
	 * Returns the id of the earliest-published message still flagged prestitial, or null when
	 * there is none. Column 0 is id because SELECT * follows the table's column order.
	 */
	public synchronized String getPrestitialMessageId() {
		SQLiteDatabase db = null;
		Cursor c = null;
		String id = null;
		try {
			db = getWritableDatabase();
			c = db.rawQuery("SELECT * FROM message WHERE prestitial=1 ORDER BY published_at LIMIT 1", null);
			if (c.moveToNext()) {
				id = c.getString(0);
			}
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return id;
	}

	/**
	 * The returned object is built before the update, so its fields show the state stored before
	 * this call. For an unknown id it returns null without writing; the finally block still closes
	 * the cursor and database.
	 */
	public synchronized PushMessage readMessage(String id) {
		SQLiteDatabase db = null;
		Cursor c = null;
		PushMessage message;
		try {
			db = getWritableDatabase();
			c = db.rawQuery("SELECT * FROM message WHERE id = ?", new String[]{id});
			if (c.moveToNext()) {
				message = new PushMessage(c);
			} else {
				return null;
			}
			ContentValues cv = new ContentValues();
			cv.put("read", true);
			db.beginTransaction();
			db.update("message", cv, "id = ?", new String[]{message.id});
			db.setTransactionSuccessful();
			db.endTransaction();
			notifyDataChanged();
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return message;
	}

	/**
	 * Also clears prestitial, so getPrestitialMessageId moves on to the next earliest flagged
	 * message.
	 */
	public synchronized PushMessage readPrestitialMessage(String id) {
		SQLiteDatabase db = null;
		Cursor c = null;
		PushMessage message;
		try {
			db = getWritableDatabase();
			c = db.rawQuery("SELECT * FROM message WHERE id = ?", new String[]{id});
			if (c.moveToNext()) {
				message = new PushMessage(c);
			} else {
				return null;
			}
			ContentValues cv = new ContentValues();
			cv.put("read", true);
			cv.put("prestitial", false);
			db.beginTransaction();
			db.update("message", cv, "id = ?", new String[]{message.id});
			db.setTransactionSuccessful();
			db.endTransaction();
			notifyDataChanged();
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return message;
	}

	/**
	 * Marks the given messages read in a single update and returns the number of rows changed; ids
	 * that are not stored add nothing to that count. The listener is told only when at least one
	 * row changed.
	 */
	public synchronized int checkAll(ArrayList<PushMessage> messages) {
		SQLiteDatabase db = null;
		int ret = 0;
		if (messages == null || messages.isEmpty()) {
			return ret;
		}
		try {
			db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("read", true);
			db.beginTransaction();
			ret = db.update("message", cv, "id IN " + getInclause(messages), null);
			db.setTransactionSuccessful();
			db.endTransaction();
			if (ret > 0) {
				notifyDataChanged();
			}
		} finally {
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return ret;
	}

	/**
	 * Counts every message whose read flag is 0.
	 */
	public synchronized int getUnreadMessageCount() {
		SQLiteDatabase db = null;
		Cursor c = null;
		int ret = 0;
		try {
			db = getReadableDatabase();
			if (db != null && db.isOpen()) {
				c = db.rawQuery("SELECT count(id) FROM message WHERE read=0", null);
				if (c.moveToNext()) {
					ret = c.getInt(0);
				}
			}
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return ret;
	}

	/**
	 * Runs on the calling thread while this object's monitor is still held.
	 */
	private void notifyDataChanged() {
		if (listener != null) {
			listener.dataChanged();
		}
	}

	public synchronized void setDataChangeListener(DataChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Deletes messages whose expires_at is below ts, which is bound as a parameter. ts must use
	 * the same time scale as the stored timestamps. The listener is told only when at least one
	 * row was deleted.
	 */
	public synchronized void cleanUp(String ts) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			int count = db.delete("message", "expires_at < ?", new String[]{ts});
			db.setTransactionSuccessful();
			db.endTransaction();
			if (count > 0) {
				notifyDataChanged();
			}
		} finally {
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * In one transaction, sets subscribed to 1 for the listed ids and to 0 for all others. Null or
	 * empty input unsubscribes every category. Example: with {a,b,c} stored and {b} given, only b
	 * stays subscribed.
	 */
	public synchronized void subscribeCategories(TreeSet<String> categories) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			if (categories == null || categories.isEmpty()) {
				ContentValues cv = new ContentValues();
				cv.put("subscribed", false);
				db.update("category", cv, null, null);
			} else {
				String in = getInclause(categories);
				ContentValues cv = new ContentValues();
				cv.put("subscribed", true);
				db.update("category", cv, "id IN " + in, null);
				// Reuses cv with the value overwritten, this time for the complementary set.
				cv.put("subscribed", false);
				db.update("category", cv, "id NOT IN " + in, null);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Counts categories flagged new, a flag addPushCategories sets on each category it inserts.
	 */
	public synchronized int getNewCategoriesCount() {
		SQLiteDatabase db = null;
		Cursor c = null;
		int ret = 0;
		try {
			db = getReadableDatabase();
			c = db.rawQuery("SELECT count(id) FROM category WHERE new=1", null);
			if (c.moveToNext()) {
				ret = c.getInt(0);
			}
		} finally {
			try {
				c.close();
			} catch (Exception ignored) {
			}
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return ret;
	}

	/**
	 * Clears the flag on every category that has it and returns how many changed. The listener is
	 * told only when that number is above 0.
	 */
	public synchronized int clearNewFlag() {
		SQLiteDatabase db = null;
		int ret = 0;
		try {
			db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("new", false);
			db.beginTransaction();
			ret = db.update("category", cv, "new = 1", null);
			db.setTransactionSuccessful();
			db.endTransaction();
			if (ret > 0) {
				notifyDataChanged();
			}
		} finally {
			try {
				db.close();
			} catch (Exception ignored) {
			}
		}
		return ret;
	}

	/**
	 * Registered through setDataChangeListener and called after the writes that use
	 * notifyDataChanged.
	 */
	public static interface DataChangeListener {
		public void dataChanged();
	}
}
