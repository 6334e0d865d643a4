/*
 * Holds one push-messaging category, built either from a local database row or from a server JSON
 * object; the subscribed flag is what the subscription upload reads.
 */
package com.ralnotor.reader.messaging;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushCategory {

	public int orderId;
	public String id;
	public String label;
	public boolean subscribed;
	public boolean isNew;
	public int unread;

	public PushCategory(String id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 * Id and label come from columns 0 and 1. Subscribed and isNew are read only when the cursor
	 * has columns 2 and 3, and only a stored 1 counts as true.
	 */
	public PushCategory(Cursor cursor) {
		this.id = cursor.getString(0);
		this.label = cursor.getString(1);
		if (cursor.getColumnCount() > 2) {
			this.subscribed = cursor.getInt(2) == 1 ? true : false;
		}
		if (cursor.getColumnCount() > 3) {
			this.isNew = cursor.getInt(3) == 1 ? true : false;
		}
	}


	public PushCategory(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		this.label = json.getString("label");
		this.orderId = json.getInt("order_id");
	}

}
