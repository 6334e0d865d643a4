/*
 * Handles jumps to the internal-URL link id by checking the URL against the remote_content
 * matchers in Config. A URL with no matcher is handed to another app through an ACTION_VIEW intent
 * and the jump is marked exclusive. A matched URL opens in an in-app WebView whose links go
 * through HTMLMediator's controller. Matchers with save_state keep one WebView per exact URL, so
 * returning shows the page as it was left; init and contextReset empty that cache.
 */
package com.ralnotor.reader.mediators;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.ProgressWebView;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalMediator extends Mediator {

	/**
	 * The map must contain HTMLMediator.INTERNAL_URL, since its Integer is unboxed here.
	 */
	private final int INTERNAL_URL_ID;
	private Manager manager;
	private Hashtable<String, WebView> views;

	public ExternalMediator(Manager m, Hashtable<String, Integer> map) {
		manager = m;
		INTERNAL_URL_ID = map.get(HTMLMediator.INTERNAL_URL);
		this.views = new Hashtable<String, WebView>();
	}

	@Override
	public void contextReset() {
		this.views.clear();
	}

	@Override
	public void init() {
		this.views.clear();
	}

	@Override
	public boolean lowLevelJump(JumpLink jumpLink, JumpState state) {
		boolean handled = false;
		if (jumpLink.getId() != INTERNAL_URL_ID) {
			return handled;
		}
		handled = true;
		String url = jumpLink.getStringAt(0);
		JSONObject matcher = getMatcherFor(url);
		if (matcher == null) {
			state.exclusive = true;
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			manager.getContext().startActivity(i);
			handled = true;
		} else {
			WebView view = null;
			try {
				// If save_state or history_name is missing the exception is swallowed; a view
				// created before that point is still shown below.
				boolean saveState = matcher.getBoolean("save_state");
				if (saveState) {
					// Cache hits reuse the loaded page without reloading; the key is the full URL,
					// so a different query string gets its own view.
					if (views.containsKey(url)) {
						view = views.get(url);
					} else {
						view = createWebView();
						view.loadUrl(url);
						views.put(url, view);
					}
				} else {
					view = createWebView();
					view.loadUrl(url);
				}
				manager.setHistoryName(matcher.getString("history_name"));
			} catch (JSONException e) {
			}
			if (view != null) {
				state.handled = true;
				manager.setView(view, ViewPosition.EXPAND);
			}
		}
		return handled;
	}

	/**
	 * Returns the first matcher whose url_pattern is a prefix of the URL, so pattern ab matches
	 * abc and array order decides between overlapping patterns; entries without url_pattern are
	 * skipped.
	 */
	private JSONObject getMatcherFor(String url) {
		JSONArray matchers = Config.getArray("content", "remote_content");
		if (matchers != null && matchers.length() > 0) {
			for (int i = 0, length = matchers.length(); i < length; i++) {
				try {
					JSONObject match = matchers.getJSONObject(i);
					String pattern = match.getString("url_pattern");
					if (url.startsWith(pattern)) {
						return match;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private WebView createWebView() {
		WebView view = new ProgressWebView(manager.getContext());
		view.requestFocusFromTouch();
		view.setScrollContainer(true);
		view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		view.setFocusableInTouchMode(true);
		view.getSettings().setJavaScriptEnabled(true);
		// The tag holds load progress in percent, starting at 0 and updated on each progress
		// change.
		view.setTag(0);
		view.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				view.setTag(newProgress);
				super.onProgressChanged(view, newProgress);
				if (newProgress == 100) {
					((ProgressWebView) view).cancelProgressBar();
				}
			};
		});
		view.setWebViewClient(new HTMLMediator.HTMLController());
		return view;
	}

}
