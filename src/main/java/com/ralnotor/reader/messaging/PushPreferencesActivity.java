/*
 * Shows and edits push notification settings: sound, vibration, a daily quiet-time window and one
 * subscription toggle per message category. onCreate first applies a configured default quiet time
 * once through updateQuietTime, then init inflates the XML layout, fills its labels from Config
 * and loads the current values from the shared PushPreferences. updateCategories builds the
 * category rows from the SQLite helper and runs again on every onStart. Pressing OK saves the
 * controls back to PushPreferences and sends the chosen category ids to the push tags, the SQLite
 * helper and the message connection; the back key closes without saving. A static showing flag,
 * guarded by sync, lets other code ask whether the screen is open.
 */
package com.ralnotor.reader.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.urbanairship.analytics.InstrumentedActivity;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.utils.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity registers itself as click listener only on the OK button, so onClick here means
 * save and close.
 */
public class PushPreferencesActivity extends InstrumentedActivity implements View.OnClickListener {
	
	/**
	 * Fetched in the constructor; init reads it to fill the controls and save writes the controls
	 * back into it.
	 */
	private PushPreferences prefs;
	
	/**
	 * Static, so one flag for the whole process; set in onCreate, cleared in disableActivity, and
	 * read or written only while holding sync.
	 */
	private static boolean showing =false;
	private static final Object sync = new Object();
	
	private LinearLayout categoryLayout;
	private TextView messageView;
	private CheckBox soundEnabled;
	private CheckBox vibrateEnabled;
	private CheckBox quietTimeEnabled;
	private TimePicker startTime;
	private TimePicker endTime;
	private Button ok;
	private RelativeLayout layout;
	/**
	 * Set when the activity leaves the foreground without finishing; disableActivity then restarts
	 * the message download and clears it.
	 */
	private boolean paused;
	public static final int PRESENTATION_END=-1121368691;

	/**
	 * Boolean intent extra keys that init reads to choose the banner text in setText.
	 */
	public static final String UID_FOR_SHOWED ="push_preferences_extra_showed";
	public static final String UID_FOR_UPDATED ="push_preferences_extra_updated";
	/**
	 * One button per category, in the order getAllCategories returns them, each tagged with its
	 * category id; stays null until a non-empty category list has loaded, and subscribe does
	 * nothing while it is null.
	 */
	private ToggleButton subscriptionButtons[];
	
	private View quietTimeLayout;
	/**
	 * SharedPreferences file holding the "updated" flag that makes updateQuietTime apply the
	 * configured quiet time only once.
	 */
	private static final String PUSH_MESSAGING_SLEEP_TIME_PREFERENCE_NAME = "push_sleep_time";
	
	/**
	 * Shows or hides the from/to pickers; called from the checkbox click and once in init with the
	 * stored state.
	 */
	private void quietTimeSettingsActive(boolean active) {
		quietTimeLayout.setVisibility(active ? View.VISIBLE : View.GONE);
	}
	
	
	/**
	 * PushManager.shared() is called here at construction time, before onCreate runs.
	 */
	public PushPreferencesActivity(){
		super();
		prefs = PushManager.shared().getPreferences();
	}
	
	
	/**
	 * Builds the whole screen and returns it for setContentView; it reads the starting intent's
	 * extras, so it expects the activity to have been started with an extras bundle.
	 */
	public RelativeLayout init() {
		// inflate from XML into a new view
		layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.push_preferences_layout, null);
		
		
		TextView settingsTitle =(TextView) layout.findViewById(R.id.push_settings_title);
		settingsTitle.setText(Config.getString(Defines.LANG, "label.push_notification_settings"));
		
		TextView categoriesTitle =(TextView) layout.findViewById(R.id.push_categories);
		categoriesTitle.setText(Config.getString(Defines.LANG, "label.push_categories"));
		
		TextView categoriesDescription =(TextView) layout.findViewById(R.id.push_categories_description);
		categoriesDescription.setText(Config.getString(Defines.LANG, "text.push_categories_description"));
		
		TextView quietTimeTitle =(TextView) layout.findViewById(R.id.push_quiet_time);
		quietTimeTitle.setText(Config.getString(Defines.LANG, "label.push_quiet_time"));
		
