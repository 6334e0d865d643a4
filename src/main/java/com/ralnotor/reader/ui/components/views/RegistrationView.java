/*
 * Runs the registration flow in a single Android Dialog whose content is swapped among lazily
 * created screens: choose, login, register, two retry screens and no-subscription. Each screen is
 * wrapped once in a ScrollView. The constructor picks the first screen from Config and the stored
 * RegistrationInfo. setView switches screens, and popScreen closes the dialog with a validation
 * result. While shown, the instance listens to Manager for size changes and re-shows the dialog
 * when one arrives. A nested error dialog routes its dismissal into onDismiss, which can report
 * failure to the RegistrationListener or close the whole flow.
 */
package com.ralnotor.reader.ui.components.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.views.registration.ChooseView;
import com.ralnotor.reader.ui.components.views.registration.LoginRetryView;
import com.ralnotor.reader.ui.components.views.registration.LoginView;
import com.ralnotor.reader.ui.components.views.registration.NoSubscriptionView;
import com.ralnotor.reader.ui.components.views.registration.RegisterView;
import com.ralnotor.reader.ui.components.views.registration.RegistrationInfo;
import com.ralnotor.reader.ui.components.views.registration.RegistrationRetryView;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.concurrent.Semaphore;

public class RegistrationView implements SizeChangeListener, DialogInterface.OnDismissListener{

	/**
	 * Screen ids used by the setView switch. An id not listed here leaves the content unchanged,
	 * and a negative id makes setView recompute the starting screen.
	 */
	public static final int VIEW_CHOOSE = 1;
	public static final int VIEW_LOGIN = 2;
	public static final int VIEW_REGISTER = 3;
	public static final int VIEW_LOGIN_RETRY = 4;
	public static final int VIEW_REGISTER_RETRY = 5;
	public static final int VIEW_NO_SUBSCRIPTION = 6;
	
	/**
	 * Readable aliases for the boolean that popScreen stores and isValidationInfo returns.
	 */
	public static final boolean VALIDATION_INVALID = false;
	public static final boolean VALIDATION_VALID = true;
	
	/**
	 * Set only by getStartingView after a stored failure. It reaches the login and register
	 * screens only when they are first created, so a later change does not affect a screen that
	 * already exists.
	 */
	private boolean postData = false;
	
	//controls
	private Dialog dialog;
	/**
	 * Created on demand by their getters and kept for the life of this instance, so returning to a
	 * screen shows the same object.
	 */
	private LoginView loginView;
	private RegisterView registerView;
	
	//screens
	private ChooseView chooseView;
    
    private LoginRetryView loginRetryView;
    private RegistrationRetryView registerRetryView;
    private NoSubscriptionView noSubscriptionView;
    
	
	/**
	 * The screen last placed in the dialog. It is cleared at the start of every setView call.
	 */
	private View selectedView;
	
	//Context
	private Context context;
	
	/**
	 * May be null; show replaces it on every call, and each callback checks it before use.
	 */
	private RegistrationListener registrationListener;
	
	//Semaphore that popScreen waits on
	private Semaphore sync;
	
	//validation info
	private boolean validationInfo;

	/**
	 * True from show until popScreen or quietDismiss runs. sizeChanged and quietDismiss act only
	 * while it is set.
	 */
	private boolean visible;
	//current registration view
	private int currentView;
	
	//Registration Error
	private static boolean registrationError = false;
	
	
	public RegistrationView(Context context, DialogInterface.OnDismissListener listener){
		
		this.context = context;	
		
		// Holds one permit. popScreen takes it and returns it at once, so popScreen waits only
		// while other code holds the permit.
		sync = new Semaphore(1);
		
		// Widens the window to the full parent width when the dialog is created.
		dialog = new Dialog(context){
			public void onCreate(Bundle savedInstanceState){
				super.onCreate(savedInstanceState);
				WindowManager.LayoutParams wmlp = getWindow().getAttributes();
				wmlp.width = WindowManager.LayoutParams.FILL_PARENT;
				getWindow().setAttributes(wmlp);
			}
		};
		
		// Detaches a title view if one is found, so the dialog shows no title bar.
		View title = dialog.findViewById(android.R.id.title);
		if (title != null){
			ViewGroup parent = (ViewGroup)title.getParent();
			parent.removeView(title);
		}
		
		if (listener != null)
			dialog.setOnDismissListener(listener);
		
		// Must run before setView, because getStartingView loads this object and the login and
		// register screens receive it.
		registrationInfo = new RegistrationInfo(context);
		
		setView(getStartingView());
		
	}
	public void addInfo(){
		getChooseView().addInfo();
	}
	public boolean isRegisterDialog(DialogInterface d){
		return dialog == d;
	}
	
