/*
 * Handles the "cgdb" resource type, whose JSON entry is an array of file names, and moves these
 * files by name pattern rather than from the download list. finish moves each name ending in pdb
 * from the type's temp directory into CDS.UPDATE_DIR, then saves the download dates. backup copies
 * the same pattern from CDS.UPDATE_DIR to CDS.UPDATE_BACKUP_DIR. Progress goes through the
 * inherited updater, so setProgressDialog runs before each move.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGDBProcessor extends FileProcessor {
	private static final String TAG = "CDGBP";

	public CGDBProcessor() {
		super("cgdb");
	}

	@Override
	public int getProcessCount() {
		RALNOTORLogger.d(TAG, "PROCESS COUNT");
		return IOUtil.getDirFileCount(getTempDir()) + getBackupSize();
	}

	@Override
	public void finish(ProgressDialog dialog) throws Exception
	{
		if (!canceled && supported) {
			
			updater.setProgressDialog(dialog);
			// Cancel is checked before each file, so a cancel stops the move after the current
			// file.
			movePDB(getTempDirName(), CDS.UPDATE_DIR, true, true);
			// A cancel during the move leaves it part done, and records nothing.
			if (!canceled) {
				saveDates(settingsHelper);
				status = CDSProcessor.STATUS_SUCCESS;
			}
		}
	}
	@Override
	ArrayList<String> getSupportedFiles(JSONObject resources) {
		// Unlike the base class, the entry must be a JSON array; an object or plain string under
		// "cgdb" marks the type unsupported.
		JSONArray array = resources.optJSONArray(type);
		if (array == null || array.length() == 0) {
			supported = false;
			return null;
		}
		int size = array.length();
		ArrayList<String> result = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			try {
				String sFile = array.getString(i);
				result.add(sFile);
			} catch (JSONException e) {
				// One unreadable element drops the whole list, and supported keeps its value.
				return null;
			}
		}
		return result;
	}
	
	private void movePDB(String sourceDirectoryName, String destDirectoryName, boolean checkForCancel, boolean isMove) throws Exception {
		File dir = new File(IOUtil.getDirPath(sourceDirectoryName));
		if (!dir.exists()) {
			return;
		}
		IOUtil.createDir(destDirectoryName);
		File[] files = dir.listFiles();
		String dirName = IOUtil.getDirPath(destDirectoryName);
		for (File from : files) {
			if (checkForCancel && canceled) {
				break;
			}
			// matches needs the whole name to match, so this takes any name ending in "pdb", with
			// or without a dot before it.
			if (from.getName().matches(".*?pdb")) {
				RALNOTORLogger.d("CGDB", "MOVING " + from.getAbsolutePath()
						+ "\t to \t" + dirName + from.getName());

				File to = new File(dirName + from.getName());
				if (to.exists()) {
					RALNOTORLogger.d("CGDB", "DELETING OLD");
					// The old destination is cleared first, so renameTo or copyfile writes a fresh
					// file.
					to.delete();
				}
				if (isMove) {
					RALNOTORLogger.i("CGDB", "mv");

					from.renameTo(to);
				} else {
					RALNOTORLogger.i("CGDB", "cp");
					IOUtil.copyfile(from, to);
				}
				updater.increaseProgress();
			}
		}

	}
	
	@Override
	protected int getBackupSize() {

		// The count is cached after the first nonzero result; a zero count is recomputed on each
		// call, and reset clears the cache.
		if (backupSize > 0) {
			return backupSize;
		}
		File backupDir = new File(IOUtil.getDirPath(CDS.UPDATE_DIR));
		if (!backupDir.exists()) {
			return 0;
		}
		File[] files = backupDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".pdb")) {
					return true;
				}
				return false;
			}
		});
		backupSize = files.length;
		return files.length;
	}

	@Override
	protected void backup(ProgressDialog dialog) throws Exception {

		updater.setProgressDialog(dialog);
		// Copies (isMove false) and does not check for cancel, so UPDATE_DIR keeps all its pdb
		// files.
		movePDB(CDS.UPDATE_DIR, CDS.UPDATE_BACKUP_DIR, false, false);
	}

}