		TextView quietTimeDescription =(TextView) layout.findViewById(R.id.push_quiet_time_description);
		quietTimeDescription.setText(Config.getString(Defines.LANG, "text.push_quiet_time_description"));
		
		
		TextView notificationTypeTitle =(TextView) layout.findViewById(R.id.push_notification_type);
		notificationTypeTitle.setText(Config.getString(Defines.LANG, "label.push_notification_type"));
		
		TextView notificationTypeDescription =(TextView) layout.findViewById(R.id.push_notification_type_description);
		notificationTypeDescription.setText(Config.getString(Defines.LANG, "text.push_notification_type_description"));

		View soundEnableView = layout.findViewById(R.id.sound_enable); 
		soundEnabled =	(CheckBox) soundEnableView;
		vibrateEnabled =	(CheckBox) layout.findViewById(R.id.vibrate_enabled); 
		quietTimeEnabled =	(CheckBox) layout.findViewById(R.id.quiet_time_enabled); 
		messageView =(TextView) layout.findViewById(R.id.push_preferences_message);
		startTime =(TimePicker) layout.findViewById(R.id.start_time); 
		endTime =(TimePicker) layout.findViewById(R.id.end_time); 
		
		((TextView)layout.findViewById(R.id.sound_enable_text)).setText(Config.getString(Defines.LANG, "label.push_sound"));
		((TextView)layout.findViewById(R.id.vibrate_enable_text)).setText(Config.getString(Defines.LANG, "label.push_vibrate"));
		((TextView)layout.findViewById(R.id.quiet_time_enabled_text)).setText(Config.getString(Defines.LANG, "label.push_quiet_time"));
		((TextView)layout.findViewById(R.id.quiet_time_from)).setText(Config.getString(Defines.LANG, "label.from"));
		((TextView)layout.findViewById(R.id.quiet_time_to)).setText(Config.getString(Defines.LANG, "label.to"));
		
