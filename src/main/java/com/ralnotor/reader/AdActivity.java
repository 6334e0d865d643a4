/*
 * Shows one full-screen ad for the user id passed in the intent, then closes itself. onCreate
 * reads the id, asks AdDataManager for that user's ads and lets AdMediator pick one. It also loads
 * the ad's content and puts it in a centered AdView. The activity finishes on a click, which
 * reports the ad, or when an optional timer fires. Static showing and adMessageId record the ad on
 * screen for other classes, guarded by sync.
 */
package com.ralnotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.proto.manager.AdDataManager;
import com.ralnotor.proto.messages.AdMessage;
import com.ralnotor.reader.mediators.AdMediator;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.AdView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AdActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Intent extra key for the user id; a missing extra reads as -1 and closes the activity at
	 * once.
	 */
	public static String UID_FOR_AD = "UID for Ad";
	public static int PRESENTATION_END = 777;
	
	/**
	 * Static so isShowing and getAdMessageId can be read without an activity instance.
	 */
	private static boolean showing = false;
	private static int adMessageId = -1;
	private static final Object sync = new Object();
	
	private TimerTask timerTask;
	
	@SuppressWarnings("unused")
	private AdView view = null;
	
	private int uid;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        uid = intent.getIntExtra(UID_FOR_AD, -1);
        if(uid < 0) {
        	disableActivity();
        } else {
            setAdInView();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back and search are consumed so the ad cannot be dismissed with those keys.
    	if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void setAdInView() {
    	AdDataManager dataManager = AdDataManager.getInstance();
    	ArrayList<AdMessage> arrayList = dataManager.getAds(uid, false, null);
    	
    	if (arrayList == null) {
    		disableActivity();
    		return;
    	}
    	
    	ArrayList<AdMessage> fullV = null;
    	final int msgCount = arrayList.size();

    	// Copies every returned message; fullV stays null only when the list is empty.
    	for(int i = 0; i < msgCount; ++i){
    		AdMessage msg = arrayList.get(i);
    		
    		if(fullV == null) {
    			fullV = new ArrayList<AdMessage>();
    		}
    		fullV.add(msg);
    	}
    	
    	if(fullV == null) {
    		disableActivity();
    		return;
    	}
    	
    	Random r = new Random();
        AdMessage msg = AdMediator.getMaxRandomAd(fullV, r);
        // No ad fits the screen: there is nothing to show.
        if (msg == null) {
        	disableActivity();
        	return;
        }
        	
        // The content is looked up by the chosen message id, not by its position in the list.
        byte[] content = dataManager.getContent(msg.getAd_message_id());
        
        LinearLayout layout = new LinearLayout(this); 
        layout.setBackgroundColor(Defines.SPLASH_BACKGROUND_COLOR);
        
        layout.setGravity(Gravity.CENTER);
        
        view = new AdView(this, msg, content);
        view.setOnClickListener(this);
        view.setBackgroundColor(Defines.SPLASH_BACKGROUND_COLOR);
        layout.addView(view);
        
        // disableActivity resets these to false and -1 under the same lock.
        synchronized (sync) {
        	showing = true;
    		adMessageId = msg.getAd_message_id();
		}
        
		setContentView(layout);	

		if(Defines.USE_TIMERS) {
			// A new Timer is created on each display.
			final Timer myTimer = new Timer();
	
		    timerTask = new TimerTask() {
		        @Override
		        public void run() {
		            timerEndSplashAd();
		        }
		    };
		    // splash_time is in seconds; for example 2.5 becomes 2500 ms.
		    int taskIntervalInMillis = (int)(Config.getDouble("reader", "advertising.splash_time") * 1000);
		    myTimer.schedule(timerTask, taskIntervalInMillis);
		}
    }

    private void timerEndSplashAd() {
    	// Runs on the Timer's thread, so disableActivity and finish are called from there.
    	timerTask.cancel();
    	disableActivity();
    }
    
	@Override
	public void onClick(View v) {
		if(v instanceof AdView) {
			AdMediator adMediator = AdMediator.getInstance();
			
			if(adMediator != null) {
				AdView adView = (AdView)v;
				AdMessage adMessage = adView.getAdMessage();
				
				// The click is recorded under the same lock that guards showing and adMessageId.
				synchronized (sync) {
					adMediator.clickOnAd(adMessage);
				}
				
		    	disableActivity();
			}
		}
	}
	
	/**
	 * Clears the shared state first, then returns RESULT_OK with an empty intent and finishes.
	 */
	private void disableActivity() {
		synchronized (sync) {
			showing = false;
			adMessageId = -1;
		}

		Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
	}
	
	/**
	 * Takes both the class lock and sync; sync alone matches what the writers hold.
	 */
	public static synchronized boolean isShowing() {
		synchronized (sync) {
			return showing;
		}
	}
	
	public static synchronized int getAdMessageId() {
		synchronized (sync) {
			return adMessageId;
		}
	}
}