	private RegistrationInfo registrationInfo;
	
	/**
	 * Chooses the first screen from the stored status. A failed registration opens register and a
	 * failed login opens login. Both set postData and save STATUS_NONE, so the next start falls
	 * through to the choose screen.
	 */
	private int getStartingView(){
		
		int ret = 0;
		if (!Config.isRegistration()){
			ret = VIEW_LOGIN;
		} else {
			registrationInfo.load();
			if (registrationInfo.status == RegistrationInfo.STATUS_REGISTRATION_FAILED){
				ret = VIEW_REGISTER;
				postData = true;
				registrationInfo.status = RegistrationInfo.STATUS_NONE;
				registrationInfo.save();
			} else if (registrationInfo.status == RegistrationInfo.STATUS_LOGIN_FAILED){
				ret = VIEW_LOGIN;
				postData = true;
				registrationInfo.status = RegistrationInfo.STATUS_NONE;
				registrationInfo.save();
			} else {
    		    ret = VIEW_CHOOSE;
			}
		}	
		return ret;
	}
	
	
	/**
	 * Order matters: store the result, mark the dialog hidden, unregister from size changes, then
	 * dismiss, which fires the constructor's listener. registrationInfo is closed last.
	 */
	public void popScreen(boolean validationInfo){
		try {
			sync.acquire();
			sync.release();
		} catch (InterruptedException e){
		}
		
		this.validationInfo = validationInfo;
		
		visible = false;
		
		Manager.getInstance().removeSizeChangeListener(this);
		dialog.dismiss();
		registrationInfo.close();
	}
	
	/**
	 * Does nothing while Config reports an error. A null listener is allowed.
	 */
	public void show(RegistrationListener listener){
		if (!Config.isError()){
			Manager.getInstance().addSizeChangeListener(this);
			this.registrationListener = listener;
			visible = true;
			dialog.show();
		}
	}
	
	public void show (){
		show(null);
	}
	
	/**
	 * Clears the dismiss listener first so the owner is not notified, and it is not restored
	 * afterwards. Returns the current screen id so the caller can reopen it with setView. It
	 * returns -1 when hidden, and setView(-1) falls back to getStartingView.
	 */
	public int quietDismiss(){
		if (visible){
			dialog.setOnDismissListener(null);
			Manager.getInstance().removeSizeChangeListener(this);
			dialog.dismiss();
			visible = false;
			// pause also closes the error dialog if it is open.
			pause();
			return currentView;
		} else {
			return -1;
		}	
	}  
	
	
	private ChooseView getChooseView(){
		if (this.chooseView == null)
			this.chooseView = new ChooseView(context, this);
		return this.chooseView;
	}
	
	public LoginView getLoginView(){
		if (this.loginView == null){
			this.loginView = new LoginView(context, registrationInfo, this);
			loginView.setPostDataOnDisplay(postData);
		}
		return this.loginView;
	}
	
	private LoginRetryView getLoginRetryView(){
		if (this.loginRetryView == null){
			this.loginRetryView = new LoginRetryView(context, this);
		}
		return loginRetryView;
	}
	private RegistrationRetryView getRegisterRetryView(){
		if (this.registerRetryView == null){
			this.registerRetryView = new RegistrationRetryView(context, this);
		}
		return this.registerRetryView;
	}
	
	private NoSubscriptionView getNoSubscriptionView(){
		if (this.noSubscriptionView == null)
			this.noSubscriptionView = new NoSubscriptionView(context, this);
		return this.noSubscriptionView;
	}
	
	public RegisterView getRegisterView(){
		if (this.registerView == null){
			this.registerView = new RegisterView(context, registrationInfo, this);
			registerView.setPostDataOnDisplay(postData);
    	}
		return this.registerView;
	}
	
	/**
	 * Unknown ids still update currentView but leave selectedView null, so the dialog content
	 * stays as it was. Calling with -1 may reload the stored status and reset a failure status to
	 * STATUS_NONE.
	 */
	public void setView(int view){
		selectedView = null;
		if (view<0)
			view = getStartingView();
		
		try {
			switch(view){
    	    case RegistrationView.VIEW_CHOOSE:
    		    selectedView = getChooseView();
    		    break;
    	    case RegistrationView.VIEW_LOGIN:
    		    selectedView = getLoginView();
    		    break;
    	    case RegistrationView.VIEW_REGISTER:
    		    selectedView = getRegisterView();
    		    break;
    		case RegistrationView.VIEW_LOGIN_RETRY:
    		    selectedView = getLoginRetryView();
    		    break;
    		case RegistrationView.VIEW_REGISTER_RETRY:
    		    selectedView = getRegisterRetryView();
    		    break;
    		case RegistrationView.VIEW_NO_SUBSCRIPTION:
    		    selectedView = getNoSubscriptionView();
    		    break;
			}
			// Updated only if the screen getter did not throw.
			currentView = view;
		} catch (Throwable e){
			e.printStackTrace();
		}
		
		if (selectedView!=null)
		try {
			selectedView.setPadding(10,10,10,10);
			// A screen shown before already sits in the ScrollView made for it the first time, so
			// that parent is reused. Adding the screen to a second parent would throw. The cast
			// assumes the parent is always a ScrollView.
			ScrollView scroll =  (ScrollView)selectedView.getParent();
			if (scroll == null){
				scroll = new ScrollView(context);
				scroll.addView(selectedView);
			
			}
			dialog.setContentView(scroll);
		} catch (Exception e){
			RALNOTORLogger.e("REGISTER", "Error",e);
		
		}
	}
	
