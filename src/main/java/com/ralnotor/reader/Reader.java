/*
 * Hosts the reader: on first launch it shows a splash view, builds the content database and
 * registers the mediators with the shared Manager, then swaps in the Manager's controlled screen.
 * After each resume it runs a chain: it shows a prestitial message or splash ad, then a
 * registration check, then a required-database check on a worker thread, then an optional update
 * check on the main thread. Worker threads show dialogs through the handler and block on a lock
 * object until onDismiss notifies that lock. Static fields (initialized, startLink, foreground,
 * the links map) carry state across activity instances within one process.
 */
package com.ralnotor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralnotor.proto.manager.AppDataManager;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.cds.dialogs.UpdateNotifierDialog;
import com.ralnotor.reader.mediators.AbbreviationsMediator;
import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.mediators.AdMediator;
import com.ralnotor.reader.mediators.BookmarksMediator;
import com.ralnotor.reader.mediators.CRTMediator;
import com.ralnotor.reader.mediators.CalculatorsMediator;
import com.ralnotor.reader.mediators.ExternalMediator;
import com.ralnotor.reader.mediators.GenericAndTradeMediator;
import com.ralnotor.reader.mediators.GridMediator;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.mediators.HTMLMediator.HTMLController;
import com.ralnotor.reader.mediators.HistoryMediator;
import com.ralnotor.reader.mediators.IndexMediator;
import com.ralnotor.reader.mediators.InteractionsHtmlMediator;
import com.ralnotor.reader.mediators.InteractionsMediator;
import com.ralnotor.reader.mediators.PictureMediator;
import com.ralnotor.reader.mediators.PopupMediator;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.mediators.QuestionMediator;
import com.ralnotor.reader.mediators.TimerMediator;
import com.ralnotor.reader.mediators.ToolbarMediator;
import com.ralnotor.reader.mediators.TreeMediator;
import com.ralnotor.reader.mediators.UpdateMediator;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.messaging.PushMessagingActivity;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.messaging.PushPreferencesActivity;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.DialogManager;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.ui.components.views.RegistrationView.RegistrationListener;
import com.ralnotor.reader.ui.components.views.dialogs.NoAccessibleLocationDialog;
import com.ralnotor.reader.ui.components.views.dialogs.NoRequiredConnectionDialog;
import com.ralnotor.reader.ui.components.views.dialogs.UpdateLocationDialog;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Options;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.UpdateManager;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.SplashView;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/**
 * Acts as the dismiss listener for its own dialogs, so onDismiss tells them apart by identity and
 * routes each to the waiting thread or next step.
 */
public class Reader extends Activity implements OnDismissListener
{
	private static String TAG = "Reader";
	public static String PACKAGE_NAME;
	
	/**
	 * Sentinel link id that marks the data-location menu entry; it is outside the countdown range
	 * that init() gives the other links.
	 */
	private static int MENU_ITEM_UPDATE_LOCATION = -5;
	private static RegistrationView mainRegistrationView = null;
	
	/**
	 * Static, so it outlives the activity instance: once init() has run, later onCreate calls
	 * reuse the existing screen instead of showing the splash again.
	 */
	private static boolean initialized = false;
	/**
	 * Set while an update or registration flow is running; while it is true, selecting the
	 * data-location menu entry does nothing.
	 */
	private static boolean blockMenuUpdateLocation = false;
	private static boolean foreground = false;
	
	/**
	 * Set by updatePauseTime and cleared to 0 on each normal resume; onResume compares it with the
	 * current time to decide whether to clear the registration error.
	 */
	private long pauseTime;
	
	private Context context;
	
	public Handler handler;
	
	private UpdateNotifierDialog updateNotifierDialog;

	private UpdateLocationDialog updateLocationDialog;
	/**
	 * Lock that a worker thread waits on while the update-location dialog is open; onDismiss
	 * notifies it.
	 */
	private Object updateLocationSync;
	
	private NoAccessibleLocationDialog noAccessibleLocationDialog;
	/**
	 * Same handshake as updateLocationSync, for the inaccessible-location dialog.
	 */
	private Object noAccessibleLocationSync;
	
	private NoRequiredConnectionDialog noRequiredConnectionDialog;
	/**
	 * Same handshake, for the missing-connection dialog shown when no database can be fetched.
	 */
	private Object noRequiredConnectionSync;
	
	/**
	 * Handed to the update notifier dialog in update(); the required-update thread waits on it.
	 */
	private final Object updateSync = new Object();
	
	/**
	 * View index saved by onPause from the open registration view, so the next resume can reopen
	 * the same view; registration(boolean, int) resets it to -1 after reading it.
	 */
	private int lastRegistrationView;
	
	private Menu menu;
	
	/**
	 * Static handle used by the static ad and message launchers, which have no instance of their
	 * own.
	 */
	public static Activity activity = null;
	/**
	 * Set by onActivityResult when an ad or push screen returns; the next onResume then skips the
	 * prestitial, statistics and registration steps, so returning from one of those screens does
	 * not trigger them again.
	 */
	public static boolean afterResultIntent = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		handler = new Handler();
		
