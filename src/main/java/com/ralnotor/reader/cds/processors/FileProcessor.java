/*
 * Fetches one named type of resource file into a temp directory, then moves the files into
 * CDS.UPDATE_DIR, keeping per-run state that reset clears. The type's entry in the resources JSON
 * is either one file name or a nested object whose leaves are names. getDownloadSize fills files
 * with the names whose size is above zero, downloadFiles fetches them into tmp_<type>/ and records
 * their dates, and finish moves them and saves the dates. So reset, setResources, getDownloadSize,
 * downloadFiles and finish run in that order, and a step that clears supported makes the later
 * steps skip their work.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONObject;

public class FileProcessor {
	private static final String TAG = "FILEP";

	protected ProgressUpdater updater;

	/**
	 * False until reset sets it; cleared when the type has no files, no positive sizes, or a
	 * failed update check.
	 */
	protected boolean supported;

	/**
	 * Set by cancel; finish skips all its work once it is set.
	 */
	protected boolean canceled;

	protected CDSSettingsOpenHelper settingsHelper;

	/**
	 * Holds a CDSProcessor status or the connection manager's error code.
	 */
	protected int status;

	/**
	 * Maps each downloaded file name to the date that the connection manager returned for it.
	 */
	protected HashMap<String, String> dates;

	protected JSONObject resources;

	protected ConnectionManager downloader;

	/**
	 * Names with a positive size, filled by getDownloadSize and then read by downloadFiles,
	 * moveFiles and getBackupSize.
	 */
	protected ArrayList<String> files;

	/**
	 * Cached total, where zero means not yet computed.
	 */
	protected int downloadSize;
	protected int processCount;

	protected String type;

	protected int backupSize;

	public FileProcessor(final String type) {
		this.type = type;
		files = new ArrayList<String>();
		updater = new ProgressUpdater();
		dates = new HashMap<String, String>();
	}

	public int getProcessCount() {
		RALNOTORLogger.d(TAG, "PROCESS COUNT");
		return IOUtil.getDirFileCount(getTempDir()) + getBackupSize();
	}

	/**
	 * Move files from temporary to proper folder
	 * 
	 * @throws Exception
	 */
	public void finish(ProgressDialog dialog) throws Exception {
		if (!canceled && supported) {
			try {
				RALNOTORLogger.d(TAG, "FINISH");
				updater.setProgressDialog(dialog);
				moveFiles(
						getTempDirName(),
						CDS.UPDATE_DIR,
						true);
				saveDates(settingsHelper);
				// STATUS_SUCCESS stops a second finish through ContentProcessor, which proceeds only at
				// STATUS_NONE.
				status = CDSProcessor.STATUS_SUCCESS;
			} catch (Exception e) {
				RALNOTORLogger.e("FP", e.toString(), e);
				downloader.errorString = e.toString();
				status = CDSProcessor.STATUS_OS_ERROR;
				throw e;
			}
		}
	}

	/**
	 * An object entry is crawled for its leaves; any other entry is read as one name. Example:
	 * {"css": {"a": "x.css", "b": {"c": "y.css"}}} gives x.css and y.css. An empty object returns
	 * an empty list but sets supported to false; a missing entry returns null.
	 */
	ArrayList<String> getSupportedFiles(JSONObject resources)
	{
		JSONObject object = resources.optJSONObject(type);
		if (object != null) {
			ArrayList<String> slist = new ArrayList<String>();
			crawl(object, slist);
			if (slist.size() == 0) {
				supported = false;
			}
			return slist;
		} else {
			// optString returns a non-null default when the key is missing, so the length check
			// decides the case.
			String sFile = resources.optString(type);
			if (sFile != null && sFile.length() > 0) {
				ArrayList<String> slist = new ArrayList<String>(1);
				RALNOTORLogger.d(TAG, type + " sf: " + sFile);
				slist.add(sFile);
				return slist;
			} else {
				supported = false;
				return null;
			}
		}	

	}
	
	private void crawl(JSONObject object, ArrayList<String> slist) {

		Iterator<String> iterator = object.keys();
		if (iterator == null) {
			return;
		}
		while (iterator.hasNext()) {
			String key = iterator.next();
			// A nested object is walked recursively; any other value is added as optString renders
			// it.
			JSONObject o2 = object.optJSONObject(key);
			if (o2 != null) {
				crawl(o2, slist);
			} else {
				String sFile = object.optString(key);
				if (sFile != null) {
					slist.add(sFile);
					RALNOTORLogger.d(TAG, type + " sf: " + sFile);
				}
			}
		}
	}

	private void moveFiles(String sourcePath, String destPath, boolean isMove)
			throws Exception {

		IOUtil.createDir(destPath);
		String dirName = IOUtil.getDirPath(destPath);

		for (String filepath : files) {
			// remove folders if any
			String name = filepath.substring(filepath.lastIndexOf('/') + 1);
			File from = new File(IOUtil.getDirPath(sourcePath) + name);

			RALNOTORLogger.d(TAG, "MOVING " + from.getAbsolutePath()
					+ " to " + dirName + name);

			// A file missing from the source is skipped, with no error and no progress step.
			if (from.exists()) {
				File to = new File(dirName + name);

				if (to.exists()) {
					to.delete();
				}
				if (isMove) {
					// A failed rename throws, and finish turns that into STATUS_OS_ERROR.
					if (!from.renameTo(to)) {
						throw new IOException("Could not move " + name);
					}
				} else {
					IOUtil.copyfile(from, to);
				}

				RALNOTORLogger.d(TAG,
						"MOVED " + from.getAbsolutePath() + " to " + dirName
								+ name);
				updater.increaseProgress();
			}
		}
	}

	protected int getBackupSize() {

		if (backupSize > 0) {
			return backupSize;
		}
		int result = 0;
		TreeSet<String> tmpSet = new TreeSet<String>();
		for (String filepath : files) {
			// remove folders if any
			String to = filepath.substring(filepath.lastIndexOf('/') + 1);

			File file = new File(IOUtil.getDirPath(CDS.UPDATE_DIR)
				+ to);

			if (file.exists()) {
				// The set counts each bare name once. Example: a/x.css and b/x.css count as one
				// file.
				if (tmpSet.add(to)) {
					result++;
				}
			}
		}
		backupSize = result;
		return result;
	}

	protected void backup(ProgressDialog dialog) throws Exception {
		try {
			updater.setProgressDialog(dialog);
			// Copies (isMove false), so the files stay in UPDATE_DIR.
			moveFiles(
					CDS.UPDATE_DIR,
					CDS.UPDATE_BACKUP_DIR,
					false);
		} catch (IOException e) {
			// Only an IOException sets the status here; other exceptions pass through with the
			// status unchanged.
			status = CDSProcessor.STATUS_OS_ERROR;
			downloader.errorString = e.toString();
			throw e;
		}
	}

	public void reset() {
		canceled = false;
		status = CDSProcessor.STATUS_NONE;
		// resources is kept until setResources replaces it.
		supported = true;
		files.clear();
		downloadSize = 0;
		dates.clear();
		backupSize = 0;
	}

	protected void saveDates(CDSSettingsOpenHelper helper) {
		for (String key : dates.keySet()) {
			helper.saveSettings(key, dates.get(key));
		}
	}

	protected String getTempDir() {
		return IOUtil.getDirPath(getTempDirName());
	}

	protected String getTempDirName() {
		// Example: type "css" gives "tmp_css/".
		return "tmp_" + type + "/";
	}

	public void setResources(final JSONObject resources) {
		this.resources = resources;
	}

	public boolean isUpdateAvailable() throws Exception {
		ArrayList<String> slist = getSupportedFiles(resources);
		boolean updateAvailable = false;
		if (slist != null && !slist.isEmpty()) {
			for (String str : slist) {
				try {
					// |= keeps asking about every file after one reports an update.
					updateAvailable |= downloader.isUpdateAvailable(str);
				} catch (IOException e) {
					// Takes the connection manager's error code as the status and drops support
					// before rethrowing.
					status = downloader.errorCode;
					supported = false;
					throw e;
				}
			}
			
		} else {
			supported = false;
		}
		return updateAvailable;
	}

	public void downloadFiles(ProgressDialog progressDialog) throws Exception {
		if (!supported) {
			return;
		}
		try {
			createTempDir();
		} catch (Exception e) {
			status = CDSProcessor.STATUS_OS_ERROR;
			throw e;
		}
		// Only names kept by getDownloadSize are fetched, so it must run first; with an empty list
		// nothing is downloaded.
		for (String str : files) {
			try {
				String date = downloader.get(str, getTempDir(),
						progressDialog);
				// A null date leaves the file with no saved date.
				if (date != null) {
					dates.put(str, date);
				}
			} catch (IOException e) {
				status = downloader.errorCode;				
				throw e;
			}
		}

	}

	public int getDownloadSize() throws Exception {
		if (!supported) {
			return 0;
		}
		// This cache also keeps a second call in the same run from adding each name to files
		// twice.
		if (downloadSize > 0) {
			return downloadSize;
		}
		ArrayList<String> slist = getSupportedFiles(resources);
		if (slist != null && !slist.isEmpty()) {
			Iterator<String> iter = slist.iterator();
			int total = 0;
			while (iter.hasNext()) {
				String source = iter.next();
				try {
					int size = downloader.getResourceSize(source);
					// Names sized zero or below are left out. Example: sizes 10, 0 and 5 keep two
					// files, with a total of 15.
					if (size > 0) {
						files.add(source);
						total += size;
					}
				} catch (Exception e) {
					status = downloader.errorCode;
					throw e;
				}
			}
			downloadSize = total;
			if (total == 0) {
				supported = false;
			}
		} else {
			supported = false;
			downloadSize = 0;
		}
		return downloadSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isSupported() {
		return supported;
	}

	protected void createTempDir() throws IOException {
		IOUtil.createDir(getTempDirName());

	}
	public void cancel() {
		canceled = true;
	}
	public void cleanUp() {
		IOUtil.cleanUpDir(getTempDir(), null);
	}

	public void setConnectionManager(ConnectionManager downloader) {
		this.downloader = downloader;
	}
	public void setSettingsHelper(CDSSettingsOpenHelper helper) {
		settingsHelper = helper;
	}

}
