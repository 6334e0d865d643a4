/*
 * A Runnable that advances a ProgressDialog by a step worked out from one chunk read; get() posts
 * one per chunk of a bundle file.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;

/**
 * Update the progress bar by given <code>read</code> bytes.
 *
 */
class ReadProgressUpdate implements Runnable {
	private final ProgressDialog dialog;
	private final int read;

	public ReadProgressUpdate(ProgressDialog dialog, int progress) {
		this.dialog = dialog;
		this.read = progress;
	}
	
	@Override
	public void run() {
		dialog.incrementProgressBy(read);
	}
}
