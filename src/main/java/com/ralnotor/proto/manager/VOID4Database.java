/*
 * Stores VOIDMessage objects as serialized blobs in the key/value table data_type_4. It keeps two
 * pieces of memory: a list of every key and a weak-reference cache of decoded messages. The base
 * constructor opens the database and calls init(), which loads all keys into index. getMessage
 * checks index, then the cache, then reads the blob and decodes it with the message class chosen
 * by adMessageType. addMessage, addMessages and deleteMessage change the table and keep index and
 * the cache in step with it.
 */
package com.ralnotor.proto.manager;

import android.content.Context;
import android.database.Cursor;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.messages.AdContent;
import com.ralnotor.proto.messages.AdMessage;
import com.ralnotor.proto.messages.AdMessageIDList;
import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.cds.processors.ProgressUpdater;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Database that knows how to initialize and iterate over data_type_4 table in
 * ad's VOID databases.
 * 
 */
public class VOID4Database extends VOIDDatabase {

	/**
	 * Keys present in data_type_4, loaded by init() and only extended when an INSERT runs, so no
	 * key appears twice; contains() is a linear scan over all rows.
	 */
	public ArrayList<Integer> index;
	/**
	 * Weak references let decoded messages be garbage collected; a cleared reference just sends
	 * getMessage back to the table.
	 */
	private Hashtable<Integer, WeakReference<VOIDMessage>> messages;
	private int adMessageType;

	protected VOID4Database(Context context, String path, int messageType) {
		
		// 4 is the version type stored in the VOID header. The super constructor calls init()
		// before adMessageType is assigned, so init() must not depend on it.
		super(context, path, 4, new String[] { "CREATE TABLE data_type_4 (key INTEGER PRIMARY KEY, value BLOB)" });
		adMessageType = messageType;
	} // VOID4Database()

	/**
	 * Runs from inside the VOIDDatabase constructor, before this class's field initializers; that
	 * is why index and messages are created here, and giving those fields initializers would
	 * overwrite what this sets.
	 */
	@Override
	protected void init() {
		
		index = new ArrayList<Integer>();
		messages = new Hashtable<Integer, WeakReference<VOIDMessage>>();

		Cursor cursor = null;
		String query = "SELECT key FROM data_type_4";
		try {
			cursor = database.rawQuery(query, null);
			while (cursor.moveToNext()) {
				index.add(cursor.getInt(0));
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
	} // init()

	public VOIDMessage getMessage(int key) {

		// Keys missing from index return null without a query.
		if (!index.contains(key)) {
			return null;
		}
		VOIDMessage message = null;
		WeakReference<VOIDMessage> reference = messages.get(key);
		if (reference != null) {
			message = reference.get();
			if (message != null) {
				return message;
			}
		}

		Cursor cursor = null;
		String query = "SELECT value FROM data_type_4 WHERE key = ?";
		try {
			cursor = database.rawQuery(query, new String[] { Integer.toString(key) });
			if (cursor.moveToNext()) {
				byte[] value = cursor.getBlob(0);

				// adMessageType selects the decoder. Any value other than AdDataManager's three
				// database types makes every lookup return null.
				switch (adMessageType) {
					case AdDataManager.AD_DATABASE: {
						message = new AdMessage();
					}
					break;
					case AdDataManager.CONTENT_DATABASE: {
						message = new AdContent();
					}
					break;
					case AdDataManager.ID_LIST_DATABASE: {
						message = new AdMessageIDList();
					}
					break;
					default:
						return null;
				}

				if (message == null) {
					return null;
				}

				// A blob that fails to decode yields null and is not cached, so the next call
				// reads and decodes it again.
				CodedInputStream inputStream = CodedInputStream.newInstance(value);
				try {
					message.readFrom(inputStream);
				} catch (IOException e) {
					return null;
				}

				reference = new WeakReference<VOIDMessage>(message);
				messages.put(key, reference);

				return message;
			}
			return null;
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
	} // getMessage()

	public void addMessage(int key, VOIDMessage message) {

		// index decides between UPDATE and INSERT so the primary key never conflicts; the key
		// joins index only after the INSERT has run without throwing.
		if (index.contains(key)) {
			String query = "UPDATE data_type_4 SET value = ? WHERE key = ?";
			database.execSQL(query, new Object[] { getAsByteArray(message), key });
		} else {
			String query = "INSERT INTO data_type_4 VALUES (?, ?)";
			database.execSQL(query, new Object[] { key, getAsByteArray(message) });
			index.add(key);
		}
		// The caller's own object becomes the cached copy, so getMessage returns that same
		// instance while it is still reachable.
		WeakReference<VOIDMessage> reference = new WeakReference<VOIDMessage>(message);
		messages.put(key, reference);
	} // addMessage()

	/**
	 * All entries are written in one transaction and updater advances once per entry, so 3 entries
	 * give 3 progress steps.
	 */
	public void addMessages(HashMap<Integer, VOIDMessage> messages, ProgressUpdater updater) {

		database.beginTransaction();
		Iterator<Integer> it = messages.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next().intValue();
			VOIDMessage message = messages.get(key);
			if (index.contains(key)) {
				String query = "UPDATE data_type_4 SET value = ? WHERE key = ?";
				database.execSQL(query, new Object[] { getAsByteArray(message), key });
			} else {
				String query = "INSERT INTO data_type_4 VALUES (?, ?)";
				database.execSQL(query, new Object[] { key, getAsByteArray(message) });
				index.add(key);
			}
			updater.increaseProgress();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		// The parameter shadows the field, hence this.messages; the whole cache is dropped instead
		// of being filled with the written objects.
		this.messages.clear();
	} // addMessages()

	public void deleteMessage(int key) {

		if (index.contains(key)) {
			String query = "DELETE FROM data_type_4 WHERE key = ?";
			database.execSQL(query, new Object[] { Integer.valueOf(key) });

			// Integer.valueOf selects remove(Object); remove(int) would delete by position, so key
			// 5 would remove the sixth entry instead.
			index.remove(Integer.valueOf(key));
			messages.remove(Integer.valueOf(key));
		}
	} // deleteMessage()
} // VOID4Database
