/*
 * A Runnable posted to a handler that advances a ProgressDialog by a fixed amount; get() adds 50
 * after each bundle download.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;

/**
 * Update progress bar by given <code>length</code>
 *
 */
class LengthProgressUpdate implements Runnable {
	private final ProgressDialog dialog;
	private final int length;

	LengthProgressUpdate(ProgressDialog dialog, int length) {
		this.dialog = dialog;
		this.length = length;
	}
	
	@Override
	public void run() {
		dialog.incrementProgressBy(length);
	}
	
}
