/*
 * Represents one push message, built from a database row or from a server JSON object, and renders
 * it for display. getPublishedAt turns the publish time, stored in seconds, into either a relative
 * label or a dated label. getHtml wraps the title and body in a styled HTML page. The two
 * formatters and the calendar are static, so every message shares the same instances.
 */
package com.ralnotor.reader.messaging;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.ralnotor.reader.mediators.HTMLMediator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessage {

	public String id;
	public String title;
	public String body;
	public long publishAt;
	public boolean prestitial;

	public int categoryId;
	public int modifiedAt;
	public int expireAt;
	public ArrayList<String> categories;
	public boolean read;
	public String mainCategoryId;

	private static SimpleDateFormat dateFormatter = new SimpleDateFormat( "HH:mm a " );
	private static SimpleDateFormat oldFormatter = new SimpleDateFormat( "MMMM d" );
	private static GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Indexed by day of month minus one, so day 1 gives "st", day 22 gives "nd" and day 31 gives
	 * "st".
	 */
	private static final String[] DAY_SUFFIXES = {
		"st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
		"th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
		"st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
		"st"
	};

	/**
	 * Reads columns 0–3 and 6–8, skipping columns 4 and 5; mainCategoryId is set only when the
	 * cursor has a ninth column.
	 */
	public PushMessage(Cursor cursor) {
		this.id = cursor.getString( 0 );
		this.title = cursor.getString( 1 );
		this.body = cursor.getString( 2 );
		this.publishAt = cursor.getLong( 3 );
		this.prestitial = cursor.getInt( 6 ) == 1 ? true : false;
		this.read = cursor.getInt( 7 ) == 1 ? true : false;
		if ( cursor.getColumnCount() > 8 ) {
			this.mainCategoryId = cursor.getString( 8 );
		}
	}


	/**
	 * When expire_at is absent, expireAt stays 0. When categories is absent, the list stays null;
	 * otherwise each id is kept once in first-seen order, so ["a","b","a"] becomes [a, b].
	 */
	public PushMessage(JSONObject json) throws JSONException {
		this.id = json.getString( "id" );
		this.title = json.getString( "title" );
		this.body = json.getString( "body" );
		this.publishAt = json.getInt( "publish_at" );
		if ( json.has( "expire_at" ) ) {
			this.expireAt = json.getInt( "expire_at" );
		}
		this.prestitial = json.getBoolean( "prestitial" );

		if ( json.has( "categories" ) ) {
			JSONArray ctgs = json.getJSONArray( "categories" );
			int count = ctgs.length();
			this.categories = new ArrayList<String>( count );
			for (int i = 0; i < count; i++) {
				String category = ctgs.getString( i );
				if ( !this.categories.contains( category ) ) {
					this.categories.add( category );
				}
			}
		}
	}

	public String getPublishedAt() {
		// publishAt is in seconds. days counts the whole days elapsed, truncated: 30 hours gives 1
		// ("Yesterday") and 3.5 days gives 3 ("3 days ago "). A future publish time gives zero or
		// less, so the clock time is shown.
		long diff = System.currentTimeMillis() - publishAt * 1000;
		int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
		String str = null;

		Date date = new Date( publishAt * 1000 );
		if ( days < 1 ) {
			str = dateFormatter.format( date );
		} else if ( days < 2 ) {
			str = "Yesterday";
		} else if ( days < 7 ) {
			str = days + " days ago ";
		} else {
			calendar.setTime( date );
			int dayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );
			str = oldFormatter.format( date ) + DAY_SUFFIXES[dayOfMonth - 1] + " ";
		}
		return str;
	}

	/**
	 * The head holds whatever HTMLMediator.getCSSPath returns, and the title and body are inserted
	 * into the markup as-is.
	 */
	public String getHtml() {
		StringBuilder builder = new StringBuilder();
		builder.append( "<html><head>" + HTMLMediator.getCSSPath() + "</head><body>" );
		builder.append( "<div class='push_message'>" );
		builder.append( "<div class='push_message_title'>" ).append( title ).append( "</div>" );
		builder.append( "<div class='push_message_content'>" ).append( body ).append( "</div></div>" );
		builder.append( "</body></html>" );
		return builder.toString();
	}
}
