/*
 * Holds the dialogs and checks used while downloading updates. One lazily created instance owns
 * the alert and progress dialogs that createGUI builds on the handler's thread while the caller
 * waits. getSubscription decides from registration state, config and a login web-service reply
 * whether the update may go on, answering with a negative SUBSCRIPTION_ code. saveState records
 * when an update succeeded.
 */
package com.ralnotor.reader.cds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.processors.CDSProcessor;
import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.ui.components.views.registration.RegistrationConnection;
import com.ralnotor.reader.ui.components.views.registration.RegistrationInfo;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.views.AlertFactory;

import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CDSUtil {
	public static final String TAG = "CDSUtil";

	/**
	 * SUBSCRIPTION_OK is also the fallback for skipped checks and for any exception inside
	 * getSubscription.
	 */
	static final int SUBSCRIPTION_OK = -100;
	static final int SUBSCRIPTION_EXPIRED = -101;
	static final int SUBSCRIPTION_BAD_PASSWORD = -102;
	static final int SUBSCRIPTION_NO_INTERNET = -103;

	/**
	 * Both stay null until createGUI has run, so the getters return null and resetProgressDialog
	 * throws before then.
	 */
	private AlertDialog alertDialog;
	private ForcedProgressDialog progressDialog;

	/**
	 * The JVM creates the instance on the first getInstance call, and class initialization makes
	 * that thread-safe without locking.
	 */
	private static class CDSUtilHolder {
		public static final CDSUtil util = new CDSUtil();
	}

	private CDSUtil() {
    }

	 /**
   * Saves the time of the last update when the status is STATUS_SUCCESS.
   */
  public static void saveState(int result) {
    RALNOTORLogger.d(TAG, "Saving status");
    if (result == CDSProcessor.STATUS_SUCCESS) {
      SharedPreferences settings =
          Manager.getInstance().getApplicationContext().getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      long date = new Date().getTime();
      editor.putLong(CDS.UPDATE_DATE, date);
      editor.commit();
      RALNOTORLogger.d(TAG, "Status saved");
    }
  }

	public void createGUI(final DialogInterface.OnClickListener listener)
			throws InterruptedException {
		// With no permits, acquire below blocks until the posted Runnable has built both dialogs;
		// called on the handler's own thread, createGUI would never return.
		final Semaphore sm = new Semaphore(0);
		Handler handler = Manager.getInstance()
				.getContext().handler;
		handler.post(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = AlertFactory.getFactory(Manager.getInstance()
								.getContext());
				// One listener serves both Ok and cancel, so it must tell the dialogs apart by the
				// DialogInterface it receives.
				builder.setPositiveButton("Ok", listener);
				alertDialog = builder.create();
				alertDialog.setCancelable(false);

				progressDialog = new ForcedProgressDialog(Manager.getInstance()
						.getContext());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				
				progressDialog.setMessage("Downloading updates...");
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
						Config.getString(Defines.LANG, "label.cancel"),
						listener);
				progressDialog.setCancelable(false);
				// The permit is released even when the activity is finishing and nothing is shown,
				// so the caller never stays blocked.
				if (!Manager.getInstance().getContext().isFinishing())
					progressDialog.show();

				sm.release();
			}
		});

		sm.acquire();
	}

	public static CDSUtil getInstance() {
		return CDSUtilHolder.util;
	}

	public ForcedProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	public void resetProgressDialog() {
		progressDialog.setProgress(0);
	}

	/**
	 * Checks run in order and the first match wins: a registration problem, a reader not yet
	 * updated, or a Free reader passes with no network call. Missing credentials pass only for a
	 * Paid Store build.
	 */
	static int getSubscription(boolean showError) {
    if (RegistrationView.isRegistrationError() ||
        RegistrationView.isRegistrationRequired()) {
      return SUBSCRIPTION_OK;
    }
    if (!Reader.isUpdated()) {
      return SUBSCRIPTION_OK;
    }
    String readerType = Config.getString("reader","type");
    if (readerType.equals("Free")) {
      // For free reader always good
      return SUBSCRIPTION_OK;
    } else {
      try {
        Context context = Manager.getInstance().getContext();
        RegistrationInfo info = new RegistrationInfo(context);
        info.load();
        info.close();

        int product = Defines.PLATFORM_ID;
        if (info.password == null || info.email == null) {
          if (readerType.equals("Paid") &&  
              Config.getString("reader","distribution").equals("Store")) {           
            return SUBSCRIPTION_OK;
          }
          return SUBSCRIPTION_BAD_PASSWORD;
        }

        // A null device id makes URLEncoder.encode throw, which the catch turns into
        // SUBSCRIPTION_OK.
        String url = Config.getString("reader","account.login_ws");
        url = url + "?platform_id=" + URLEncoder.encode(Integer.toString(product), "UTF-8");
        url = url + "&email=" + URLEncoder.encode(info.email, "UTF-8");
        url = url + "&password=" + URLEncoder.encode(info.password, "UTF-8");
        url = url + "&product_type=" + URLEncoder.encode(Config.getString("reader","type"), "UTF-8");
        url = url + "&product_distribution=" +
            URLEncoder.encode(Config.getString("reader","distribution"), "UTF-8");
        
        TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String device_uid = tManager.getDeviceId();        
        int product_id = Config.getInt("reader","product_id");
        
        url = url + "&device_identifier=" + URLEncoder.encode(device_uid, "UTF-8");
        url = url + "&product_id=" + URLEncoder.encode(Integer.toString(product_id), "UTF-8");

        RegistrationConnection connection = new RegistrationConnection();
        // Connection type 0 means no network is available
        if (connection.getConnectionType() == 0) {
          return SUBSCRIPTION_NO_INTERNET;
        }

        StringBuilder oRefBody = new StringBuilder();
        JSONObject result = connection.get(url, oRefBody);
        // A reply with no error object means login worked: Paid readers pass, others fail only
        // when response.is_expired is true, a missing flag reading as false.
        if (result != null && 
            !result.has("error")) {
          if (readerType.equals("Paid")) {
            return SUBSCRIPTION_OK;
          }
          if (result.has("response") && result.getJSONObject("response").optBoolean("is_expired")) {
            return SUBSCRIPTION_EXPIRED;
          }
        }

        // Only an HTTP 400 with error code AuthenticationError counts as bad credentials; the
        // cleanup is posted to the handler so this method returns at once. A missing code throws
        // and also ends in SUBSCRIPTION_OK.
        if (connection.getResponseCode() == 400 &&
            result != null &&
            result.has("error")) {
          String error = result.getJSONObject("error").getString("code");
          if (error != null && error.equals("AuthenticationError")) {
            Manager.getInstance().getContext().handler.post(new Runnable() {
              public void run() {                  
                AccountMediator.clearRegistrationData();
                Manager.getInstance().jump(Config.getDefaultLink());
                Manager.getInstance().getContext().registration(true, 4);
              }
            });
            return SUBSCRIPTION_BAD_PASSWORD;
          }
        }
      } catch (Exception e) {
        RALNOTORLogger.e("CDS", "", e);
      }
    }
    return SUBSCRIPTION_OK;
	}

	public void showBadSubscriptionDialog() {
		Handler handler = Manager.getInstance()
				.getContext().handler;
		handler.post(new Runnable() {
			public void run() {

				AlertDialog alertDialogg = AlertFactory.getFactory(Manager.getInstance()
								.getContext()).create();
				alertDialogg.setMessage(Config.getString(Defines.LANG,
						"text.update_available_subscription_expired"));
				// A null Message gives the button no callback, so pressing it only closes the
				// dialog.
				alertDialogg.setButton("OK", (Message) null);
				alertDialogg.show();
			}
		});
	}



	/** ForcedProgressDialog */
	public static class ForcedProgressDialog extends ProgressDialog {
		public ForcedProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void cancel() {
			// The inherited cancel ends in the no-op dismiss, so forceDismiss is needed to
			// actually close it.
			super.cancel();
			this.forceDismiss();
		}

		/**
		 * Does nothing, so any path that calls dismiss, the dialog's own button handling included,
		 * leaves it on screen until cancel or forceDismiss.
		 */
		@Override
		public void dismiss() {
		}

		public void forceDismiss() {
			super.dismiss();
		}
	}
}
