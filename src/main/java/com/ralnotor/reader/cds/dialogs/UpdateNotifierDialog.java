/*
 * Asks the user whether to update now and keeps the reader's jump and update state consistent
 * whatever choice is made. Both buttons and a cancel re-enable jumping and clear the CDS updating
 * flag. In quit-on-cancel mode, "update" runs CDS.update(true) on a worker thread and then
 * notifies an optional sync object. Otherwise it jumps to the link stored under the
 * check-for-updates bookmark. Cancelling in that mode exits the process.
 */
package com.ralnotor.reader.cds.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.mediators.UpdateMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.DialogManager;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.Dialog;

import java.util.Hashtable;

public class UpdateNotifierDialog 
	extends Dialog 
	implements android.view.View.OnClickListener,
	DialogInterface.OnCancelListener{

	private boolean quitOnCancel;
	private LinearLayout layout;
	private Button updateButton;
	private Button cancelButton;
	/**
	 * Set by setLinksMap; without it the non-quit update button only dismisses.
	 */
	Hashtable<String, Integer> linksMap = null;
	/**
	 * Monitor that a waiting thread can hold; notified once after the background update, then
	 * cleared.
	 */
	private Object sync;	
	
	public UpdateNotifierDialog(final Context context, DialogInterface.OnDismissListener listener) {
		super(context);
		setOnDismissListener(listener);
		
		quitOnCancel = false;
		
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		setTitle(Config.getString(Defines.LANG, "text.update_available"));
		updateButton = new Button(context);
		updateButton.setText(Config.getString(Defines.LANG, "label.update_now"));
		updateButton.setOnClickListener(this);
		
		cancelButton = new Button(context);
		// quitOnCancel was just set false, so this always picks label.cancel; quit mode is applied
		// later by setQuitOnCancel removing the button.
		if (quitOnCancel) cancelButton.setText(Config.getString(Defines.LANG, "label.quit"));
		else cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
		cancelButton.setOnClickListener(this);
		
		layout.addView(updateButton);
		layout.addView(cancelButton);
		
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(layout);
		setOnCancelListener(this);
		
        // The platform title view may be absent, hence the null check; when present, long titles
        // wrap and are centred.
        TextView v = (TextView) findViewById(android.R.id.title);
        if (v != null) {
            v.setSingleLine(false);
            v.setGravity(Gravity.CENTER);
        }		
	}

	public synchronized void setSyncObject (Object sync) {
		this.sync = sync;
	}
	
	public void setLinksMap (Hashtable<String, Integer> linksMap) {
		this.linksMap = linksMap;
	}

	/**
	 * Removes the cancel button only if attached and re-adds it only if detached, so repeated
	 * calls never duplicate it; a re-added button goes after the update button.
	 */
	public void setQuitOnCancel(boolean on) {
		quitOnCancel = on;
		LinearLayout cp = (LinearLayout) cancelButton.getParent();
		if (quitOnCancel) {
			if (cp != null) layout.removeView(cancelButton);
		} else if (cp == null) layout.addView(cancelButton);
	}
	
	@Override
	public void onClick(View v) {
		Manager.getInstance().enableJump(true);
		CDS.getInstance().setUpdating(false);
		
		if (v == updateButton) {
			if (quitOnCancel) {
				new Thread (new Runnable() {
				@Override
				public void run () {
					// Runs off the UI thread; the notify happens only after update returns.
					CDS.getInstance().update(true);
					if (sync != null) {
						synchronized (sync) {
							sync.notify();
						}
						sync = null;
					}
					
				}}).start();
			} else {
				if (linksMap != null) {
					// The jump target is the integer stored under CHECK_FOR_UPDATES_BOOKMARK, with
					// 1 appended to the link.
					JumpLink link = new JumpLink(null,
							linksMap.get(UpdateMediator.CHECK_FOR_UPDATES_BOOKMARK));
					link.append(1);
					Manager.getInstance().jump(link,false);
				}
			}
		}
		// Calls the base dismiss directly, since enableJump already ran at the top of onClick.
		super.dismiss();
	}
	
	@Override
	public void dismiss() {
		// clean up
    	Manager.getInstance().enableJump(true);
    	super.dismiss();
	}
	
	@Override
	public void show() {
		// Showing on a finishing activity is skipped, and then the dialog is not registered
		// either.
		if(!Manager.getInstance().getContext().isFinishing()){
			DialogManager.registerDialog(this);
			super.show();
		}
	}

	
	@Override
	public void onCancel(DialogInterface dialog) {
		CDS.getInstance().setUpdating(false);
		// Exit happens before enableJump, so in quit mode the last line never runs.
		if (quitOnCancel) System.exit(0);
		Manager.getInstance().enableJump(true);
	}
}