		context = this;
		activity = this;

		// Clears a registration view left over from a previous instance, because the field is
		// static.
		mainRegistrationView = null;

		RegistrationView.setRegistrationError(false);
		
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null)
		{
			// Reads the deep link from the extras and removes it from the intent, so a later
			// onResume that reads the same intent does not jump to it a second time.
			startLink = bundle.getString(getPackageName() + ".startLink");
			getIntent().removeExtra(getPackageName() + ".startLink");
		}
		
		PACKAGE_NAME = getPackageName();
		
		final Manager manager = Manager.getInstance();
		
		manager.setContext(this);
		
		// Config.reset() runs before any branch that reads configuration.
		Config.reset();
		
		RALNOTORLogger.d("CREATE", "STARTLINK=" + startLink + ", ARI=" + afterResultIntent + ", INIT=" + initialized);
		
		updateLocationSync = new Object();
		noAccessibleLocationSync = new Object();
		noRequiredConnectionSync = new Object();

		if(!initialized)
		{
			// Full screen is used only for the splash; the polling runnable below restores the
			// normal window flags.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			
			final View v = new SplashView(context);
			v.setBackgroundColor(Color.BLACK);
			setContentView(v);
	
			new CDS(this);
	
			// Keeps the splash screen until initialization has finished
			final Runnable runnable = new Runnable() 
			{
				@Override
				public void run() 
				{
					if(initialized)
					{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						
						// Synchronizes on the shared view and checks its parent, because the same
						// view may already be attached, for example by the other branch or a
						// repeated post; adding a view that has a parent would fail.
						synchronized(manager.getViewManager().getControlledScreen())
						{
							if(manager.getViewManager().getControlledScreen().getParent() == null)
							{		
								setContentView(manager.getViewManager().getControlledScreen());
							}
						}
						
						// Runs only after initialization has finished, because both calls use
						// state that init() builds.
						UpdateManager.checkUpdates();
						
						displayPrestitialMessage();
					}
					else 
					{
						v.postDelayed(this, 2000);
					}
				}
			};
			
			// Polls every 2000 ms. initialized is set by init(), which is reached via onResume ->
			// registration -> checkRequiredUpdate -> checkOptionalUpdate.
			v.postDelayed(runnable, 2000);
		}
		else 
		{
			synchronized(manager.getViewManager().getControlledScreen())
			{
				if(manager.getViewManager().getControlledScreen().getParent() == null)
				{			
					setContentView(manager.getViewManager().getControlledScreen());
				}
			}
			
			// With a deep link, start() jumps there; without one, the Manager repeats its last
			// jump into the reused screen.
			if(startLink != null) start();
			else manager.reJump(true);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	public boolean isForeground()
	{
		return foreground;
	}
	
	/**
	 * Called from elsewhere to stamp the pause moment that onResume measures against.
	 */
	public void updatePauseTime()
	{
		pauseTime = System.currentTimeMillis();
	}
	
	@Override
	public void finish() 
	{
		// Pauses the registration view before the activity finishes, so it stops while the window
		// still exists.
		if(mainRegistrationView != null) 
		{
			mainRegistrationView.pause();
		}
		
		super.finish();
	}
	
	@Override
	protected void onPause()
	{
		foreground = false;
		
		if(mainRegistrationView != null)
		{
			// quietDismiss returns the current view index, which is kept so that registration()
			// can show the same view on resume.
			lastRegistrationView = mainRegistrationView.quietDismiss();
			
			mainRegistrationView = null;
		}
		
	    // Dismisses the location dialog quietly; onResume discards all dialog references anyway.
	    if(updateLocationDialog != null)
	    {
	    	updateLocationDialog.quietDismiss();
	    }
	    
	    DialogManager.hideDialogs();
	    
		super.onPause();
	
		// Statistics are sent on each pause, and again on each normal resume.
		sendStatistics();
	}
	
	/**
	 * Deep link taken from the launch intent. It is static so that start() can read it, and
	 * onResume clears it after one use.
	 */
	private static String startLink;
	
	@Override
	protected void onResume() 
	{
		RALNOTORLogger.d("RESUME", "STARTLINK=" + startLink + ", ARI=" + afterResultIntent + ", INIT=" + initialized);
		
		foreground = true;
		
		if(initialized)
		{
			// A link set in onCreate has already been handled by start() or will be by init().
			// This resume only clears it and returns early, skipping the registration chain.
			if (startLink != null) 
			{
				afterResultIntent = false;
				startLink = null;
				super.onResume();
				return;
			}
			
			final Bundle bundle = getIntent().getExtras();
			
			if(bundle != null)
			{
				// Covers an intent whose extras arrive with this resume rather than with onCreate;
				// start() jumps immediately and the extra is then removed.
				startLink  = bundle.getString(getPackageName() + ".startLink");
				
				if(startLink != null) 
				{
					start();
					getIntent().removeExtra(getPackageName() + ".startLink");
				}
			}
		}
		
		if(afterResultIntent)
		{
			afterResultIntent = false;
			super.onResume();
		}
		else 
		{		
			// The prestitial is shown here only after initialization; on first launch the splash
			// runnable shows it instead.
			if(initialized)
				displayPrestitialMessage();
			
			// Resets the registration error after a pause longer than 300000 ms (five minutes).
			// For example, a pause stamped at 1,000,000 and a resume at 1,200,000 differ by
			// 200,000, so the flag is kept. Because pauseTime is then zeroed, a resume without a
			// fresh stamp always clears it.
			if(System.currentTimeMillis() - pauseTime > 300000) 
			{
				RegistrationView.setRegistrationError(false);
			}
			
			pauseTime = 0;
			
			// Drops the dialog references so the lazy getters build new dialogs bound to this
			// resumed instance.
			noAccessibleLocationDialog = null;
			noRequiredConnectionDialog = null;
			updateLocationDialog = null;
			updateNotifierDialog = null;
			
			mainRegistrationView = null;
			
			super.onResume();
						
			sendStatistics();
						
			// Posted rather than called directly, so registration runs after onResume returns and
			// the window is ready for dialogs.
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					registration();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the three listed request codes set the flag that the next onResume reads.
		if(resultCode == RESULT_OK && (requestCode == AdActivity.PRESENTATION_END || requestCode == PushMessagingActivity.PRESENTATION_END
				|| requestCode == PushPreferencesActivity.PRESENTATION_END))
		{
			afterResultIntent = true;
		}
	}
	
	/*--sending statistics--*/
	
	private void sendStatistics()
	{
		// Skipped entirely when the flag is off; onDismiss clears that flag for a validated but
		// unstored registration.
		if (Defines.SEND_VOID)
		{
			boolean showErrors = false;
			
			boolean showSuccess = false;
		    
			// Success and error feedback is shown only when the manifest send option is enabled;
			// otherwise the data is sent silently.
			if(Options.getBooleanOption(AppDataManager.MANIFEST_SEND_OPTION_NAME, false))
			{
				showSuccess = true;
			    showErrors = true;
			}
			
			AppDataManager.getInstance().createSendStruct();
			
			AppDataManager.getInstance().sendData(showSuccess, showErrors);	
		}
	}
	
	public void optionalRegistration(OnDismissListener listener, RegistrationListener regListener, boolean isInsertParams)
	{	
		// Blocks the menu's location entry while this registration view is open.
		blockMenuUpdateLocation = true;
		
		mainRegistrationView = new RegistrationView(this, listener);
		
		// When isInsertParams is true, addInfo is called on the view before it is shown.
		if (isInsertParams) mainRegistrationView.addInfo();
		
		mainRegistrationView.show(regListener);
	}
	
	public void registration(){
		// Passes the view index saved by onPause, so a registration view that was open before
		// pausing is shown again.
		registration(false, lastRegistrationView);
	}
	
	public void registration(boolean force, int viewNumber)
	{
		// Resets the saved index before it is used, so a saved view is reopened at most once.
		lastRegistrationView = -1;
		
		// Shows the registration view when forced, when the configuration requires login, or when
		// a view index was saved. If a registration row already exists, it goes straight to the
		// required-update check instead.
		if(force || Config.isLogin() || viewNumber > 0)
		{			
			if(!isRegistrationInfo())
			{
				blockMenuUpdateLocation = true;
				mainRegistrationView = new RegistrationView(this, this);
				mainRegistrationView.setView(viewNumber);
				
				// Skips show() when the activity is finishing. onDismiss later resumes the chain
				// with checkRequiredUpdate.
				if(!isFinishing()) mainRegistrationView.show();
			}
			else 
			{
				checkRequiredUpdate();
			}
		}
		else 
		{
			checkRequiredUpdate();
		}
	}
	
	/**
	 * Returns true when USER_REGISTRATION_DATA has at least one row. Each call opens the helper,
	 * reads inside a transaction marked successful in both branches, and closes the cursor, the
	 * transaction and the helper in finally.
	 */
	public boolean isRegistrationInfo()
	{
		final SQLiteOpenHelper hlp = RegistrationDBHelper.createInstance();
		
		final SQLiteDatabase db = hlp.getReadableDatabase();
		
		Cursor cursor = null;
		
		db.beginTransaction();
		try
		{
			cursor = db.rawQuery("SELECT * FROM USER_REGISTRATION_DATA", null);
			
			if(cursor != null && cursor.moveToFirst())
			{
				db.setTransactionSuccessful();
				
				return true;
			}
			else
			{
				db.setTransactionSuccessful();
				
				return false;
			}
		}
		finally
		{
			if(cursor != null)
			{
				try 
				{
					cursor.close();
				}
				catch(Exception e)
				{
					
				}
			}
			db.endTransaction();
			
			hlp.close();
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// The registration dialog decides whether the update chain continues: a validated
		// registration with no stored row turns off statistics and advertising. A missing
		// validation while login is required and no error is flagged shows a toast and finishes
		// the activity. Any other outcome goes on to the required-update check.
		if (mainRegistrationView != null && mainRegistrationView.isRegisterDialog(dialog)) 
		{
	        final boolean validationInfo = mainRegistrationView.isValidationInfo();
	        
	        final boolean isRegistrationInfo = isRegistrationInfo();
	        
	        if (validationInfo && !isRegistrationInfo) 
	        {  
	        	Defines.SEND_VOID = false;
	        	Defines.USE_ADVERTISING = false;
	        }
	        
	        if (!validationInfo && Config.isLogin() && !RegistrationView.isRegistrationError())
	        {
	        	Toast.makeText(this, Config.getString(Defines.LANG, "error.registration_required"), Toast.LENGTH_LONG).show();
	        	
	        	mainRegistrationView = null;
	        	
	        	finish();
	        } 
	        else 
	        {
	        	// The registration dialog had the screen, so foreground is set again before the
	        	// update chain continues.
	        	foreground = true;
	        	
	        	checkRequiredUpdate();
	        }
		} 
		else if(dialog == getUpdateNotifierDialog())
		{
			// nothing to do for the update notifier
		} 
		else if(dialog == getNoRequiredConnectionDialog())
		{
			// Wakes the thread blocked in update() on the missing-connection dialog.
			synchronized(noRequiredConnectionSync)
			{
				noRequiredConnectionSync.notify();
			}
		}
		else if(dialog == getUpdateLocationDialog())
		{
			// Wakes whichever worker is blocked on the location dialog: update() or the menu
			// thread.
			synchronized(updateLocationSync)
			{
				updateLocationSync.notify();
			}
		} 
		else if(dialog == getNoAccessibleLocationDialog())
		{
			synchronized(noAccessibleLocationSync)
			{
				noAccessibleLocationSync.notify();
			}
		}
	}
	
	/**
	 * Clears the navigation history when the database's creation time differs from the value
	 * stored as "dbVersion", then stores the new value. With the default of 0, the first call
	 * after install always clears the history. Nothing happens when no database instance exists.
	 */
	public static void manageHistory()
	{
		if(CGDB.getInstance() != null)
		{
			final SharedPreferences options = Manager.getInstance().getApplicationContext().getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
			
			final long dbVersion = options.getLong("dbVersion", 0);
			final long newVersion = CGDB.getInstance().getHeader().getCreationDate().getTime();
			
			if(dbVersion != newVersion)
			{
				options.edit().putLong("dbVersion", newVersion).commit();
				History.getInstance().clear();
			}
		}
	}
	
	/**
	 * synchronized together with the updating flag, so concurrent calls start at most one check.
	 * The notifier delay is computed before init(): 3000 ms when init() still has to run, and 1 ms
	 * when it had already run.
	 */
	public synchronized void checkOptionalUpdate(final boolean quiet) 
	{
		if(!CDS.getInstance().isUpdating())
		{					
			CDS.getInstance().setUpdating(true);
	
			int t = 3000;
			
			if(initialized)
			{
				t = 1;
			}

			// init() runs here on the main thread; this is where the first launch finishes
			// initialization. When Config reports an error, no check thread starts.
			init();
			
			if(!Config.isError())
			{
				final int delay = t;
				
				// The optional notifier uses the links map and does not quit the app on cancel,
				// unlike the required notifier in update().
				getUpdateNotifierDialog().setLinksMap(linksMap);
				
				getUpdateNotifierDialog().setQuitOnCancel(false);
				
				new Thread(new Runnable()
				{
	
					@Override
					public void run() 
					{
						blockMenuUpdateLocation = true;
						
						boolean updated = Reader.isUpdated();
						
						int status = 0;
						
						// status stays 0 when the local files are missing.
						if(updated && (status = CDS.getInstance().isUpdateAvailable()) == CDS.UPDATE_AVAILABLE)
						{
							CDS.getInstance().setUpdating(true);
							
							handler.postDelayed(new Runnable()
							{
	
								@Override
								public void run()
								{
									// Skips showing the notifier when login requires a
									// registration that is missing and no registration error is
									// flagged, or when the activity is finishing or in the
									// background.
									if((Config.isLogin() && !isRegistrationInfo() && RegistrationView.isRegistrationRequired() && 
											!RegistrationView.isRegistrationError()) || isFinishing() || !isForeground()) return;
									
									Manager.getInstance().enableJump(false);
									getUpdateNotifierDialog().show();
								}
							}, delay);
						}
						else if(status != CDS.UDATE_BAD_PASSWORD && !quiet)
						{
							// When the check was not quiet and the status is not a bad password,
							// it tells the user that no update is available. Only the alert's OK
							// button clears the updating flag in this branch.
							CDS.getInstance().setUpdating(true);
							
							handler.post(new Runnable() 
							{
								@Override
								public void run() 
								{
									final AlertDialog alertDialog = AlertFactory.getFactory(context).create();
									
									alertDialog.setTitle(Config.getString(Defines.LANG, "text.update_not_available"));
									alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											CDS.getInstance().setUpdating(false);
										}
									});
									
									alertDialog.setCancelable(false);
									
									if(!isFinishing()) alertDialog.show();
								}
							});
						}
						
						// Runs after both branches; the posted dialogs may still be pending when
						// the menu block is lifted.
						CDS.getInstance().clean();
						
						blockMenuUpdateLocation = false;
					}
				}).start();
			}
		}
	}

	/**
	 * Runs on a worker thread because update() blocks on dialogs. While the local database files
	 * are missing and the activity is not finishing, it starts a new thread and tries again. Once
	 * they exist, it runs the optional check on the main thread.
	 */
	private void checkRequiredUpdate()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				boolean updated;
				
				blockMenuUpdateLocation = true;
				
				updated = isUpdated();
								
				if(!updated)
				{
					// update() blocks this worker until the user has dealt with the required
					// dialogs.
					update();
					
					updated = isUpdated();
				}
				
				if(updated)
				{
					blockMenuUpdateLocation = false;
					
					handler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							checkOptionalUpdate(true);
						}
					});
				}
				else if(!isFinishing())
				{
					checkRequiredUpdate();
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread from checkRequiredUpdate and blocks it at each dialog. First it
	 * may ask for the data location, then it warns when a previously chosen location is no longer
	 * accessible. It then purges and checks for an available download, and shows the no-connection
	 * dialog, a fatal error or the required notifier.
	 */
	private void update()
	{
		if(!CDS.getInstance().isUpdating()) 
		{	
			try
			{
				// Reads the location setting before the location dialog can change it, so the
				// accessibility check below applies only to a setting that already existed.
				final boolean prevSettings = UpdateTab.isUpdateLocationSettings();
								
				if(UpdateTab.isSDCardAvailable() && !CDS.getInstance().isUpdating())
				{
					handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							if(isFinishing()) return;
							
							getUpdateLocationDialog().show();
						}
					});
					
					// The wait is released by onDismiss when the location dialog closes.
					synchronized(updateLocationSync) 
					{
						updateLocationSync.wait();
					}
				}
				
				if(prevSettings && !UpdateTab.isUpdateLocationAccessible())
				{
					handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							if(isFinishing()) return;
							
							getNoAccessibleLocationDialog().show();
						}
					});
					
					synchronized(noAccessibleLocationSync) 
					{
						noAccessibleLocationSync.wait();
					}
				}
			}
			catch(Exception e)
			{
				RALNOTORLogger.e(TAG, "Error", e);
			}

			CDS.getInstance().purge(true);
			
			// Checked after purge(true); the result picks one of three outcomes: no connection, a
			// server-side absence, or a required download.
			final boolean available = CDS.getInstance().isUpdateAvailable() == CDS.UPDATE_AVAILABLE;
			
			if(!available) 
			{
				if(!CDS.getInstance().isConnectionAvailable()) 
				{
					try
					{
						handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								if(isFinishing()) return;
								
								getNoRequiredConnectionDialog().show();
							}
						});
						
						// After this dialog closes, update() returns with the files still missing,
						// and checkRequiredUpdate starts another attempt.
						synchronized(noRequiredConnectionSync) 
						{
							noRequiredConnectionSync.wait();
						}
					}
					catch(Exception e)
					{
						RALNOTORLogger.e(TAG, "Error", e);
					}
				} 
				else 
				{
					RALNOTORLogger.i(TAG, "Application doesn't have databases");
					
					// A permit count of 0 makes acquire() block this worker until the alert's OK
					// releases it. The activity then finishes.
					final Semaphore semaphore = new Semaphore(0);
					
					handler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							AlertFactory.getFactory(Reader.this)
							.setTitle("Error")
							.setMessage("Could not complete installation due to a server error. Please close the application and try again. If the problem persists, please contact support@vendor.example for assistance.")
							.setPositiveButton("OK", new OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									semaphore.release();
								}
							})
							.show();
						}
					});
					
					try 
					{
						semaphore.acquire();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					
					finish();
				}
			}
			else
			{
				try
				{
					if(!Config.isError()) 
					{
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								// For the required download, the notifier gets no links map and
								// quits the app on cancel.
								getUpdateNotifierDialog().setLinksMap(null);
								
								getUpdateNotifierDialog().setQuitOnCancel(true);
								
								if(isFinishing()) return;
								
								getUpdateNotifierDialog().setSyncObject(updateSync);
								getUpdateNotifierDialog().show();
							}
						});
						
						synchronized(updateSync) 
						{
							updateSync.wait();
						}
					}
				}
				catch(Exception e)
				{
					RALNOTORLogger.e(TAG, "Error", e);
				}
			}
		}
	}

	/**
	 * Reports whether both databases are present: first as bundled raw resources named
	 * DATABASE_NAME + "_0" and DATABASE_NAME + "_strings_0" (getIdentifier returns 0 when absent).
	 * Failing that, it checks for the matching .pdb files in the update directory. Both must
	 * exist; an exception leaves the result false.
	 */
	public static synchronized boolean isUpdated() 
	{	    
	    boolean result = false;
	    
	    final String fileData = Defines.DATABASE_NAME + "_0";
	    final String fileStr = Defines.DATABASE_NAME + "_strings_0";

	    final int dataId = Manager.getInstance().getContext().getResources().getIdentifier(fileData, "raw", PACKAGE_NAME);
	    final int strId = Manager.getInstance().getContext().getResources().getIdentifier(fileStr, "raw", PACKAGE_NAME);

	    if(dataId > 0 && strId > 0)
	    {
	    	result = true;
	    }
	    else 
	    {	
		    final String updateDir = IOUtil.getDirPath(CDS.UPDATE_DIR);
		    
			final String dataFileName = updateDir + Defines.DATABASE_NAME + "_0.pdb";
			final String stringsFileName = updateDir + Defines.DATABASE_NAME + "_strings_0.pdb";
			
		    try
		    {
			    final File dataConnection = new File(dataFileName);
			    final File stringsConnection = new File(stringsFileName);
			    
			    if(!dataConnection.exists() || !stringsConnection.exists())
			    {
			    	result = false;
			    }
			    else 
			    {
			    	result = true;
			    }
		    } 
		    catch(Exception e)
		    {
		    	RALNOTORLogger.e(TAG, "Error", e);
		    }
	    }

	    return result;
	}
	
	/**
	 * Maps special link names to reserved ids. It is shared by the mediators that receive it and
	 * by the optional update notifier.
	 */
	private static Hashtable<String, Integer> linksMap;
	
	public Hashtable<String, Integer> getLinksMap() {
		return linksMap;
	}
	
	private static CGDB cgdb = null;
	
	/**
	 * Runs at most once per process; later calls return at once because initialized stays true.
	 */
	private synchronized void init() 
	{		
		if (initialized) return;
		
		linksMap = new Hashtable<String, Integer>();
		
		// Ids count down from Integer.MAX_VALUE, one per entry. EXECUTE_LINK gets 2147483647,
		// HOME_LINK_COMPARE gets 2147483646, and so on; PUSH_MESSAGING, the thirteenth counted
		// entry, gets 2147483635.
		int id = Integer.MAX_VALUE;
		
		linksMap.put(QuestionMediator.EXECUTE_LINK, id--);
		linksMap.put(CRTMediator.HOME_LINK_COMPARE, id--);
		
		linksMap.put(BookmarksMediator.ADD_BOOKMARK, id--);
		linksMap.put(BookmarksMediator.EDIT_BOOKMARK, id--);
		linksMap.put(BookmarksMediator.BOOKMARKS, id--);
		linksMap.put(ToolbarMediator.HISTORY, id--);
		
		linksMap.put(CalculatorsMediator.CALCULATORS_RESULT, id--);
		
		linksMap.put(UpdateMediator.CHECK_FOR_UPDATES_BOOKMARK, id--);
		
		linksMap.put(AccountMediator.ACCOUNT_BOOKMARK_NAME, id--);
		
		linksMap.put(HTMLMediator.INTERNAL_URL, id--);
		
		linksMap.put(InteractionsHtmlMediator.INTERACTIONS_HTML, id--);
		
		linksMap.put(InteractionsMediator.INTERACTIONS, id--);
		
		// Takes the fixed sentinel -5 instead of a counted id, so the menu handler can recognise
		// this entry.
		linksMap.put("data_location_settings", MENU_ITEM_UPDATE_LOCATION);
		
		linksMap.put(PushMessagingMediator.PUSH_MESSAGING, id--);
		
		try 
		{
			cgdb = new CGDB(this);
		} 
		catch (Throwable e) 
		{
			// If the content database cannot be opened, the process exits with status 1.
			System.exit(1);
		}
		
		sendStatistics();
		
		final Manager manager = Manager.getInstance();
	
		final ToolbarMediator globalMediator = new ToolbarMediator(manager, cgdb, linksMap);
		final IndexMediator indexMediator = new IndexMediator(manager, cgdb);
		final HTMLMediator htmlMediator = new HTMLMediator(manager, cgdb, linksMap);
		final TreeMediator treeMediator = new TreeMediator(manager, cgdb);
		final QuestionMediator questionMediator = new QuestionMediator(manager, cgdb, linksMap);
		final CRTMediator crtMediator = new CRTMediator(manager, cgdb, linksMap);
		final GridMediator gridMediator = new GridMediator(manager, cgdb);
		final BookmarksMediator bookmarksMediator = new BookmarksMediator(manager, cgdb, linksMap);
		final PictureMediator pictureMediator = new PictureMediator(manager, cgdb, true);
		final AbbreviationsMediator abbreviationsMediator = new AbbreviationsMediator(manager, cgdb);
		final GenericAndTradeMediator genericAndTradeMediator = new GenericAndTradeMediator(manager, cgdb);
		final CalculatorsMediator calculatorsMediator = new CalculatorsMediator(manager, cgdb, linksMap);
		final ExternalMediator externalMediator = new ExternalMediator(manager, linksMap);
		final HistoryMediator historyMediator = new HistoryMediator(manager, linksMap);
		final UpdateMediator updateMediator = new UpdateMediator(manager, linksMap);
		final AccountMediator accountMediator = new AccountMediator(manager, linksMap);
		final PopupMediator popupMediator = new PopupMediator(cgdb);
		final AdMediator adMediator = new AdMediator(manager, cgdb);
		final InteractionsHtmlMediator interactionsHtmlMediator = new InteractionsHtmlMediator(manager, cgdb, linksMap);
		final InteractionsMediator interactionsMediator = new InteractionsMediator(manager, cgdb, linksMap);
		
		final PushMessagingMediator pushMessagingMediator ;
		
		// The push mediator is built and subscribed only when push messaging is enabled; it is
		// then subscribed ahead of the others.
		if(PushMessagingMediator.isEnabled())
			pushMessagingMediator = new PushMessagingMediator(manager, linksMap);
		else 
			pushMessagingMediator = null;
		
		if(pushMessagingMediator != null) manager.subscribeMediator(pushMessagingMediator);
		
		manager.subscribeMediator(interactionsMediator);
		manager.subscribeMediator(interactionsHtmlMediator);
		manager.subscribeMediator(indexMediator);
		manager.subscribeMediator(globalMediator);
		manager.subscribeMediator(htmlMediator);
		manager.subscribeMediator(treeMediator);
		manager.subscribeMediator(questionMediator);
		manager.subscribeMediator(crtMediator);
		manager.subscribeMediator(gridMediator);
		manager.subscribeMediator(bookmarksMediator);
		manager.subscribeMediator(pictureMediator);
		manager.subscribeMediator(abbreviationsMediator);
		manager.subscribeMediator(genericAndTradeMediator);
		manager.subscribeMediator(calculatorsMediator);
		manager.subscribeMediator(externalMediator);
		manager.subscribeMediator(historyMediator);
		manager.subscribeMediator(updateMediator);
		manager.subscribeMediator(accountMediator);
		manager.subscribeMediator(popupMediator);
		manager.subscribeMediator(adMediator);
		
		final TimerMediator timerMediator = new TimerMediator(cgdb);
		manager.subscribeMediator(timerMediator);
		
		// Set just before start(), because start() does nothing until the flag is true. Setting it
		// also ends the splash polling.
		initialized = true;
		
		start();
	}
	
	private static void start() 
	{	
		RALNOTORLogger.d("START", "STARTLINK=" + startLink + ", ARI=" + afterResultIntent + ", INIT=" + initialized);
		
		if(initialized) 
		{
			JumpLink jl;

			// A pending deep link wins over the configured default link; either one is recorded in
			// the history as "home".
			if(startLink != null) jl = HTMLController.getLink(startLink);
			else jl = Config.getDefaultLink();
			
			Manager.getInstance().jump(jl, true, true, false);
			
			History.getInstance().jumped(jl, "home");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			History history = History.getInstance();
			
			// Back navigates within the reader while the history can go back. Otherwise the key
			// falls through to the superclass.
			if(history.canBack()) 
			{
				Manager.getInstance().hidePopup();
				Manager.getInstance().enableAnimFromLeftOnce();
				Manager.getInstance().jump(history.back(), true);
				return true;
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_SEARCH) 
		{
			// The hardware search key is always consumed. It jumps only when the configured search
			// URL resolves to a link whose id is not -1.
			String search = Config.getString("content", "hardware.search.url");
			JumpLink jl = HTMLController.getLink(search);
			
			if(jl != null && jl.getId() != -1)
			{
				Manager.getInstance().hidePopup();
				Manager.getInstance().jump(jl);
				return true;
			}
			else
			{
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		this.menu = menu;

		// The menu reference is kept so reset() can rebuild its items later.
		reset(); 
		
        return true;
    }
	
	@Override
	public boolean onSearchRequested() 
	{
	    // Jumps to the database bookmark named by SEARCH_BOOKMARK instead of opening the system
	    // search UI.
	    final int bookmarkId = CGDB.getInstance().getBookmark(Defines.SEARCH_BOOKMARK);
	    
		final JumpLink link = new JumpLink(CGDB.getInstance(), bookmarkId);
		
		Manager.getInstance().jump(link);

		return true;
	}

	@Override 
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		final Manager manager = Manager.getInstance();
		
		manager.hidePopup();
		
		// Item ids are the tab indexes that reset() assigned, so the id selects the tab's
		// configured URL.
		final int id = item.getItemId();
		
		final String url = Config.getString("content", "tab_bar.tabs[" + id + "].url");
		
		final JumpLink link = HTMLController.getLink(url);
		
		if (link != null) 
		{
			// The location entry opens its dialog on a worker thread, which waits for the
			// dismissal. While blockMenuUpdateLocation is set, it falls through to a plain jump
			// instead.
			if (link.getId() == MENU_ITEM_UPDATE_LOCATION && !blockMenuUpdateLocation) 
			{
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
							if (UpdateTab.isSDCardAvailable()) 
							{
								handler.post(new Runnable() 
								{		
									@Override
									public void run() 
									{
										if(isFinishing()) return;
										
										getUpdateLocationDialog().show();
									}
								});
								
								synchronized(updateLocationSync) 
								{
									updateLocationSync.wait();
								}
							}
						}
						catch (Exception e)
						{
							RALNOTORLogger.d(TAG, "Menu " + e.toString());
						}
					}
				}).start();
			} 
			else
			{
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						manager.jump(link);
					}
				});
			}
		} 
		else 
		{
			// A URL that resolves to no link jumps to a link with id -1.
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					final JumpLink link = new JumpLink(cgdb, -1);
					manager.jump(link);
				}
			});
		}
	
		return true; 
	}

	/**
	 * The dialog getters below build their dialogs lazily with this activity as dismiss listener.
	 * Because onResume nulls the fields, each resume gets fresh instances.
	 */
	private UpdateLocationDialog getUpdateLocationDialog()
	{
		if (updateLocationDialog == null) 
		{
			updateLocationDialog = new UpdateLocationDialog(this, this, new UpdateTab(this, handler));
		}
		
		return updateLocationDialog;
	}
	
	private NoAccessibleLocationDialog getNoAccessibleLocationDialog()
	{
		if(noAccessibleLocationDialog == null)
		{
			noAccessibleLocationDialog = new NoAccessibleLocationDialog(this, this);
		}
		
		return noAccessibleLocationDialog;
	}
	
	private NoRequiredConnectionDialog getNoRequiredConnectionDialog()
	{
		if (noRequiredConnectionDialog == null) 
		{
			noRequiredConnectionDialog = new NoRequiredConnectionDialog(this, this);
		}
		
		return noRequiredConnectionDialog;
	}
	
	private UpdateNotifierDialog getUpdateNotifierDialog()
	{
		if (updateNotifierDialog == null) 
		{
			updateNotifierDialog = new UpdateNotifierDialog(this, this);
		}
	
		return updateNotifierDialog;
	}
	
	/**
	 * Launches the ad screen for a result. Its PRESENTATION_END code makes onActivityResult set
	 * afterResultIntent.
	 */
	public static void displaySplashAd(final int uid)
	{
		final Intent intent = new Intent(Manager.getInstance().getContext(), AdActivity.class);
		intent.putExtra(AdActivity.UID_FOR_AD, uid);
		
		if(activity != null) activity.startActivityForResult(intent, AdActivity.PRESENTATION_END);
	}
	
	/**
	 * Starts the push download first. Then it does nothing if a push message is already on screen.
	 * It shows the splash ad (uid 0) while the time block applies or when no prestitial message id
	 * is stored, and otherwise opens that message.
	 */
	private static void displayPrestitialMessage()
	{
		PushMessageConnection.getInstance().startDownload();
		
		if(PushMessagingActivity.isShowing())
			return;
		
		if(PushMessagingActivity.isTimeBlock())
		{
			displaySplashAd(0);
			
			return;
		}
		
		final String uid = PushMessagingSQLiteHelper.getInstance().getPrestitialMessageId();
		
		if(uid == null)
		{
			displaySplashAd(0);
			
			return;
		}
		
		final Intent intent = new Intent(Manager.getInstance().getContext(), PushMessagingActivity.class);
		intent.putExtra(PushMessagingActivity.UID_FOR_PUSH_MESSAGE, uid);
		
		if(activity != null) activity.startActivityForResult(intent, PushMessagingActivity.PRESENTATION_END);
	}
	
	/**
	 * Rebuilds group 0 of the options menu from the configured tab_bar.tabs entries, using each
	 * tab's index as the item id. It skips push settings below SDK 8, tabs whose URL gives no link
	 * or id -1, and the data-location tab when no SD card is available.
	 */
	public void reset()
	{
		if(menu != null)
		{			
			menu.removeGroup(0);
			
			final int count = Config.getArray("content", "tab_bar.tabs").length(); 
			
			for (int i = 0; i < count; i++) 
			{
				boolean showTab = true;
				
				String url = Config.getString("content", "tab_bar.tabs[" + i + "].url");
				
				if(url.contains("push/settings") && Build.VERSION.SDK_INT < 8) continue;
				
				JumpLink link = HTMLController.getLink(url);
				
				if(link != null && link.getId() != -1)
				{
					String label = Config.getString("content", "tab_bar.tabs[" + i + "].label");
					String icon = Config.getString("content", "tab_bar.tabs[" + i + "].name");
					
					if(url.equals("reader://data_location_settings") && !UpdateTab.isSDCardAvailable()) 
						showTab = false;
					
					if(showTab) 
					{
						// The label is parsed as HTML, so markup in the configured label is
						// rendered instead of shown as text.
						MenuItem item = menu.add(Menu.NONE, i, Menu.NONE, Html.fromHtml(label));
						item.setIcon(Utils.getIcon(icon));
					}
				}
			}
		}
	}
	
	@Override
	public void onLowMemory() 
	{
		// Asks the shared database to release memory before the superclass handles the event;
		// nothing happens when no instance exists.
		final CGDB cgdb = CGDB.getInstance();
		
		if(cgdb != null)
			cgdb.releaseMemory();
		
		super.onLowMemory();
	}
}
