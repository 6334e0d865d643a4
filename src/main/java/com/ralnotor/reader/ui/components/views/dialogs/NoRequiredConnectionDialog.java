/*
 * Tells the user that a required internet connection is unavailable and offers Retry or Exit. The
 * message text comes from the language entry in Config. Retry only dismisses the dialog, leaving
 * the constructor's dismiss listener to decide what happens next. Exit ends the process. show does
 * nothing while Config reports an error.
 */
package com.ralnotor.reader.ui.components.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.utils.Config;

public class NoRequiredConnectionDialog extends Dialog implements View.OnClickListener {

	private static final String TITLE = "Connection";

	
	private Button retryButton;
	private Button exitButton;
	public NoRequiredConnectionDialog(Context ctx, DialogInterface.OnDismissListener listener) {
		super(ctx);
		setOnDismissListener(listener);
		setTitle(TITLE);
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView richTextField = new TextView(ctx);

		richTextField.setText(Config.getString(Defines.LANG, "error.internet_unavailable"));
		richTextField.setTextColor(Color.WHITE);
		layout.addView(richTextField);
		retryButton = new Button(ctx);
		retryButton.setText("Retry");
		retryButton.setOnClickListener(this);
		layout.addView(retryButton);
		exitButton = new Button(ctx);
		exitButton.setText("Exit");
		exitButton.setOnClickListener(this);
		layout.addView(exitButton);
		setContentView(layout);
	}
	public void show(){
		if (!Config.isError())
			super.show();
	}
	@Override
	public void onClick(View v) {
		if(v == exitButton) {
			// The process ends here, so the dismiss listener is not called for Exit.
			System.exit(0);
		}
		dismiss();
	}

}