	public boolean isValidationInfo() {
		return validationInfo;
	}
	
	private RegistrationInformationDialog regInformation;
	
	/**
	 * Created once. Its dismissal is routed to this class's onDismiss.
	 */
	public RegistrationInformationDialog getRegInformation() {
		if (regInformation == null) {
			regInformation = new RegistrationInformationDialog();
			regInformation.setOnDismissListener(this);
		}
		return regInformation;
	}
	
	public void pause(){
		getRegInformation().dismiss();
		dialog.dismiss();
	}
	
	/**
	 * Only success is forwarded; a false value is ignored.
	 */
	public void notifyRegistrationListener(boolean value){
		if (registrationListener!=null)
			if (value)
				registrationListener.onRegistrationSuccessful();
	}
	
	
	/**
	 * Returns true only when the reader type contains "Subscription" after its first character and
	 * AccountMediator holds no registration info.
	 */
	public static boolean isRegistrationRequired(){
		if (Config.getString("reader", "type").indexOf("Subscription")>0)
			return (AccountMediator.getRegistrationInfo()==null);
		
		return false;
	}
	
	public static boolean isRegistrationError(){
		return registrationError;
	}
	
	public static void setRegistrationError(boolean value){
		registrationError = value;
	}
	
	/**
	 * Error popup with a text line and an OK button. Both OK and a back-key cancel lead to the
	 * outer onDismiss.
	 */
	public class RegistrationInformationDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener{
		
		private TextView textField;
		private Button okButton;
		
		public RegistrationInformationDialog(){
			super(context);
			
			okButton = new Button(context);
			okButton.setText("OK");
			okButton.setOnClickListener(this);
			
			
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			layout.addView(getRichTextField());
			layout.addView(okButton);
			
			setTitle("Error");
			layout.setPadding(10,10,10,10);
			setContentView(layout);
			setOnCancelListener(this);
		}
		
		public void show(){
			super.show();
		}
		/**
		 * When true, dismissing this popup makes the outer onDismiss close the whole registration
		 * dialog with a valid result.
		 */
		private boolean error;
		
		public void setError(boolean value){
			error = value;
		}
		
		public boolean isError(){
			return error;
		}
		
		public void onClick(View v){
			dismiss();
		}
		
		private TextView getRichTextField(){
			if (textField == null){
				textField = new TextView(context);
				textField.setTextColor(Color.WHITE);			
			}	
			return textField;
		}
		
		public void setText(String text){
			getRichTextField().setText(text);
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			RegistrationView.this.onDismiss(dialog);
		}
	}


	/**
	 * Hiding and then showing the dialog makes it display again after the size change. This only
	 * happens while the dialog is visible and showing.
	 */
	@Override
	public void sizeChanged(int width, int height) {
		if (visible)
			if (dialog.isShowing()){
				dialog.hide();
				dialog.show();
			} 
	}
	@Override
	public void buttonSizeChanged(int height) {
		
	}
	
	/**
	 * One-shot flag: the next onDismiss reports failure once and clears it.
	 */
	private boolean notifyErrorListener;
	
	public void setNotifyErrorListener(boolean value) {
		this.notifyErrorListener = value;
	}
	
	public interface RegistrationListener{
		public void onRegistrationFailed();
		public void onRegistrationSuccessful();
	}
	/**
	 * Reached from the error popup's dismiss or cancel. If the popup's error flag is set, the flow
	 * closes through popScreen and the flag is cleared. Otherwise currentView becomes -1, so a
	 * later quietDismiss returns -1 and setView restarts from the starting screen.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		if (notifyErrorListener){
			if (registrationListener!=null){
				registrationListener.onRegistrationFailed();
			}
			notifyErrorListener = false;
		}
		if (getRegInformation().isError()){
		    popScreen(RegistrationView.VALIDATION_VALID);
		    getRegInformation().setError(false);
	    }else {
	    	currentView = -1;
	    }
	}
	
}
