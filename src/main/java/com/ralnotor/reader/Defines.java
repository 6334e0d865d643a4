/*
 * Central constants and flags for the reader: database and table names, statistics server
 * settings, ad settings and colors. Several values are read from Config in static initializers, so
 * they are fixed when the class first loads. The boolean flags that are not final can be changed
 * at runtime.
 */
package com.ralnotor.reader;

import android.graphics.Color;

import com.ralnotor.reader.utils.Config;

public class Defines {
	public static final String CDS_SETTINGS_TABLE = "CDS_SETTINGS_TABLE";
	public static final String CDS_STATUS_TABLE = "CDS_STATUS_TABLE";
	public static final String CDS_DATABASE_NAME = "CDS_DATABASE";
	
	public static final String REGISTRATION_INFO_LOCATION = "USER_REGISTRATION_DATA";
	public static final String SEARCH_BOOKMARK = "INDEX";	

	/**
	 * AdActivity paints both its layout and its ad view with this color.
	 */
	public static final int SPLASH_BACKGROUND_COLOR = Color.BLACK;
	public static final int CONTENT_TITLEBAR_TEXT_COLOR = Color.WHITE;
	
	/**
	 * When true, AdActivity closes the ad after the configured splash time.
	 */
	public static final boolean USE_TIMERS = true;

	/**
	 * Lowercased once at class load; later Config changes are not seen.
	 */
	public static String DATABASE_NAME = Config.getString("reader", "cgdb_name").toLowerCase();

	public static String STAT_ADDRESS = Config.getString("reader", "statistics.address");
	public static int STAT_PORT = Config.getInt("reader", "statistics.port");
	public static String STAT_USER = "product";
	public static String STAT_PASSWORD = "STAT_PASSWORD_PLACEHOLDER";

	public static String ADVERTISING_ADDRESS = "msg.example";
	public static int PLATFORM_ID = 14;
	
	public static final String LANG       = Config.getString("reader", "default_language");
	public static final String APP_UPDATE_URL    = null;
	
	public static boolean USE_VOID = true;
	
	public static boolean SEND_VOID = true;
	
	public static boolean USE_ADVERTISING = true;
}
