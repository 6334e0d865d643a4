/*
 * Warns that the stored data location is no longer reachable and asks whether to continue. OK
 * dismisses the dialog, which fires the dismiss listener given to the constructor. Exit ends the
 * process. show does nothing while Config reports an error.
 */
package com.ralnotor.reader.ui.components.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.Dialog;

public class NoAccessibleLocationDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Built once, when the class is initialized, from Config and UpdateTab. Values that change
	 * later are not reflected in the text.
	 */
	private static final String MESSAGE = "The files for " + Config.getString("reader", "shortname") + " were previously stored at " + UpdateTab.getRealUpdateName() + ".  This location is no longer accessible.  Would you like to continue anyway?";
	
	private Button okButton;
	private Button exitButton;
	
	public NoAccessibleLocationDialog(Context ctx, DialogInterface.OnDismissListener listener) {
		super(ctx);
		setOnDismissListener(listener);
		setTitle("Information");
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView richTextField = new TextView(ctx);
		richTextField.setText(MESSAGE);
		richTextField.setTextColor(Color.WHITE);
		layout.addView(richTextField);
		
		LinearLayout h = new LinearLayout(ctx);
		h.setOrientation(LinearLayout.HORIZONTAL);
		h.setGravity(Gravity.CENTER);
		
		okButton = new Button(ctx);
		okButton.setText("OK");
		okButton.setOnClickListener(this);
		h.addView(okButton);
		
		exitButton = new Button(ctx);
		exitButton.setText("Exit");
		exitButton.setOnClickListener(this);
		h.addView(exitButton);
		layout.addView(h);		
		setContentView(layout);
	}
	
	public void show(){
		if (!Config.isError())
			super.show();
	}

	@Override
	public void onClick(View v) {
		if(v == exitButton) {
			// System.exit ends the process, so dismiss and the dismiss listener never run for
			// Exit.
			System.exit(0);
		}
		dismiss();
	}

}