		// Both pickers follow the device's 12/24-hour setting.
		startTime.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		endTime.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		
		quietTimeEnabled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PushPreferencesActivity.this.quietTimeSettingsActive(((CheckBox)v).isChecked());
			}
		});
		
		// Must be assigned before quietTimeSettingsActive is called a few lines below, which
		// changes this view's visibility.
		quietTimeLayout = layout.findViewById(R.id.quiet_time_layout);
		
		soundEnabled.setChecked(prefs.isSoundEnabled());
		vibrateEnabled.setChecked(prefs.isVibrateEnabled());
		
		boolean isQuietTimeEnabled = prefs.isQuietTimeEnabled();
		quietTimeEnabled.setChecked(isQuietTimeEnabled); 
		quietTimeSettingsActive(isQuietTimeEnabled);
		
		// Null when no interval is stored, leaving the pickers at their defaults; otherwise only
		// hour and minute are used, so a stored 22:30 to 07:00 sets the pickers to 22:30 and 07:00
		// whatever the stored dates.
		Date[]interval =prefs.getQuietTimeInterval();
		if(interval!=null){
			startTime.setCurrentHour(interval[0].getHours());
			startTime.setCurrentMinute(interval[0].getMinutes());
			
			endTime.setCurrentHour(interval[1].getHours());
			endTime.setCurrentMinute(interval[1].getMinutes());
		}
		// The category container is created in code, filled by updateCategories and then appended
		// to the XML's categories section further down.
		categoryLayout = new LinearLayout(this);
		categoryLayout.setBackgroundColor(Color.WHITE);
		updateCategories();
		ViewGroup.LayoutParams viewGroupParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		categoryLayout.setLayoutParams(viewGroupParams);
		categoryLayout.setOrientation(LinearLayout.VERTICAL);
		
		 ok = (Button) layout.findViewById(R.id.push_preferences_ok);
		 ok.setOnClickListener(this);
		 
		 // A missing key reads as false, so with neither extra set the registration text and
		 // Register button appear.
		 boolean wasShowed = getIntent().getExtras().getBoolean(UID_FOR_SHOWED); 
		 boolean update = getIntent().getExtras().getBoolean(UID_FOR_UPDATED); 
		 setText(wasShowed,update);			
		 
		 LinearLayout categoriesLayout=(LinearLayout) layout.findViewById(R.id.push_layout_categories);
		 categoriesLayout.addView(categoryLayout);
		 
		 
		 ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		 
		 return layout;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Skipped when finishing, so the flag only marks a move to the background.
		if (!isFinishing())
			{
				paused =true;
			}
	}
	

	/**
	 * The quiet interval is written only while quiet time is checked; unchecking it keeps the
	 * previously stored interval.
	 */
	public void save(){
		boolean isQuietTimeEnabledInActivity = quietTimeEnabled.isChecked();
		prefs.setSoundEnabled(soundEnabled.isChecked());
		prefs.setVibrateEnabled(vibrateEnabled.isChecked());
		prefs.setQuietTimeEnabled(isQuietTimeEnabledInActivity);
		if (isQuietTimeEnabledInActivity)
		{
			// Only hour and minute come from the pickers; the date, seconds and milliseconds are
			// those of the current moment.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.HOUR_OF_DAY, startTime.getCurrentHour());
			cal.set(Calendar.MINUTE, startTime.getCurrentMinute());
			Date startDate = cal.getTime();
			
			cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.HOUR_OF_DAY, endTime.getCurrentHour());
			cal.set(Calendar.MINUTE, endTime.getCurrentMinute());
			Date endDate = cal.getTime();
			
			prefs.setQuietTimeInterval(startDate, endDate);
		}
		subscribe();
		
	}
	
	/**
	 * The sorted set holds the ids of checked categories only, so unchecked ones drop out and an
	 * all-off list sends an empty set; the same set goes to the push tags, then the SQLite helper,
	 * then the message connection.
	 */
	private void subscribe(){
		if(this.subscriptionButtons!=null){
			TreeSet<String> tags =new TreeSet<String>();
			for(ToggleButton categoryButton :subscriptionButtons){
				if(categoryButton.isChecked()){
					tags.add((String)categoryButton.getTag());
				}
			}
			PushManager.shared().setTags(tags);
			
			PushMessagingSQLiteHelper.getInstance().subscribeCategories(tags);
			PushMessageConnection.getInstance().subscribeCategories();
		}
	}

	
	/**
	 * The button defaults to Update; before the first showing it reads Register with the
	 * registration text, after an update the updated text appears, and otherwise, e.g. wasShowed
	 * true and update false, the message is hidden.
	 */
	public void setText(boolean wasShowed,boolean update) {
		messageView.setVisibility(View.VISIBLE);
		ok.setText(Config.getString(Defines.LANG, "label.update"));
		if(!wasShowed){
			messageView.setText(Config.getString(Defines.LANG, "text.push_notification_registration"));  
			ok.setText(Config.getString(Defines.LANG, "label.register"));
		}else if(update){
			messageView.setText(Config.getString(Defines.LANG, "text.push_categories_updated"));
		} else{
			messageView.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Clears and rebuilds the rows each call; with a null or empty list the container stays empty
	 * and subscriptionButtons keeps its previous array.
	 */
	public void updateCategories(){
		categoryLayout.removeAllViews();
		PushCategory category;
		ArrayList<PushCategory> categories= PushMessagingSQLiteHelper.getInstance().getAllCategories();
		if(categories!=null&&!categories.isEmpty()){
			int size =categories.size();
			subscriptionButtons =new ToggleButton[size];
				
			for(int i=0;i<size;i++){	
				// Every row but the first gets a one-pixel black line above it, so three
				// categories give two separators.
				if(i>0){
					// one-pixel separator line between categories
					LinearLayout.LayoutParams separatorFill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					separatorFill.weight = 1.0f;
					View view =new View(this);
					view.setBackgroundColor(Color.BLACK);
					separatorFill.height = 1;
					separatorFill.width = ViewGroup.LayoutParams.MATCH_PARENT;
					categoryLayout.addView(view,separatorFill);
				}
				LinearLayout nameLayout = new LinearLayout(this);
				nameLayout.setOrientation(LinearLayout.HORIZONTAL);
			
				category =categories.get(i);
				
				
				LinearLayout.LayoutParams textFill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				textFill.weight = 1.0f;
				
				textFill.width = ViewGroup.LayoutParams.MATCH_PARENT;
				
				TextView title = new TextView(this);
				title.setTextColor(Color.BLACK);
				title.setSingleLine(false);
				// New categories get a green prefix label before their name.
				if(category.isNew){
					title.setText(Html.fromHtml("<font color='#00ff00'>"+Config.getString(Defines.LANG,"label.new")+"</font> "+category.label));
				}else{
					title.setText(category.label);
				}
		
				// The title takes weight 1 and fills the row while the toggle keeps weight 0 and
				// its wrapped width, pushing the toggle to the right edge.
				textFill.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				
				nameLayout.addView(title, textFill);
				
				ToggleButton button =new ToggleButton(this);
				subscriptionButtons[i]=button;	
				button.setTag(category.id);
				button.setTextOff("OFF");
				button.setTextOn("ON");
				button.setChecked(category.subscribed);
				
				LinearLayout.LayoutParams buttonFill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				buttonFill.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				buttonFill.gravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				buttonFill.weight=0;
				nameLayout.addView(button,buttonFill);
				
				categoryLayout.addView(nameLayout);
			}
			// Requests a redraw from any thread after the rows change.
			categoryLayout.postInvalidate();	
		}
	}
	
	/**
	 * Reads "hours:minutes" strings from the reader config, enables quiet time with that interval
	 * and records the "updated" flag; if either string does not match or any exception is thrown,
	 * nothing is marked, so the next call tries again. "22:00" and "7:05" give 22:00 and 07:05 on
	 * today's date.
	 */
	public static synchronized void updateQuietTime(Context context){
		SharedPreferences settings = context.getSharedPreferences(PUSH_MESSAGING_SLEEP_TIME_PREFERENCE_NAME, Context.MODE_PRIVATE);
		boolean updated = settings.getBoolean("updated", false);
		if(!updated){
			try {
			
				String from = Config.getString("reader", "push_messaging.notifications.quiet_from");
				String to = Config.getString("reader", "push_messaging.notifications.quiet_to");
					
				// matches() needs the whole string to fit, so surrounding spaces or a seconds part
				// make it fail.
				Pattern pattern = Pattern.compile("(\\d+):(\\d+)");
					
				Matcher matcher = pattern.matcher(from);
				if(matcher.matches()){
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
					cal.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
					Date startDate = cal.getTime();
					
					matcher = pattern.matcher(to);
					if(matcher.matches()){
						cal = Calendar.getInstance();
						cal.setTime(new Date());
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
						cal.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
						Date endDate = cal.getTime();
						
						PushPreferences prefs = PushManager.shared().getPreferences();
						prefs.setQuietTimeEnabled(true);
						prefs.setQuietTimeInterval(startDate, endDate);
						// The flag is committed only after both times were stored in
						// PushPreferences.
						settings.edit().putBoolean("updated", true).commit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Marked as showing as soon as the activity is created.
		synchronized (sync) {
			showing=true;
		}
		
		// Window features must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		// The configured quiet time is taken over once, before the preferences are shown.
		updateQuietTime(this);
		RelativeLayout layout =init();
		setContentView(layout);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Rebuilt on each start so categories added meanwhile appear; the new flags are cleared
		// afterwards, so the green label shows on this pass and not on the next.
		updateCategories();
		PushMessagingSQLiteHelper.getInstance().clearNewFlag();
		// Delayed 50 ms so the scroll back to the top runs after the rebuilt views have been laid
		// out.
		layout.postDelayed(new Runnable() { 
	        public void run() { 
				ScrollView sView =(ScrollView) layout.findViewById(R.id.push_scrollview);
				sView.scrollTo(0, 0);
	        } 
		}, 50); 
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Shared exit path for OK and back: clears showing, returns RESULT_OK with an empty intent,
	 * sets Reader.afterResultIntent, restarts the download if the screen had been paused, then
	 * finishes.
	 */
	private void disableActivity() {
		synchronized (sync) {
			showing=false;
		}
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		
		Reader.afterResultIntent = true;
		if(paused){
			PushMessageConnection.getInstance().startDownload();
			paused = false;
		}
		finish();
	}
	

	/**
	 * Reads the static flag under the same lock that onCreate and disableActivity use to write it.
	 */
	public static synchronized boolean isShowing(){
		boolean res=false;
		synchronized (sync) {
			res=showing;
		}
		return res;
	}
	
	@Override
	public void onClick(View v) {
		save();
		disableActivity();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			isHandled = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK){
			disableActivity();
			isHandled = true;
		}
		else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}
	
}
