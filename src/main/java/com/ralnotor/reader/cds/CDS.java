/*
 * Runs a content update through a fixed pair of processors, ads then content, which share one
 * ConnectionManager and one settings helper. isUpdateAvailable asks each processor whether it has
 * news and maps the subscription state to a negative result code. update blocks its calling thread
 * while it checks the subscription, compares total download size with free space, makes a backup,
 * downloads each pending processor, finishes them all, then shows a result and waits for the alert
 * to be dismissed. Its finally block purges, rolls back unless the run succeeded, cleans up and
 * posts a UI restart. Dialog clicks reach the worker through the shared canceled and isRunning
 * flags, while all dialog changes are posted through handler.
 */
package com.ralnotor.reader.cds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.processors.AdsProcessor;
import com.ralnotor.reader.cds.processors.CDSProcessor;
import com.ralnotor.reader.cds.processors.ContentProcessor;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.io.IOException;

import org.json.JSONObject;

/**
 * One onClick serves both the progress dialog and the alert dialog, so it tells them apart by
 * identity.
 */
public class CDS implements DialogInterface.OnClickListener
{
	public static final String RALNOTOR_DIRECTORY_NAME = "RALNOTOR/";
	
	public static final String UPDATE_OPTION_PREF_NAME = "last_update_status";
	public static final String UPDATE_DATE = "date";
	
	/**
	 * Result codes of isUpdateAvailable; they are negative so they cannot clash with counts.
	 */
	public static final int UPDATE_AVAILABLE 						= -11;
	public static final int UPDATE_NOT_AVAILABLE 					= -12;
	public static final int UDATE_BAD_PASSWORD 						= -13;
	
	/**
	 * Shares the bad-password value, so callers of isUpdateAvailable cannot tell a bad
	 * subscription from a bad password by the code alone.
	 */
	public static final int UDATE_AVAILABLE_BAD_SUBSCRIPTION 		= UDATE_BAD_PASSWORD;
	
	public static final String UPDATE_DIR = "update/";
	public static final String UPDATE_BACKUP_DIR = "backup/";
	
	/**
	 * True while a result alert is showing and not yet clicked; it is read and written under the
	 * CDSUtil instance lock.
	 */
	private boolean isRunning = false;
	/**
	 * Set by onClick and checked between the steps of update; update and isUpdateAvailable set it
	 * back to false when they start.
	 */
	private boolean canceled;
	private CDSUtil.ForcedProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds CDS, so posted dialog
	 * work runs on that thread.
	 */
	private Handler handler = new Handler();
	
	private CDSProcessor[] processors;
	
	private CDSSettingsOpenHelper settingsHelper;
	private JSONObject json;
	
	private ConnectionManager downloader;  
	
	/**
	 * True while update or isUpdateAvailable runs; each clears it in a finally block.
	 */
	private boolean updating;
	
	private static final String TAG 				= "CDS";
	
	/**
	 * A static initializer, so the support address is read from Config once, when the class loads.
	 */
	private static final String ERROR_FILE_SYSTEM_FULL = 
		"The file system on your device is full. " +
		"Please make sure that you have enough free space on your device to install this update. " +
		"Also, if you are not installing to an SD card, please ensure that you set the Device Memory Limit option " +
		"(found in Media options) to the highest setting. Please contact " +
		Config.getString(Defines.LANG, "email.support") + " if you need further assistance.";
	
	/**
	 * Holds the last CDS constructed; getInstance returns null until a constructor has run.
	 */
	private static CDS instance = null;

	public static synchronized CDS getInstance()
	{
		return instance;
	}
	
	public CDS(Context instanceContext)
	{
		this.isRunning = false;
		
		settingsHelper = new CDSSettingsOpenHelper();
		json = IOUtil.getJSON();
		
		downloader = new ConnectionManager(settingsHelper,json);
		
		processors = new CDSProcessor[]{new AdsProcessor(), new ContentProcessor()};
		
		instance = this;
	}

