/*
 * Lets the user pick where data is stored, using the fields UpdateTab places in the layout. On OK,
 * when data is already on storage and the choice differs from the current location,
 * UpdateTab.saveOptions runs on a background thread with a non-cancelable progress dialog.
 * Dismissing that progress dialog closes this dialog through onDismiss. Otherwise the choice is
 * stored directly and the dialog closes. Every click ends with
 * UpdateTab.createRequiredDirectories.
 */
package com.ralnotor.reader.ui.components.views.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.Dialog;

public class UpdateLocationDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
	
	private LinearLayout optionsBar;
	private Button okBtn, cancelBtn;
	private UpdateTab tab;
	private DialogInterface.OnDismissListener listener;
	private ProgressDialog dialog;
	
	public UpdateLocationDialog(Context context, DialogInterface.OnDismissListener listener, UpdateTab tab) {
		super(context);
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(this);
		this.listener = listener;
        setOnDismissListener(listener);
		setTitle("Data Location");
		this.tab = tab;
		makeView(context);
	}
	
	/**
	 * Closes the dialog without notifying the owner, then restores the listener for later
	 * dismissals.
	 */
	public void quietDismiss() {
		setOnDismissListener(null);
		dismiss();
		setOnDismissListener(this.listener);
	}
	
	@Override
	protected void onStart() {
		// Refreshes the location fields every time the dialog starts.
		tab.checkUpdateField();
	}
	
	/**
	 * Registered only on the progress dialog, so this closes this dialog, and notifies the owner,
	 * when the save progress is dismissed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		dismiss();
	}
	
	public void show() {
		if(!Config.isError()) {
			super.show();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if(v == okBtn) {
				final int checked = tab.getCheckedRadioButton();
				if(UpdateTab.isUpdateOnStorage()) {
					int currentOption = UpdateTab.getUpdateLocation();
					if(checked != currentOption) {
						// The dialog stays open while saving; it closes only when the progress
						// dialog is dismissed.
						new Thread(new Runnable() {
							public void run() {
								tab.saveOptions(checked, dialog);
							}
						}).start();
					} else {
						dismiss();
					}
				} else {
					// No save thread is started here: only the chosen location is recorded.
					UpdateTab.setUpdateLocation(checked);
					dismiss();
				}
			} else if(v == cancelBtn) {
				dismiss();
			}
        } finally {
			// Runs after every click, including Cancel, and right after the save thread starts, so
			// it can run while the save is still in progress.
			UpdateTab.createRequiredDirectories();
        }
	}
	
	private void makeView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		tab.getFields(context, layout);
		getOptionsBar(context);
		if(optionsBar != null) {
			layout.addView(optionsBar);
		}
		setContentView(layout);
	}
	
	/**
	 * Builds the OK/Cancel row once. The Cancel label comes from the language entry in Config.
	 */
	private LinearLayout getOptionsBar(Context context) {
		if(this.optionsBar != null) {
			return this.optionsBar;
		}
		this.optionsBar = new LinearLayout(context);
		this.optionsBar.setOrientation(LinearLayout.HORIZONTAL);
		this.optionsBar.setGravity(Gravity.CENTER);
		okBtn = new Button(context);
		okBtn.setText("Ok");
		okBtn.setOnClickListener(this);
		this.optionsBar.addView(okBtn);
		cancelBtn = new Button(context);
		cancelBtn.setText(Config.getString(Defines.LANG, "label.cancel"));
		cancelBtn.setOnClickListener(this);
		this.optionsBar.addView(cancelBtn);
		return optionsBar;
	}
}
