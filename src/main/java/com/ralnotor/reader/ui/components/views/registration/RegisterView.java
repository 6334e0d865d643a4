/*
 * Shows a product registration form (email, password, first and last name, plus the fields added
 * by MPRRegistrationView) and runs registration and login on a background thread. Pressing OK
 * copies the fields into RegistrationInfo, checks them, saves them, shows a wait dialog and starts
 * run(). run() posts the request; once the server returns a user id, it calls login() on the same
 * thread, and login() stores the returned license. The worker never touches views directly: every
 * UI change is posted through handler. currentBackJob is the shared cancellation token, checked
 * between steps so that a cancelled or replaced job stops early.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterView extends LinearLayout implements View.OnClickListener,Runnable {
	private Context context;
	private RegistrationInfo registrationInfo;
	private boolean validationInfo;
	private EditText emailField;
	private EditText passwordField;
	private EditText firstNameField;
	private EditText lastNameField;
	private Button okButton;
	private Button cancelButton;
	private TextView fieldLabels[];
	private String wrongRequiredInformation="Please provide information for all required fields to complete product registration.";
	private String wrongPassword="Passwords must be alphanumeric (no special characters) between 5 and 20 characters long";
	private String  inProgress="Connecting...";
	private String registrationTitle;
	private AlertDialog wait;
	private RegistrationView registrationView;
	/**
	 * The worker allowed to keep going. Every background step compares it with
	 * Thread.currentThread() and returns on a mismatch, so clearing or replacing it cancels a job
	 * at its next check without interrupting a request already in flight.
	 */
	private Thread currentBackJob;
	/**
	 * Created in the constructor, so it posts to the thread that built the view; the worker sends
	 * every view update through it.
	 */
	private Handler handler;
	private MPRRegistrationView mprRegistrationView;
	private boolean postDataOnDisplay;
	
	public RegisterView(Context context,RegistrationInfo details,RegistrationView registrationView){
		super(context);
		this.context=context;

		registrationInfo=details;
		this.registrationView = registrationView;
		this.handler = new Handler();
		// Loads the stored values before createView(), so the fields open prefilled with the last
		// saved registration.
		details.load();
		// Both buttons must exist before createView(), because createButtonsView() adds these
		// instances and onClick() tells them apart by identity.
		cancelButton = new Button(context);
		cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
		cancelButton.setOnClickListener(this);
		okButton = new Button(context);
		okButton.setText(Config.getString(Defines.LANG,"label.register"));
		okButton.setOnClickListener(this);
		createView();

	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures the children first so that the labels' getMeasuredWidth() values are set before
		// setLabelsWidth() reads them. super.onMeasure then measures again with the widened
		// labels.
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
		setLabelsWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	/**
	 * Gives all four labels the widest label's width, so the input fields start in one column. For
	 * example, labels measured at 80, 120, 95 and 100 px all become 120 px.
	 */
	private void setLabelsWidth(){
		int width=0;
		TextView[] array = fieldLabels;
			
			for(int i=0;i<array.length;i++)
			{
				if(array[i].getMeasuredWidth() > width)
				{
					width = array[i].getMeasuredWidth();
				}
			}
			
		for(int i=0;i<array.length;i++)
		{
			array[i].setWidth(width);
		}
		
	}
	private void createView(){
		this.setOrientation(LinearLayout.VERTICAL);
		//Title
		TextView richTextField = new TextView(context);
		richTextField.setText(registrationTitle);
		richTextField.setTextColor(Color.WHITE);
		this.addView(richTextField);
		// The label order from getLabels() is fixed: index 0 is email, 1 password, 2 first name
		// and 3 last name. The rows below depend on it.
		fieldLabels = getLabels();

		LinearLayout layoutEmail = new LinearLayout(context);
		emailField=getHorizontalField(layoutEmail, registrationInfo.email, fieldLabels[0], 150);
		emailField.setInputType(   InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
		layoutEmail.setGravity(Gravity.CENTER);
		this.addView(layoutEmail);
		
		LinearLayout passwordLayout = new LinearLayout(context);
		passwordField=getPassword(passwordLayout, registrationInfo.password, fieldLabels[1], 150);
		passwordLayout.setGravity(Gravity.CENTER);
		this.addView(passwordLayout);
	
		LinearLayout firstNameLayout = new LinearLayout(context);
		firstNameField=getHorizontalField(firstNameLayout, registrationInfo.firstName, fieldLabels[2], 150);
		firstNameLayout.setGravity(Gravity.CENTER);
		this.addView(firstNameLayout);
		
		LinearLayout lastNameLayout = new LinearLayout(context);
		lastNameField=getHorizontalField(lastNameLayout, registrationInfo.lastName, fieldLabels[3], 150);
		lastNameLayout.setGravity(Gravity.CENTER);
		this.addView(lastNameLayout);
		
		// MPRRegistrationView adds its own rows to this layout between the name fields and the
		// buttons. Later it supplies extra request data and its own validity check.
		mprRegistrationView = new MPRRegistrationView();
		mprRegistrationView.layout(this);
		this.addView(createButtonsView());
	}
	
	private TextView[] getLabels() {
		TextView[] result = new TextView[4];
		result[0]=new TextView(context);	
		result[1]=new TextView(context);
		result[2]=new TextView(context);
		result[3]=new TextView(context);
		String[] text = new String[4];
		text[0]=Config.getString(Defines.LANG, "label.email_address");
		text[1]=Config.getString(Defines.LANG, "label.password");
		text[2]=Config.getString(Defines.LANG, "label.first_name");
		text[3]=Config.getString(Defines.LANG, "label.last_name");
		for (int i = 0; i < result.length; i++) {
			result[i].setText(text[i]);
			result[i].setTextColor(Color.WHITE);
		}
		
		return result;
	}
	private LinearLayout createButtonsView(){
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(okButton);
		buttons.addView(cancelButton);
		buttons.setGravity(Gravity.CENTER);
		return buttons;
	}
	public void run() {
		// Only the thread recorded in currentBackJob may run. A direct call from any other thread,
		// or a run after the dialog's cancel, does nothing.
		if (Thread.currentThread() != currentBackJob){
			return;
		}
				
		RegistrationView.setRegistrationError(false);
		try {
			JSONObject request_body = new JSONObject();
			// The form data goes under "request", giving {"request": {...}}. MPRRegistrationView
			// then adds its own data to the outer object before it is serialized.
			registrationInfo.toJSON(request_body);
			
			JSONObject json_data = new JSONObject();
			json_data.put("request", request_body);

			mprRegistrationView.accumulateData(json_data);
			
			String data = json_data.toString();			
			RegistrationConnection connector = new RegistrationConnection();
			if (currentBackJob != Thread.currentThread()) return;
			
			//check connection type
			if (connector.getConnectionType() == RegistrationConnection.NO_CONNECTION) {
				//no connection
				handler.post(new Runnable() {
					@Override
					public void run() {
						registrationView.getRegInformation().setText(Config.getString(Defines.LANG, "error.internet_unavailable"));
						registrationView.getRegInformation().show();		
					}
				});
				
				return;
			}
			
			if (currentBackJob != Thread.currentThread()) return;
			
			// the password is masked in the logged request
			RALNOTORLogger.d("REG DATA", maskedRequest(json_data));
			JSONObject json = connector.post(Config.getString("reader", "account.register_ws"), data);
			RALNOTORLogger.d("REG RESP", json.toString());
		
			if (currentBackJob != Thread.currentThread()) return;
			
			// The loop body runs once, because every path leaves through return or the closing
			// break.
			do{
				if(json != null && !json.has("error"))
				{
					if(json.has("response")){
						JSONObject response = json.getJSONObject("response");
						if(response.has("user_id")){
							// On success, login() runs on this same worker. currentBackJob still
							// matches, so its checks pass, and the finally below dismisses the
							// wait dialog only after login has finished.
							login(registrationInfo.email, registrationInfo.password);
							return;
							
						}
					}
				}
				
				if (currentBackJob != Thread.currentThread()) return;
				
				// Only a 400 with error code DuplicateEmailError is handled on its own: the retry
				// view is shown and the status is reset. Every other response, including a missing
				// user_id, falls through to the failure handling after the try.
				switch(connector.getResponseCode()){
					case 400:
						if(json != null && json.has("error")){
							JSONObject error = json.getJSONObject("error");
							String errorName=error.getString("code");
							if(errorName != null && errorName.equals("DuplicateEmailError")){
								handler.post(new Runnable() {
									@Override
									public void run() {
										registrationView.setView(RegistrationView.VIEW_REGISTER_RETRY);
									}
								});
	
								registrationInfo.status = RegistrationInfo.STATUS_NONE;
								saveInfo();
								return;
							}
						}
						break;
				}
				break;
			}while(true);
		} catch (Exception ex) {
			RALNOTORLogger.e("REGISTER", "Error", ex);
		} finally {
			// Runs on every exit, including the early returns for success, duplicate email and no
			// connection, so the wait dialog always closes.
			handler.post(new Runnable() {
				@Override
				public void run() {
					getWaitDialog().dismiss();
				}
			});
		}

		// Reached after an unhandled response or an exception. The failure status is saved and
		// shown without checking currentBackJob again.
		registrationInfo.status = RegistrationInfo.STATUS_REGISTRATION_FAILED;

		saveInfo();

		RegistrationView.setRegistrationError(true);

		handler.post(new Runnable() {
			@Override
			public void run() {
				registrationView.setNotifyErrorListener(true);
				registrationView.getRegInformation().setText(Config.getString(Defines.LANG, "error.register_server"));
				registrationView.getRegInformation().setError(true);
				registrationView.getRegInformation().show();		
			}
		});
		
		currentBackJob = null;
	}

	/**
	 * Sends the login as a GET whose parameters are all URL-encoded as UTF-8. A response holding a
	 * subscription_id is stored with createLicense() and closes the screen with true. The error
	 * codes UserAuthenticationFailed and NoSubscriptionError switch to their own views. Anything
	 * else, including an exception, ends in the generic server error, unless the job has been
	 * cancelled.
	 */
	public void login(String email, String pass){
		String data = null;
		
		try {
			int platform = Defines.PLATFORM_ID;
			data = Config.getString("reader", "account.login_ws") + "?platform_id=" + URLEncoder.encode(Integer.toString(platform), "UTF-8");
			data = data + "&email=" + URLEncoder.encode(email, "UTF-8");
			data = data + "&password=" + URLEncoder.encode(pass, "UTF-8");
			data = data + "&product_type=" + URLEncoder.encode(Config.getString("reader", "type"), "UTF-8");
			data = data + "&product_distribution=" + URLEncoder.encode(Config.getString("reader", "distribution"), "UTF-8");
			
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_uid = telManager.getDeviceId();
			int product_id = Config.getInt("reader", "product_id");
			
			// A device without telephony has no id, and sends an empty one.
			data = data + "&device_identifier=" + URLEncoder.encode(device_uid == null ? "" : device_uid, "UTF-8");
			data = data + "&product_id=" + URLEncoder.encode(Integer.toString(product_id), "UTF-8");
			
			RegistrationConnection connector = new RegistrationConnection();
			if (currentBackJob != Thread.currentThread()) return;
			
			//check connection type
			if (connector.getConnectionType() == 0) {
				//no connection
				handler.post(new Runnable() {
					@Override
					public void run() {
						registrationView.getRegInformation().setText(Config.getString(Defines.LANG, "error.internet_unavailable"));
						registrationView.getRegInformation().show();		
					}
				});

				return;
			}
			
			if (currentBackJob != Thread.currentThread()) return;

			// the password is masked in the logged request
			RALNOTORLogger.d("REG DATA", data.replaceAll("&password=[^&]*", "&password=***"));
			JSONObject json = connector.get(data);
			RALNOTORLogger.d("REG RESP", json.toString());
			
			if (currentBackJob != Thread.currentThread()) return;
			
			do{
				if(json != null && !json.has("error"))
				{
					if(json.has("response")){
						JSONObject response = json.getJSONObject("response");
						if(response.has("subscription_id")){
							// The whole response text is stored as the license, not just the
							// response object.
							createLicense(json.toString());
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									registrationView.popScreen(true);
								}
							});
							
							return;
						}
					}
				}
				
				if (currentBackJob != Thread.currentThread()) return;
				
				// AUTHENTICATION FAILED
				if(json != null && json.has("error"))
				{
					JSONObject error = json.getJSONObject("error");
					String errorName=error.getString("code");
					if(errorName!=null&&errorName.equals("UserAuthenticationFailed")){
						handler.post(new Runnable() {
							@Override
							public void run() {
								registrationView.setView(4);
							}
						});
						
						registrationInfo.status = 3;
						saveInfo();
						
						return;
					} else
					// NO SUBSCRIPTION FOR USER_ID
					if(errorName!=null&&errorName.compareTo("NoSubscriptionError") == 0){
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								registrationView.setView(6);
							}
						});
						// The status is saved unchanged here, unlike the authentication failure
						// above, which sets it first.
						saveInfo();
						
						return;
					}
				}
				break;
			}while(true);
		} catch (Exception ex) {
			RALNOTORLogger.e("REGISTER", "Error", ex);
		}
		
		// Unlike run(), the failure path checks for cancellation first, so a cancelled login
		// reports no error.
		if (currentBackJob != Thread.currentThread()) return;
		
		registrationInfo.status = 1;
		
		saveInfo();

		RegistrationView.setRegistrationError(true);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				registrationView.setNotifyErrorListener(true);
				registrationView.getRegInformation().setText(Config.getString(Defines.LANG, "error.register_server"));
				registrationView.getRegInformation().setError(true);
				registrationView.getRegInformation().show();		
			}
		});
	}

	/**
	 * Logs in on a background job, as run() does once a registration is accepted: LoginView logs
	 * in through this. The wait dialog shows until the answer is handled.
	 */
	public void startLogin(final String email, final String pass) {
		getWaitDialog().show();
		// currentBackJob is assigned before start(), so the identity checks inside login() see
		// this thread. login() never dismisses the dialog itself, so this finally does.
		currentBackJob = new Thread() {
			public void run() {
				try {
					login(email, pass);
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							getWaitDialog().dismiss();
						}
					});
				}
			}
		};
		currentBackJob.start();
	}

	/**
	 * Works on a copy made by serializing and parsing again, so the request that is actually sent
	 * keeps the password. Any top-level field of "request" whose value equals the password becomes
	 * "***". For example, {"request":{"pw":"abc12","name":"Al"}} is logged as
	 * {"request":{"pw":"***","name":"Al"}}.
	 */
	private String maskedRequest(JSONObject json_data) throws JSONException {
		JSONObject logged = new JSONObject(json_data.toString());
		JSONObject body = logged.optJSONObject("request");
		if (body != null && registrationInfo.password != null) {
			JSONArray names = body.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				String name = names.getString(i);
				if (registrationInfo.password.equals(body.opt(name))) {
					body.put(name, "***");
				}
			}
		}
		return logged.toString();
	}

	private void createLicense(String license) {
		// The delete and the insert share one transaction. If the insert throws, endTransaction()
		// rolls back without setTransactionSuccessful(), so the old rows stay. The exception then
		// propagates to login()'s catch, so the listener is only ever told true.
		SQLiteOpenHelper hlp = RegistrationDBHelper.createInstance();
		SQLiteDatabase registration =  hlp.getWritableDatabase();
		registration.beginTransaction();
		boolean registrationSuccessful = false;

		try {
			registration.execSQL("DELETE FROM USER_REGISTRATION_DATA");
			registration.delete("USER_REGISTRATION_DATA", null, null);
			
			registration.execSQL("INSERT INTO USER_REGISTRATION_DATA VALUES (?)",
					new Object[] {license});

			registration.setTransactionSuccessful();

			registrationSuccessful = true;
		} finally {
			registration.endTransaction();
			hlp.close();
		}
		registrationView.notifyRegistrationListener(registrationSuccessful);
	}

	public void onClick(View v) {
		if(v==okButton){	
			// Must run first: checkRegisterInfo() reads registrationInfo, not the fields.
			fillRegisterInfo();
			String email = emailField.getText().toString();
			if(checkRegisterInfo() && mprRegistrationView.isValid()){
				if(!LoginView.checkEmail(email)){
					registrationView.getRegInformation().setText(Config.getString(Defines.LANG, "error.invalid_email"));
					registrationView.getRegInformation().show();
				}else{
					if(!checkPassword()){
						registrationView.getRegInformation().setText(wrongPassword);
						registrationView.getRegInformation().show();	
					}else{
						// A failing save is only printed, so registration still starts.
						try{
							saveInfo();
						}catch(Throwable t){
							t.printStackTrace();
						}
						this.getWaitDialog().show();
						// Replacing currentBackJob also cancels any earlier worker still running,
						// since its identity checks now fail.
						currentBackJob = new Thread(this);
						currentBackJob.start();
						
					}
				}
			}else{
				registrationView.getRegInformation().setText(wrongRequiredInformation);
				registrationView.getRegInformation().show();	
			}
		}else if(v==cancelButton){
			registrationView.popScreen(false);
		}
	}
	
	/**
	 * MPR registration needs 5 to 20 characters; otherwise any non-empty password passes. For
	 * example, "abcd" fails under MPR (4 < 5) but passes otherwise.
	 */
	private boolean checkPassword() {
		String password = passwordField.getText().toString();
		
		return mprRegistrationView.isMPRRegistration() ? (password.length() >= 5 && password.length() <= 20) : password.length() > 0;
	}
	private void fillRegisterInfo(){
		registrationInfo.email = emailField.getText().toString();
		registrationInfo.password = passwordField.getText().toString();
		registrationInfo.firstName = firstNameField.getText().toString();
		registrationInfo.lastName = lastNameField.getText().toString();
	}
	
	private void saveInfo(){
		registrationInfo.save();
	}
	
	/**
	 * Each of the four values must be non-null and non-empty. Whitespace-only values pass.
	 */
	private boolean checkRegisterInfo(){
		if((registrationInfo.email==null)||(registrationInfo.email.length()==0)){
			return false;
		}
		if((registrationInfo.password==null)||(registrationInfo.password.length()==0)){
			return false;
		}
		if((registrationInfo.firstName==null)||(registrationInfo.firstName.length()==0)){
			return false;
		}
		if((registrationInfo.lastName==null)||(registrationInfo.lastName.length()==0)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * The cancel button clears currentBackJob instead of stopping the thread. The worker notices
	 * at its next identity check, while a network call already under way still completes.
	 */
	private class WaitDialogWithCancel extends AlertDialog.Builder{
		WaitDialogWithCancel(Context context,String text) {
			super(context);
			this.setMessage(text);
			this.setNegativeButton(Config.getString(Defines.LANG, "label.cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					currentBackJob = null;
					dialog.dismiss();
				}	
			}).create();
		}
	}
	
	private EditText getPassword(LinearLayout horizon,String text,TextView connect,int width){
		if(horizon==null){
			return null;	
		}
		horizon.addView(connect);
		EditText password=null;
		password = new EditText(context);
		password.setInputType(InputType. TYPE_TEXT_VARIATION_PASSWORD);
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// With weight 1 after the label, the field takes the row width that remains next to the
		// label.
		password.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		password.setLines(1);
		password.setWidth(width);
		password.setText(text);
		horizon.addView(password);
		
		return password;
		
	}
	
	/**
	 * Adds the label first and then a one-line field in the same row. It returns null without
	 * adding anything when no row is given.
	 */
	private EditText getHorizontalField(LinearLayout horizon,String text,TextView connect,int width){
		if(horizon==null){
			return null;	
		}
		
		horizon.addView(connect);
		EditText field=null;
		field = new EditText(context);
		field.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		field.setLines(1);
		field.setWidth(width);
		field.setText(text);
		horizon.addView(field);
		
		return field;
		
	}
	/**
	 * Created lazily once and reused, so every show() and dismiss(), from either the UI or posted
	 * runnables, acts on the same dialog.
	 */
	private AlertDialog getWaitDialog(){
		if(this.wait==null){
			this.wait = new WaitDialogWithCancel(context, inProgress).create();	
		}
		return wait;
	}
	public boolean isValidationInfo() {
		return validationInfo;
	}
	/** Whether the stored registration is posted again as soon as the view is shown. */
	public void setPostDataOnDisplay(boolean postDataOnDisplay) {
		this.postDataOnDisplay = postDataOnDisplay;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (postDataOnDisplay) {
			// The flag is cleared before the simulated OK press, so attaching again does not post
			// again. The press uses the values prefilled from the stored registration.
			postDataOnDisplay = false;
			onClick(okButton);
		}
	}
}
