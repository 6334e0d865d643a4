package com.ralnotor.reader.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

/**
 * Class for handling push messaging presentation in form of prestitial HTML pages with done button.
 */
public class PushMessagingActivity extends Activity implements View.OnClickListener {

	private static final  String LAST_TIME_OPTION_NAME = "pmsg_last_time";
	public static String UID_FOR_PUSH_MESSAGE = "UID for Push Messages";
	public static int PRESENTATION_END = 888;
	private View view = null;
	private String messageId;
	private static boolean showing = false;
	private final static Object sync = new Object();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a message id there is nothing to show, so the activity closes at once, still
        // with an OK result.
        this.messageId = getIntent().getStringExtra(UID_FOR_PUSH_MESSAGE);
        if (messageId == null) {
        	disableActivity();
        } else {
        	setMessageView();
        }
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			// disable back and search buttons, because
			// user should press done button for continuing
			return true;
		}
		return super.onKeyDown(keyCode, e);
	}
	
	/**
	 * Prepare prestitial message view and sets to current view
	 */
	private void setMessageView() {
        view = getLayoutInflater().inflate(R.layout.prestitial_msg_layout, null);
        // A click anywhere on the message view closes it, not only a click on the done button.
        view.setOnClickListener(this);
        view.setBackgroundColor(Color.BLACK);
        PushMessage msg = PushMessagingSQLiteHelper.getInstance().readPrestitialMessage(messageId);
        Button doneBtn = (Button)view.findViewById(R.id.done);
        doneBtn.setOnClickListener(this);
        doneBtn.setText(Config.getString(Defines.LANG, "label.done"));
        WebView messageText = (WebView) view.findViewById(R.id.pushMessageWebView);
        messageText.loadDataWithBaseURL("", msg.getHtml(), "text/html", "UTF-8", null);

        // Set only after the view is built; it is cleared only in disableActivity, so isShowing
        // stays true until the message is dismissed.
        synchronized (sync) {
        	showing = true;
        }
        
        // This timestamp is what isTimeBlock reads; the preferences file and its key share one
        // name.
        SharedPreferences sp = Manager.getInstance().getApplicationContext().getSharedPreferences(LAST_TIME_OPTION_NAME, Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putLong(LAST_TIME_OPTION_NAME, System.currentTimeMillis());
        e.commit();

        this.setContentView(view);
	}

	/**
	 * Closes current Activity with an OK result
	 */
	@Override
	public void onClick(View v) {
		disableActivity();
	}
	
	private void disableActivity() {
        synchronized (sync) {
        	showing = false;
        }
		Intent returnIntent = new Intent();
		// The result is always RESULT_OK, whether the message was dismissed or never shown.
		setResult(RESULT_OK, returnIntent); 
		finish();
	}
	
	/**
	 * Returns status of presentation
	 * @return true if prestitial message presentation is calculated as showing
	 */
	public static synchronized boolean isShowing() {
        synchronized (sync) {
        	return showing;
        }
	}
	
	/**
	 * Time limitation option has to prevent presentation of prestitial messages.
	 * @return true if the last prestitial message was shown within the configured interval
	 */
	public static boolean isTimeBlock() {
		
        int minimalIntervalInSec = Config.getInt("reader", "push_messaging.prestitial_interval");
        // An interval of 0 turns the time limit off.
        if (minimalIntervalInSec == 0) return false;
        SharedPreferences sp = Manager.getInstance().
        	getApplicationContext().
        	getSharedPreferences(LAST_TIME_OPTION_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
        	// For example, with a 300 s interval, showing is blocked if the last one was stored
        	// after now minus 300000 ms. With no stored time the default 0 never blocks.
        	return (System.currentTimeMillis() - (minimalIntervalInSec * 1000L)) < 
        		sp.getLong(LAST_TIME_OPTION_NAME, 0);
        }
		return false;
	}
	
}
