package com.ralnotor.reader.views;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.models.HtmlJumpToModel;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

/**
 * View that shows jump-to HTML content in a WebView over a background whose
 * opacity comes from the config.
 */
public class JumpToView extends ViewGroup {

	private WebView webView;

	public JumpToView(Context context) {
		super(context);
		// The WebView is created here, and setParameters, onMeasure and onLayout rely on it
		// existing.
		addView(getWebView());
		// get the jump to background opacity setting from config
		double opacity = Config.getDouble("content",
				"jumpto.background_opacity");
		// An opacity of 0..1 maps to alpha 0..255, which is then combined with white. For example,
		// 0.5 gives 127, making the color 0x7FFFFFFF, white at about half opacity. An opacity of 1
		// gives 0xFFFFFFFF through int wraparound.
		int color = (int) (255 * opacity);
		// apply the opacity
		color <<= 24;
		color += 0x00FFFFFF;
		this.setBackgroundColor(color);
	}

	/**
	 * returns true if the view is in the middle of an animation,
	 * returns false otherwise
	 * 
	 * @return boolean - true if view is animating, false otherwise
	 */
	public boolean isAnimating() {
		Animation a = getAnimation();
		if (a == null)
			return false;
		else
			return !a.hasEnded();
	}

	public WebView getWebView() {
		if (webView == null) {

			Context context = Manager.getInstance().getContext();
			webView = new WebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setBackgroundColor(0);
		}
		return webView;
	}

	public void setParameters(HtmlJumpToModel model) {
		// The CSS path string is inserted as-is into the head, and the model's HTML follows the
		// head.
		String html = "<html><head>" + HTMLMediator.getCSSPath() + "</head>"
				+ model.getHTML() + "</html>";
		webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size comes from the view manager and ignores the measure specs.
		int width = Manager.getInstance().getViewManager().getWidth();
		int height = Manager.getInstance().getViewManager()
				.getExpandViewHeight();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,
				height);
		webView.setLayoutParams(params);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = Manager.getInstance().getViewManager().getWidth();
		int height = Manager.getInstance().getViewManager()
				.getExpandViewHeight();
		webView.layout(0, 0, width, height);

	}
}
