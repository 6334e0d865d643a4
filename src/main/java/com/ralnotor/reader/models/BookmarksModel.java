/*
 * Keeps bookmarks in their own SQLite table and mirrors them in memory in two forms: a uid-keyed
 * Hashtable for lookup and an ArrayList that fixes display order. initModel must run before any
 * other call, because it creates both collections and loads every row. delete and addBookmark then
 * change the table inside a transaction and update both collections to match. Each operation opens
 * and closes its own helper and database handle. getHTML renders the list as a page whose links
 * encode both the action and the uid.
 */
package com.ralnotor.reader.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.Bookmark;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class BookmarksModel{
    public final String CREATE_TABLE = "CREATE TABLE bookmarks (id INTEGER PRIMARY KEY,"+
									   "title TEXT,"+
									   "value BLOB)";

    /**
     * A separate database file named after Defines.DATABASE_NAME.
     */
    private String dbName = Defines.DATABASE_NAME + "-Bookmarks";
	private Hashtable<Integer,Bookmark> items;
	private ArrayList<Bookmark> bookmarks;

	/* 
	 * Initialise the model
	 */
	public BookmarksModel(Hashtable<String,Integer> linksMap) {
	}

	/**
	 * Replaces both collections with new ones and fills them from every row, so a second call
	 * reloads the data rather than appending to it. Opening through the helper creates the table
	 * on first use via onCreate. Errors while closing are swallowed, so one failed close doesn't
	 * skip the rest.
	 */
	public void initModel(int historyLink) {
		items = new Hashtable<Integer,Bookmark>();
		bookmarks = new ArrayList<Bookmark>();
		String query = "SELECT id, title, value FROM bookmarks";

		OpenHelper dbhelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// Create the dbhelper
			dbhelper = new OpenHelper(Manager.getInstance().getApplicationContext(), dbName);
			// Get the db handle
			db = dbhelper.getWritableDatabase();
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()){
      			Bookmark bookmark =  new Bookmark();
      			bookmark.uid = cursor.getInt(0);
      			bookmark.title = cursor.getString(1);
      			bookmark.data = cursor.getBlob(2);
      			items.put(bookmark.uid,bookmark);
      			bookmarks.add(bookmark);
			}   
		} finally {
			// Close the cursor
			if (cursor != null) try { cursor.close(); } catch (Exception e) {}
			// Close the db handle
			if (db != null) try { db.close(); } catch (Exception e) {}
			// Close the helper
			if (dbhelper != null) try { dbhelper.close(); } catch (Exception e) {}
		}

	}

	/**
	 * Acts only on a uid already loaded in memory. The map and list are changed only after the
	 * transaction commits, so an exception from the delete leaves them as they were.
	 */
	public void delete(int uid){
		Bookmark bookmark = items.get(uid);
		if (bookmark != null){
			OpenHelper dbhelper = null;
			SQLiteDatabase db = null;
			try {
				// Create the dbhelper
				dbhelper = new OpenHelper(Manager.getInstance().getApplicationContext(), dbName);
				// Get the db handle
				db = dbhelper.getWritableDatabase();
				db.beginTransaction();
				db.delete("bookmarks", "id="+uid, null);
				db.setTransactionSuccessful();
				db.endTransaction();
				// Remove from the list
				items.remove(uid);
				bookmarks.remove(bookmark);
			} finally {
				// Close the db handle
				if (db != null) try { db.close(); } catch (Exception e) {}
				// Close the helper
				if (dbhelper != null) try { dbhelper.close(); } catch (Exception e) {}
			}
		}
	}

    public Bookmark getBookmark(int uid){
        return items.get(uid);
    }
    
	/**
	 * A null bookmark is ignored. A new uid is inserted under that id, and the passed object
	 * itself is stored in the map and appended to the list. If an exception is thrown, the commit
	 * is skipped and the finally block still closes the handles.
	 */
	public void addBookmark(Bookmark bookmark){
		if (bookmark != null){
			int uid = bookmark.uid;
			OpenHelper dbhelper = null;
			SQLiteDatabase db = null;
			try {
				// Create the dbhelper
				dbhelper = new OpenHelper(Manager.getInstance().getApplicationContext(), dbName);
				// Get the db handle
				db = dbhelper.getWritableDatabase();
				db.beginTransaction();
				// For a uid already loaded the title and data columns are rewritten; the existing
				// in-memory object takes the new title and data, so its list position stays.
				if (items.containsKey(uid)){
					ContentValues bookmarkValues = new ContentValues();
					bookmarkValues.put("title", bookmark.title);
					bookmarkValues.put("value", bookmark.data);
					db.update("bookmarks", bookmarkValues, "id="+uid, null);
					Bookmark b = items.get(uid);
					b.data = bookmark.data;
					b.title = bookmark.title;
				}else{
					ContentValues bookmarkValues = new ContentValues();
					bookmarkValues.put("id", uid);
					bookmarkValues.put("title", bookmark.title);
					bookmarkValues.put("value", bookmark.data);
					db.insert("bookmarks", null, bookmarkValues);						
					// add to HASH&list
					items.put(uid,bookmark);
					bookmarks.add(bookmark);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				// Close the db handle
				if (db != null) try { db.close(); } catch (Exception e) {}
				// Close the helper
				if (dbhelper != null) try { dbhelper.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * Gives the width of the title cell: the view width minus two icon widths, divided by scale,
	 * minus a margin of 25 times scale. For example, if dp2px returned 54 at scale 1 on a 480-wide
	 * view, the result is (480 - 108) / 1 - 25 = 347.
	 */
	public int getDivWidth(float scale){
		
		int imageWidth = Utils.dp2px(36/scale);
		return (int) ((Manager.getInstance().getViewManager().getWidth()-(imageWidth<<1))/scale-25*scale);
	}
	
	/**
	 * Returns "" when there are no bookmarks. Each row links its title to jump_uid_ plus the uid
	 * and its two icons to edit_uid_ and delete_uid_ plus the uid, so whatever handles the links
	 * can read both the action and the bookmark from the href. The embedded changeSize script sets
	 * the width of every element with a given name, such as the 'ellipse' title divs.
	 */
	public String getHTML(float scale){
		StringBuilder builder = new StringBuilder();
		int size = bookmarks.size();
		int imageWidth = Utils.dp2px(36/scale);
		int width = getDivWidth(scale);
		if (size>0){
		
			builder.append("<html><head>"+HTMLMediator.getCSSPath()+"<script type=\"text/javascript\" language=\"JavaScript\">function changeSize(name, size){var elements = document.getElementsByName(name);for (var i = 0; i < elements.length; i++)elements[i].style.width=size;}</script></head><body width='100%'><table class='bookmarks'>");

			for (int i=0;i<size;i++){
				
				Bookmark b = bookmarks.get(i);
				
				builder.append("<tr><td class='bookmarks'>");
				builder.append("<div class='ellipse' name='ellipse' style='width:"+width+"'>").append("<a href='jump_uid_").append(b.uid).append("'>").append(b.title).append("</a></div>");
				builder.append("</td><td class='bookmark_icons'>");
				builder.append("<a class='image_link' href='edit_uid_").append(b.uid).append("'><img name='bookmar_image_button' src='file:///android_asset/bookmark_edit.png' width='"+imageWidth+"'></a>");
				builder.append("<a class='image_link' href='delete_uid_").append(b.uid).append("'><img class='bookmar_image_button' src='file:///android_asset/bookmark_delete.png' width='"+imageWidth+"'></a>");
				builder.append("</td></tr>");

			}
			builder.append("</table></body></html>");
		}
		return builder.toString();
	}

	public boolean isEmpty(){
		return bookmarks.isEmpty();
	}

	/**
	 * Version 1 with an empty onUpgrade, so onCreate runs only when the database file is new.
	 */
	private class OpenHelper extends SQLiteOpenHelper{
    	OpenHelper(Context context, String dbName){
    		super(context, dbName, null, 1);
    	}
    	
    	@Override
    	public void onCreate(SQLiteDatabase db){
    		db.execSQL(CREATE_TABLE);
    	}
    	
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    	}
    }

}