	/**
	 * Always returns false; the outcome reaches the user through the alert dialog and is stored by
	 * CDSUtil.saveState.
	 */
	public synchronized boolean update(boolean showScreens)
	{
		updating = true;
		
		boolean errors = false;
		
		try
		{	
			canceled = false;
		
			// Each run gets a new ConnectionManager, which setParameters hands to every processor,
			// so for this run they all read and write the same errorCode and errorString.
			downloader = new ConnectionManager(settingsHelper,json);
		
			for (CDSProcessor processor : processors)
			{
				processor.reset();
				processor.setParameters(this.downloader, settingsHelper);
			}
			
			// Returning here still runs the finally block. The processors were just reset, so none
			// is at STATUS_SUCCESS, which means rollback, purge and restartForUpdate all run anyway.
			if (CDSUtil.getSubscription(false) == -102)
			{
				return false;
			}
			
			this.showDialogs(showScreens);
			// If the Manager's context is finishing or not in the foreground, none of the work
			// runs and only the finally block acts.
			if(!Manager.getInstance().getContext().isFinishing() && Manager.getInstance().getContext().isForeground())
			{
				int maxSize = 0;

				try
				{
					long freeSpace = IOUtil.createDir("");
					
					for (CDSProcessor processor : processors)
					{
						try
						{
							maxSize += processor.getDownloadSize();
						}
						catch (Exception e)
						{
							// A processor whose size query throws adds nothing to maxSize and is
							// marked STATUS_SERVER_ERROR, which getStatus later turns into the server-unavailable
							// message.
							processor.setStatus(CDSProcessor.STATUS_SERVER_ERROR);
							downloader.errorCode = CDSProcessor.STATUS_SERVER_ERROR;
						}
					}
					
					// createDir("") returns the free space that the summed sizes are checked
					// against. For example, sizes of 300 and 500 give 800; with 700 free, every
					// processor becomes STATUS_FILE_SYSTEM_FULL_ERROR.
					if (!errors && maxSize > freeSpace)
					{
						for (CDSProcessor processor : processors)
							processor.setStatus(CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR);
						
						errors = true;
					}
				}
				catch (IOException e)
				{
					errors = true;
					downloader.errorString = e.toString();
					
					for (CDSProcessor processor : processors)
						processor.setStatus(CDSProcessor.STATUS_OS_ERROR);
					
					RALNOTORLogger.d(TAG, e.toString());
				}
				
				// The backup and download phases are skipped once a size, space or IO error is
				// set, or after a cancel.
				if (!errors && !canceled)
				{
					try
					{
						int backupSize = 0;
				
						for (CDSProcessor processor : processors)
						{
							backupSize += processor.getBackupSize();
						}
						// A backup is made only when some processor reports backup data; the
						// backup directory is created and emptied before any processor writes into
						// it.
						if (backupSize > 0)
						{
							final int maxTmpSize = backupSize;
							
							handler.post(new Runnable()
							{
								public void run()
								{
									progressDialog.setMax(maxTmpSize);
									progressDialog.setMessage("Creating backup...");
								}
							});
							
							IOUtil.createDir(UPDATE_BACKUP_DIR);
							IOUtil.cleanUpDir(IOUtil.getDirPath(UPDATE_BACKUP_DIR),null);

							for (CDSProcessor processor : processors)
							{
								processor.backup(progressDialog);
							}
						}
						if (!canceled)
						{
							int totalProcCount = 0;
							int processedProcCount = 0;
							
							int procCount = 0;
							// Only processors still at STATUS_NONE and supported are counted. With two of
							// them the message reads "Downloading 1 of 2..." and then "Downloading
							// 2 of 2...".
							for (CDSProcessor processor : processors)
								if (processor.getStatus() == CDSProcessor.STATUS_NONE && processor.isSupported())
									totalProcCount++;
							
							for (CDSProcessor processor : processors)
							{
								if (processor.getStatus() == CDSProcessor.STATUS_NONE && processor.isSupported())
								{
									try
									{
										processedProcCount++;
										
										final CDSProcessor tmpProcessor = processor;
										final int tmpTotalProcCount = totalProcCount;
										final int tmpProcessedProcCount = processedProcCount;
										
										handler.post(new Runnable()
										{
											public void run()
											{
												// reset to default
												CDSUtil.getInstance().resetProgressDialog();
												
												try
												{
													progressDialog.setMax(tmpProcessor.getDownloadSize());
												}
												catch (Exception e)
												{}
												
												if (tmpTotalProcCount > 1)
													progressDialog.setMessage("Downloading " + tmpProcessedProcCount + " of " + tmpTotalProcCount + "...");
												else
													progressDialog.setMessage("Downloading...");
											}
										});
										
										processor.downloadFiles(progressDialog);
										if (!canceled)
										{
											handler.post(new Runnable()
											{
												public void run()
												{
													progressDialog.setProgress(progressDialog.getMax());
												}
											});
										}
										// Adds up the processing steps of the processors that were
										// downloaded, which becomes the progress maximum for the
										// processing phase.
										procCount += processor.getProcessCount();
									}
									catch (Exception e)
									{
										// A download failure takes the status from the shared
										// connection's errorCode.
										processor.setStatus(downloader.errorCode);
									}
								}
							}
							if (procCount > 0 && !canceled)
							{
								final int maxProcCount = procCount;
								
								handler.post(new Runnable()
								{
									public void run()
									{
										progressDialog.setMessage("Processing updates...");
										progressDialog.setMax(maxProcCount);
										progressDialog.setProgress(0);
									}
								});
							}
							// finish is called on every processor, including ones that were
							// skipped or failed.
							for (CDSProcessor processor : processors)
							{
								processor.finish(progressDialog);
							}
						}
					}
					catch (Exception e)
					{
						RALNOTORLogger.e(TAG, "Error", e);
					}
				}
			
				int status = getStatus();
				
				// A cancelled run saves no state and shows no result message.
				if (!canceled)
					CDSUtil.saveState(status);
				
				if (!canceled)
				{
					if (status == CDSProcessor.STATUS_SERVER_ERROR)
					{
						waitAndCleanUpTempDir(Config.getString(Defines.LANG, "error.server_unavailable"));
					}
					else if (status == CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR)
					{
						waitAndCleanUpTempDir(ERROR_FILE_SYSTEM_FULL);
					}
					else if (status == CDSProcessor.STATUS_OS_ERROR)
					{
						waitAndCleanUpTempDir(downloader.errorString + "\n" +
								"Please contact " + Config.getString(Defines.LANG, "email.support") + " if you need further assistance.");
					}
					else if (status == CDSProcessor.STATUS_INTERNAL_ERROR)
					{
						waitAndCleanUpTempDir(Config.getString(Defines.LANG, "label.update_failed"));
					}
					else
					{
						// Update Complete, clean up backup folder
						IOUtil.cleanUpDir(IOUtil.getDirPath(UPDATE_BACKUP_DIR),progressDialog);
						waitAndCleanUpTempDir(Config.getString(Defines.LANG, "label.update_complete"));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			RALNOTORLogger.d(TAG,e.toString());
		}
		finally
		{
			try
			{
				// Without force, purge touches only processors that ended in an error status.
				this.purge(false);
				
				// Any outcome other than a processor ending at STATUS_SUCCESS rolls the update back.
				if (canceled || errors
					|| getStatus() != CDSProcessor.STATUS_SUCCESS)
					IOUtil.rollback();

				for (CDSProcessor processor : processors)
					processor.cleanUp();

				IOUtil.cleanUpDir(IOUtil.getDirPath(UPDATE_BACKUP_DIR),null);

				// Posted even after the early subscription return, so the reader is always reset
				// to its default link.
				restartForUpdate();
			}
			finally
			{
				updating = false;
			}
		}
		return false;
	}

	/**
	 * A -102 subscription returns at once without contacting the server. Otherwise any processor
	 * reporting an update gives UPDATE_AVAILABLE, unless the subscription is -101, which shows a
	 * dialog and stops the loop. A processor that throws counts as having no update.
	 */
	public synchronized int isUpdateAvailable()
	{
		updating = true;
		try
		{
			canceled = false;
			int subscriptionStatus = CDSUtil.getSubscription(true);
			if(subscriptionStatus == -102)
			{
				return UDATE_BAD_PASSWORD;
			}
			
			int status = UPDATE_NOT_AVAILABLE;
			try
			{
				downloader = new ConnectionManager(settingsHelper,json);
				if(downloader.isConnectionAvailable())
				{
					for (CDSProcessor processor : processors)
					{
						try
						{
							processor.setParameters(this.downloader, settingsHelper);
							if (processor.isUpdateAvailable())
							{
								if(subscriptionStatus == -101)
								{
									CDSUtil.getInstance().showBadSubscriptionDialog();
									status = UDATE_AVAILABLE_BAD_SUBSCRIPTION;
									break;
								}
								status = UPDATE_AVAILABLE;
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			catch (Exception e)
			{
				status = UPDATE_NOT_AVAILABLE;
			}
			finally
			{
				RALNOTORLogger.d(TAG,"isUpdateAvailable() checked");
			}
			return status;
		}
		finally
		{
			updating = false;
		}
	}
	
	/**
	 * Uses the current connection when there is one; otherwise it asks a temporary
	 * ConnectionManager that is not kept.
	 */
	public boolean isConnectionAvailable()
	{
		boolean ret = false;
		if(downloader == null)
		{
			ret = new ConnectionManager(settingsHelper,json).isConnectionAvailable();
		}
		else
			ret = downloader.isConnectionAvailable();
		return ret;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (dialog == progressDialog)
		{
			// The flag is set before the cancel calls, so the update loops stop even if cancelling
			// the connection or a processor throws.
			canceled = true;
			Manager.getInstance().enableJump(true);
			
			if (downloader != null)
			{
				try
				{
					downloader.cancelUpdate();
				} catch(Exception e){}
			}

			for (CDSProcessor processor : processors)
			{
				try
				{
					processor.cancel();
				} catch(Exception e){}
			}
		}
		else if (dialog == alertDialog)
		{
			synchronized (CDSUtil.getInstance())
			{
				isRunning = false;
			}
		}
	}
	
	/**
	 * Blocks the calling thread, polling every 100 ms, until onClick on the alert clears
	 * isRunning; processors are cleaned up before the wait starts.
	 */
	private void waitAndCleanUpTempDir(String message)
	{
		// Without screens there is no dialog to show or wait for.
		synchronized (CDSUtil.getInstance())
		{
			isRunning = alertDialog != null;
		}

		final String tmp = message;
		
		if (alertDialog != null) handler.post(new Runnable(){
			public void run()
			{
				alertDialog.setMessage(tmp);
				alertDialog.show();
			}
		});
		
		for (CDSProcessor processor : processors)
			processor.cleanUp();
		try
		{
			// wait until the alert dialog is dismissed
			while (true)
			{
				synchronized (CDSUtil.getInstance())
				{
					if (!isRunning)
						break;
				}
				Thread.sleep(100);	
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Every Throwable is swallowed, so a failed purge is silent to callers, including the finally
	 * block of update.
	 */
	public void purge(boolean force)
	{
		try
		{
			if(settingsHelper == null)
				settingsHelper = new CDSSettingsOpenHelper();
			
			// A forced purge asks the server for the whole resource list: its stored date is
			// forgotten, so the list is sent and not a 304, on a connection opened as
			// isUpdateAvailable does.
			if(force)
				settingsHelper.deleteSettings(Config.getString("reader", "cds.app_resources_url"));
			if(downloader == null || force)
				downloader = new ConnectionManager(settingsHelper,json);
			
			for (CDSProcessor processor : processors)
			{
				// && binds tighter than ||. With force every processor is purged; without it, only
				// processors whose status is neither STATUS_NONE nor STATUS_SUCCESS.
				if(processor.getStatus() != CDSProcessor.STATUS_NONE && 
						processor.getStatus() != CDSProcessor.STATUS_SUCCESS || 
						force)
					processor.purge(this.downloader, settingsHelper);
			}
		}catch(Throwable e){}
	}
	
	/**
	 * Closes the settings helper and clears ConnectionManager's static state through its clean
	 * method.
	 */
	public void clean()
	{
		synchronized(settingsHelper)
		{
			if(settingsHelper != null)
			{
				settingsHelper.close();
			}
		}
		ConnectionManager.clean();
	}

	/**
	 * With showScreens false the dialog fields keep whatever values they already had.
	 */
	public void showDialogs(boolean showScreens) throws InterruptedException
	{
		if (showScreens)
		{
			CDSUtil.getInstance().createGUI(this);
			progressDialog = CDSUtil.getInstance().getProgressDialog();
			alertDialog = CDSUtil.getInstance().getAlertDialog();
		}
	}
	
	private int getStatus()
	{
		// An OS error decides at once; otherwise the last file-system-full or internal error seen,
		// then success if a processor finished, defaulting to a server error
		int status = CDSProcessor.STATUS_SERVER_ERROR;
		
		// Example: statuses FILE_SYSTEM_FULL then SUCCESS give FILE_SYSTEM_FULL, because SUCCESS
		// replaces only the default. SUCCESS then INTERNAL give INTERNAL. If every processor is
		// still STATUS_NONE, the result stays SERVER_ERROR.
		for (CDSProcessor processor : processors)
		{
			if (processor.getStatus() == CDSProcessor.STATUS_SUCCESS)
			{
				if (status == CDSProcessor.STATUS_SERVER_ERROR)
					status = CDSProcessor.STATUS_SUCCESS;
			}
			else if (processor.getStatus() == CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR)
			{
				status = CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR;
			}
			else if (processor.getStatus() == CDSProcessor.STATUS_OS_ERROR)
			{
				status = CDSProcessor.STATUS_OS_ERROR;
				break;
			}
			else if(processor.getStatus() == CDSProcessor.STATUS_INTERNAL_ERROR)
			{
				status = CDSProcessor.STATUS_INTERNAL_ERROR;
			}
		}
		return status;
	}
	
	/**
	 * Posts one UI task that reloads Config and re-enables jumps. When a CGDB instance exists, the
	 * task also resets it, updates history, resets the Manager and jumps to the default link.
	 */
	private synchronized void restartForUpdate()
	{		
		handler.post(new Runnable()
		{
			public void run()
			{
				
				Config.reset();
				Manager.getInstance().enableJump(true);
				CGDB cgdb = CGDB.getInstance();
				if(cgdb != null)
				{
					cgdb.reset();
					
					Reader.manageHistory();
					
					Manager.getInstance().reset();
					Manager.getInstance().jump(Config.getDefaultLink());
				}
				// Absent when the update ended before its dialogs were made.
				if (progressDialog != null) progressDialog.forceDismiss();
			}
			
		});

	}

	/**
	 * Lets outside code set the flag; the next update or isUpdateAvailable call sets it again.
	 */
	public void setUpdating(boolean updating)
	{
		this.updating = updating;
	}

	public boolean isUpdating()
	{
		return updating;
	}
	
}
