/*
 * Advances a ProgressDialog by one step per call by posting itself to the handler from the
 * Manager's context, which runs the increment; with no dialog set, nothing happens.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.ui.components.Manager;

public class ProgressUpdater implements Runnable {

	private ProgressDialog dialog;

	@Override
	public void run() {
		if (dialog != null) {
			dialog.incrementProgressBy(1);
		}
	}

	public void increaseProgress() {
		if (dialog != null) {
			Manager.getInstance().getContext().handler.post(this);
		}
	}

	public void setProgressDialog(ProgressDialog dialog) {
		this.dialog = dialog;
	}
}
