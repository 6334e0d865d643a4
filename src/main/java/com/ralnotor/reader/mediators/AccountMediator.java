/*
 * Shows the account screen: email and logout for login or subscription builds, subscription start
 * and expiry, the last update time, and a check-for-updates button. lowLevelJump handles only the
 * link mapped to the "account" bookmark. While registration is required, it opens the registration
 * dialog with this object as both dismiss and registration listener, and leaves the jump
 * unhandled. Dismissing that dialog refreshes the view, and a successful registration posts a new
 * jump to the account link. Registration data is a JSON row in USER_REGISTRATION_DATA whose
 * "response" object holds start_date and num_days. The view and its scroll wrapper are built once
 * per context and dropped by contextReset, while refreshView fills them again on each visit.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.ui.components.views.registration.RegistrationInfo;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;
import com.ralnotor.reader.views.AlertFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountMediator extends Mediator implements SizeChangeListener, DialogInterface.OnDismissListener, RegistrationView.RegistrationListener {
	public static final String ACCOUNT_BOOKMARK_NAME = "account";
	
	private Manager manager;
	private ScrollView scrollView;
	private View accountView;
	/**
	 * Maps bookmark names to vertex ids; the "account" entry and the check-for-updates entry are
	 * both read from it.
	 */
	private Hashtable<String, Integer> linksMap;
	
	public AccountMediator(Manager manager, Hashtable<String, Integer> linksMap) {
		this.manager = manager;
		manager.addSizeChangeListener(this);
		this.linksMap = linksMap;
	}

	@Override
	public void contextReset() {
		accountView = null;
		scrollView = null;
	}

	@Override
	public void init() {
		
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState state) {
		// Only the id stored under the "account" bookmark is handled; every other link falls
		// through to other mediators.
		if(link.getId() != linksMap.get(ACCOUNT_BOOKMARK_NAME)) return false;
		
		if (RegistrationView.isRegistrationRequired()) {
			manager.getContext().optionalRegistration(this, this, false);
			// The jump is marked exclusive but returns false, so the account screen itself is not
			// shown until registration succeeds and the jump runs again.
			state.exclusive = true;
			return false;
		}
		
		state.handled = true;
		refreshView();
		manager.setView(getScrollView(), ViewPosition.EXPAND);
		manager.setHistoryName("Account");
		return true;
	}
	
	private View getAccountView() {
		if(accountView == null) {
			// Inflated without a parent; getScrollView adds it to the scroll view afterwards.
			accountView = manager.getContext().getLayoutInflater().inflate(R.layout.account, null);
			Button button = (Button) accountView.findViewById(R.id.check_for_updates);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A click while an update is already running does nothing; otherwise it jumps
					// to the check-for-updates bookmark.
					if(!CDS.getInstance().isUpdating()) {
						JumpLink link = new JumpLink(CGDB.getInstance(), linksMap.get(UpdateMediator.CHECK_FOR_UPDATES_BOOKMARK));
						Manager.getInstance().jump(link, false);
					}
				}
			});
			
			Button logout = (Button) accountView.findViewById(R.id.logout);
			logout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Asks before logging out: "yes" calls logout, and "no" has no message
					// attached, so it only closes the dialog.
					AlertDialog dialog = AlertFactory.getFactory(Manager.getInstance().getContext()).create();
					dialog.setMessage(Config.getString(Defines.LANG, "text.logout_confirm"));
					dialog.setButton(Config.getString(Defines.LANG, "label.yes"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					});
					dialog.setButton2(Config.getString(Defines.LANG, "label.no"), (Message)null);
					// The dialog is not shown while Config reports an error.
					if(!Config.isError()) dialog.show();
				}
			});
			
		}
		
		return accountView;		
	}
	
	/**
	 * Stored registration is cleared before jumping to the default link and opening registration,
	 * so the registration screen starts with no saved user.
	 */
	private void logout() {
		clearRegistrationData();
		Manager.getInstance().jump(Config.getDefaultLink());
        Manager.getInstance().getContext().registration();
	}
	
	private ScrollView getScrollView() {
		if(scrollView == null) {
			scrollView = new ScrollView(manager.getContext());
			scrollView.addView(getAccountView());
		}
		return scrollView;
	}
	
	private void refreshView() {
		getAccountView();
		
		// Subscription builds are those whose reader type is "Paid Subscription"; both these and
		// login builds use the short form with email and logout.
		boolean subscriptionRequired = Config.getString("reader", "type").equals("Paid Subscription");
		boolean shortRegistrationForm = Config.isLogin() || subscriptionRequired;
		
		if(shortRegistrationForm) {
			RegistrationInfo info = new RegistrationInfo(manager.getContext());
            info.load();
            
            // The email, my-account and logout rows are shown only when stored registration info
            // has an email; otherwise they are hidden.
            if(info.email!=null) {
            	((TextView)accountView.findViewById(R.id.account_email_label)).setText(Html.fromHtml(Config.getString(Defines.LANG, "label.email_address")));
            	((TextView)accountView.findViewById(R.id.my_account)).setText(Html.fromHtml(Config.getString(Defines.LANG, "label.my_account")));
            	((TextView)accountView.findViewById(R.id.logout)).setText(Html.fromHtml(Config.getString(Defines.LANG, "label.logout")));
            	
            	((TextView)accountView.findViewById(R.id.account_email)).setText(info.email);
            	
            	info.close();
            	accountView.findViewById(R.id.email_field).setVisibility(View.VISIBLE);
            	accountView.findViewById(R.id.my_account).setVisibility(View.VISIBLE);
            	accountView.findViewById(R.id.logout).setVisibility(View.VISIBLE);
            } else {
            	accountView.findViewById(R.id.email_field).setVisibility(View.GONE);
            	accountView.findViewById(R.id.my_account).setVisibility(View.GONE);
            	accountView.findViewById(R.id.logout).setVisibility(View.GONE);
            }
		} else {
			accountView.findViewById(R.id.email_field).setVisibility(View.GONE);
			accountView.findViewById(R.id.my_account).setVisibility(View.GONE);
			accountView.findViewById(R.id.logout).setVisibility(View.GONE);
		}
		
		// Subscription rows show only in subscription builds that have a stored registration row;
		// a missing start date leaves both date fields unset.
		if(subscriptionRequired) {
			JSONObject json = getRegistrationInfo();
			if(json!=null) {
				Date start = getStartDate(json);
				Date end = getEndDate(json, start);
				((TextView)accountView.findViewById(R.id.subscription)).setText(Html.fromHtml(Config.getString(Defines.LANG, "label.subscription")));
				((TextView)accountView.findViewById(R.id.started_label)).setText(Html.fromHtml(Config.getString(Defines.LANG, "label.started")));
				if(start!=null) {
					((TextView)accountView.findViewById(R.id.started)).setText(getDate(start, false));
				}
				
				((TextView)accountView.findViewById(R.id.expires_label)).setText(Html.fromHtml(Config.getString(Defines.LANG, "label.expires")));
				if(end!=null) {
					((TextView)accountView.findViewById(R.id.expires)).setText(getDate(end, true));
				}
				accountView.findViewById(R.id.subscription_field).setVisibility(View.VISIBLE);
				accountView.findViewById(R.id.subscription).setVisibility(View.VISIBLE);
			} else {
				accountView.findViewById(R.id.subscription_field).setVisibility(View.GONE);
				accountView.findViewById(R.id.subscription).setVisibility(View.GONE);
			}
		} else {
			accountView.findViewById(R.id.subscription_field).setVisibility(View.GONE);
			accountView.findViewById(R.id.subscription).setVisibility(View.GONE);
		}
		
		
		
		// The update labels and the button text are refreshed on every visit, whatever the build
		// type.
		TextView text = ((TextView)accountView.findViewById(R.id.last_update_label));
		text.setText(Html.fromHtml(Config.getString(Defines.LANG, "label.last_update")));
		
		text = ((TextView)accountView.findViewById(R.id.updates));
		text.setText(Html.fromHtml(Config.getString(Defines.LANG, "label.updates")));
		
		text = ((TextView)accountView.findViewById(R.id.last_update));
		text.setText(getLastUpdateDate());
		
		Button button = (Button) accountView.findViewById(R.id.check_for_updates);
		button.setText(Html.fromHtml(Config.getString(Defines.LANG, "label.check_for_updates")));
	}

	@Override
	public void buttonSizeChanged(int buttonSize) {}

	@Override
	public void sizeChanged(int arg0, int arg1) {
		// The relayout is delayed by 50 ms after a size change rather than done at once.
		getAccountView().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getAccountView().requestLayout();
			}
		}, 50);
	}
	
	/**
	 * Returns the first column of the first row parsed as JSON, or null when the table is empty or
	 * anything throws, a parse failure included. The finally block ends the transaction and closes
	 * the cursor, database and helper on every path, the early return included.
	 */
	public static JSONObject getRegistrationInfo() {
		SQLiteOpenHelper hlp = RegistrationDBHelper.createInstance();
		SQLiteDatabase db = hlp.getReadableDatabase();
		Cursor cur = null;
		db.beginTransaction();
		try {
			cur = db.rawQuery("SELECT * FROM USER_REGISTRATION_DATA", null);
			if(cur!=null && cur.moveToFirst()) {
				db.setTransactionSuccessful();
				return new JSONObject(cur.getString(0));
			}
			db.setTransactionSuccessful();
		} catch (Exception e1) {
			
		} finally {
			try {
				if(cur!=null) {
					cur.close();
				}
			} catch (Exception e) {
				
			}
			db.endTransaction();
			db.close();
			hlp.close();
		}
		return null;
	}
	
	/**
	 * Clears both stores: the fields kept by RegistrationInfo, and every row of the registration
	 * table.
	 */
	public static void clearRegistrationData() {
		RegistrationInfo info = new RegistrationInfo(Manager.getInstance().getContext());
		info.clear();
		info.save();
		info.close();
		
		SQLiteOpenHelper hlp = RegistrationDBHelper.createInstance();
		SQLiteDatabase db = hlp.getReadableDatabase();
		
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM USER_REGISTRATION_DATA");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			hlp.close();
		}
	}
	
	/**
	 * start_date must fully match three digit groups read as year, month and day; anything else
	 * gives null. The month is 1-based in the string and 0-based for GregorianCalendar, so 3
	 * becomes 2, which is March.
	 */
	public static Date getStartDate(JSONObject json) {		
		try {
			String dateStr = json.getJSONObject("response").getString("start_date");
			Pattern pattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)");
			if(dateStr!=null) {				
				Matcher matcher = pattern.matcher(dateStr);
				if (matcher.matches()) {
					int year = Integer.parseInt(matcher.group(1));
					int month = Integer.parseInt(matcher.group(2)) - 1;
					int day = Integer.parseInt(matcher.group(3));

					GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, day);
					return gregorianCalendar.getTime();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Date getEndDate(JSONObject json, Date startDate) {	
		// Without a start date there is no end date.
		if(startDate==null) return null;
		try {
			int subscriptionLength = json.getJSONObject("response").getInt("num_days");
			// The cast to long comes before the multiplication: 30 days gives 2,592,000,000 ms,
			// which is more than the int maximum of 2,147,483,647.
			long subscriptionLengthMillis = (long)subscriptionLength * 1000 * 3600 * 24;
			return new Date(startDate.getTime() + subscriptionLengthMillis);
		} catch (JSONException e) {}
		return null;		
	}
	
	private String getLastUpdateDate() {
		SharedPreferences prefs = Manager.getInstance().getApplicationContext().getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
		long date = prefs.getLong(CDS.UPDATE_DATE, 0);
		
		// A stored 0, the default, means no update has been recorded, and null is returned.
		if(date==0) return null;
		
		Locale locale = Locale.getDefault();
		// Uses the 24-hour clock with the month spelled out in the device's default locale.
		SimpleDateFormat format = new SimpleDateFormat("H:mm:ss MMMM d, yyyy", locale);
		return format.format(new Date(date));
	}
	
	private String getDate(Date date, boolean highlightExpired) {
		if(date==null) return "";
		// When highlightExpired is set, a date in the past is replaced by the localized "expired"
		// label; only the expiry date asks for this.
		if(highlightExpired && date.before(new Date())) return Config.getString(Defines.LANG, "label.expired");
		Locale locale = Locale.getDefault();
		SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", locale);
		return format.format(date);
	}

	/**
	 * Called when the registration dialog closes, so the account screen shows any data it saved.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		refreshView();
	}

	@Override
	public void onRegistrationSuccessful() {
		// The jump is posted to the context's handler, so it runs later from the handler's queue
		// rather than inside this callback.
		manager.getContext().handler.post(new Runnable() {
			@Override
			public void run() {
				manager.jump(new JumpLink(CGDB.getInstance(), linksMap.get(ACCOUNT_BOOKMARK_NAME)));
			}
		});
	}

	@Override
	public void onRegistrationFailed() {
		
	}
}
