package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One stage of a content update. Status values are all negative. STATUS_NONE means no outcome yet,
 * and STATUS_SUCCESS is set by finish.
 */
public interface CDSProcessor {
	
	
	public static final int STATUS_FILE_SYSTEM_FULL_ERROR = -5;
	public static final int STATUS_OS_ERROR = -6;
	public static final int STATUS_SERVER_ERROR = -4;
	public static final int STATUS_INTERNAL_ERROR = -3;
	public static final int STATUS_SUCCESS = -2;
	public static final int STATUS_NONE = -1;
	
	void backup(ProgressDialog dlg) throws Exception;
	
	void downloadFiles(ProgressDialog dlg) throws Exception;

	boolean isUpdateAvailable() throws Exception;
	
	ArrayList<String> getSupportedFiles(JSONObject files);
	
	int getDownloadSize() throws Exception;
	
	/**
	 * Returns the number of steps to enable progress dialog.
	 */
	int getProcessCount();
	
	int getStatus();
	
	void setStatus(int status);
	
	/**
	 * Cleans up if some error occurred during downloadFiles & startProcess
	 * and after finish()
	 */
	void cleanUp();
	
	/**
	 * Executed after all steps it take to update (backup, filesdownload, process, ...)
	 * @param dlg
	 */
	void finish(ProgressDialog dlg) throws Exception;
	
	/**
	 * Stops whatever the instance is doing.
	 */
	void cancel();
	
	/**
	 * Clears per-run state before the next check. AdsProcessor also marks itself supported again
	 * here.
	 */
	void reset();
	
	boolean isSupported();
	
	/**
	 * Must be called before any network step, because the processors use these collaborators
	 * directly.
	 */
	void setParameters(ConnectionManager downloader, CDSSettingsOpenHelper settingsHelper);
	
	void purge(ConnectionManager downloader, CDSSettingsOpenHelper settingsHelper) throws Exception;
	
	/**
	 * Returns size of files that has to be moved into backup
	 */
	int getBackupSize();

}
