/*
 * Extends WebView to paint a looping GIF, loaded from the asset htmlload.gif, centred over the
 * page until cancelProgressBar clears it. Each draw picks a frame from elapsed uptime modulo the
 * GIF duration and invalidates again. While attached, a timer listener also posts an invalidate
 * every 100 ms. The timer is registered only when the GIF decoded, and detaching unregisters it.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.timer.TheTimer;
import com.ralnotor.reader.utils.timer.TheTimerInfo;
import com.ralnotor.reader.utils.timer.TheTimerListener;

import java.io.InputStream;

public class ProgressWebView extends WebView implements TheTimerListener {

	/**
	 * Zero means not started; the first draw with a movie sets it.
	 */
	private long movieStart;
	private Movie movie;

	public ProgressWebView(Context context) {
		super(context);
		init();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (null != this.movie) {
			long now = SystemClock.uptimeMillis();

			if (this.movieStart == 0)
				movieStart = now;

			int dur = movie.duration();
			if (dur == 0) {
				// Avoids a modulo by zero for a zero-length GIF by looping on a one-second cycle.
				dur = 1000;
			}

			// E.g. 2500 ms since start with a 1000 ms duration shows the frame at 500 ms.
			int relTime = (int) ((now - this.movieStart) % dur);

			movie.setTime(relTime);
			ViewGroup.LayoutParams params = this.getLayoutParams();
			// Centring uses layout param sizes, so they must be pixel values; e.g. width 400 and a
			// 100-wide GIF give offset 150, plus scroll so the image stays put in view.
			int imageOffsetX = (params.width - movie.width()) >> 1;
			imageOffsetX += getScrollX();
			int imageOffsetY = (params.height - movie.height()) >> 1;
			imageOffsetY += getScrollY();
			movie.draw(canvas, imageOffsetX, imageOffsetY);
			invalidate();
		}
	}

	public void init() {
		try {
			InputStream inputStream = Manager.getInstance().getContext()
					.getAssets().open("htmlload.gif");
			movie = Movie.decodeStream(inputStream);

		} catch (Exception e) {
			// On failure movie stays null, so only the page is drawn and no timer is registered.
			e.printStackTrace();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		if (movie != null) {
			// repaint periodically while the loading animation is shown
			TheTimer.getInstance().registerListener(this, 100L);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelProgressBar();
		super.onDetachedFromWindow();
	}

	@Override
	public void theTimeHasCome(TheTimerInfo theTimerInfo) {
		this.postInvalidate();
		theTimerInfo.setInterval(100L);
	}

	public void cancelProgressBar() {
		TheTimer.getInstance().unregisterListener(this);
		// A null movie stops the draw loop; postInvalidate repaints once without the image.
		movie = null;
		this.postInvalidate();
	}
}
