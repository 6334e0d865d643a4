/*
 * Handles the "tab_icon" type, keeping only the icon that fits the screen density. The constructor
 * picks one key from densityDpi, and crawl adds only non-empty values stored under that key, so
 * each nested group adds at most its matching size.
 */
package com.ralnotor.reader.cds.processors;

import android.util.DisplayMetrics;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class TabIconProcessor extends FileProcessor {

	private static final String TAG = "TIP";
	private final String name;

	public TabIconProcessor() {
		super("tab_icon");
		DisplayMetrics metrics = new DisplayMetrics();
		// Needs the Manager's context to have a window manager, because ContentProcessor builds
		// this in its constructor.
		Manager.getInstance().getContext().getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);
		int dpi = metrics.densityDpi;
		// Example: 320 dpi picks android_72x72, 200 picks android_48x48 and 120 picks
		// android_36x37.
		if (dpi >= 240) {
			name = "android_72x72";
		} else if (dpi >= 160) {
			name = "android_48x48";
		} else {
			name = "android_36x37";
		}

	}

	@Override
	ArrayList<String> getSupportedFiles(JSONObject resources) {
		JSONObject object = resources.optJSONObject(type);
		if (object != null) {
			ArrayList<String> slist = new ArrayList<String>();
			crawl(object, slist);
			if (slist.size() == 0) {
				supported = false;
			}
			return slist;
		} else {
			// Unlike the base class, a plain string entry is not accepted; only an object entry
			// can supply files.
			supported=false;
			return null;
		}

	}

	private void crawl(JSONObject object, ArrayList<String> slist) {

		Iterator<String> iterator = object.keys();
		if (iterator == null) {
			return;
		}
		while (iterator.hasNext()) {
			String key = iterator.next();
			JSONObject o2 = object.optJSONObject(key);
			if (o2 != null) {
				crawl(o2, slist);
			} else {
				String sFile = object.optString(key);
				if (sFile != null && sFile.length() > 0 &&  key.equals(name)) {
					slist.add(sFile);
					RALNOTORLogger.d(TAG, type + " sf: " + sFile);
				}
			}
		}
	}

}
