/*
 * Static helpers that read and write string, int and boolean values in the app's private
 * SharedPreferences file named by OPTION_NAME. Each call fetches the Context from Manager, so
 * Manager must already hold a context.
 */
package com.ralnotor.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.reader.ui.components.Manager;

public class Options {

	private static final String OPTION_NAME = "options";
	
	private Options() {}
	
	/**
	 * Returns defaultOption when the key is absent. A value stored under this key with a different
	 * type makes SharedPreferences throw ClassCastException.
	 */
	public static String getOption(String key, String defaultOption) {
		
		SharedPreferences preferences = Manager.getInstance().getContext().getSharedPreferences(OPTION_NAME, Context.MODE_PRIVATE);
		
		return preferences.getString(key, defaultOption);
	}
	
	public static void saveOption(String key, String option) {
		
		SharedPreferences preferences = Manager.getInstance().getContext().getSharedPreferences(OPTION_NAME, Context.MODE_PRIVATE);
		
		// commit writes synchronously on the calling thread, and its boolean success result is
		// discarded.
		preferences.edit().putString(key, option).commit();
	}
	
	public static int getIntOption(String key, int defaultOption) {
		
		SharedPreferences preferences = Manager.getInstance().getContext().getSharedPreferences(OPTION_NAME, Context.MODE_PRIVATE);
		
		return preferences.getInt(key, defaultOption);
	}
	
	public static void saveIntOption(String key, int option) {
		
		SharedPreferences preferences = Manager.getInstance().getContext().getSharedPreferences(OPTION_NAME, Context.MODE_PRIVATE);
		
		preferences.edit().putInt(key, option).commit();
	}
	
	public static boolean getBooleanOption(String key, boolean defaultOption) {
		
		SharedPreferences preferences = Manager.getInstance().getContext().getSharedPreferences(OPTION_NAME, Context.MODE_PRIVATE);
		
		return preferences.getBoolean(key, defaultOption);
	}
	
	public static void saveBooleanOption(String key, boolean option) {
		
		SharedPreferences preferences = Manager.getInstance().getContext().getSharedPreferences(OPTION_NAME, Context.MODE_PRIVATE);
		
		preferences.edit().putBoolean(key, option).commit();
	}
}
