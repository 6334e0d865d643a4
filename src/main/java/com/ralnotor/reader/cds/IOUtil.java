/*
 * Resolves and manages the update storage area, whose paths are built as update path + "RALNOTOR/"
 * + configured shortname + a relative path. Callers use it to create, count, clear, roll back and
 * purge files there. It also reads a JSON asset, copies files and deletes a file while blocking
 * until it is gone. getDirPath and createDir build the same path. rollback and purge act on the
 * directories resolved from CDS.UPDATE_BACKUP_DIR and CDS.UPDATE_DIR.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.StatFs;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class IOUtil {
	private static String TAG = "IOUtil";
	
	private IOUtil(){}
	
	/**
	 * Reads the whole asset in one read call sized by available(); any failure is logged and null
	 * is returned.
	 */
	static JSONObject getJSON() {
		AssetManager assets = Manager.getInstance().getContext().getAssets();
		InputStream is = null;
		JSONObject ret = null;
		try {
			is = assets.open("if_modified_since.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer, 0, buffer.length);
			String json = new String(buffer);
			ret = new JSONObject(json);
			
		} catch (Exception e) {
			RALNOTORLogger.d(TAG, "Problem with reading if_modified_since file from resource "+e);
		}
		finally {
			try {is.close();} catch (Exception e) {/*suppress*/}
		}
		return ret;
	}
	
	
	/**
	 * Deletes each entry of the directory, then the directory itself; entry names are appended
	 * directly, so path must end with a separator. A subdirectory that still has entries fails its
	 * delete and is only logged, and every exception is swallowed.
	 */
	public static void cleanUpDir(String path, final ProgressDialog dlg) { 
		try {
			File fc = new File(path);
			RALNOTORLogger.d(TAG, "**** Cleaning up "+fc.getAbsolutePath());
			Handler h = null;
			// we need to goto main thread for UI change
			if (dlg != null) h = Manager.getInstance().getContext().handler;
			if (fc.exists() && fc.isDirectory()){
				String l[] = fc.list();
				String fName;
				for (int i=0; i < l.length; i++){
					fName = path + l[i];
					RALNOTORLogger.d(TAG, "Deleting file: "+fName);
					new File(fName).delete();
					File f = new File(fName);
					if (f.exists())
						RALNOTORLogger.d(TAG, "FILE "+fName+" WAS NOT DELETED");
					else
						RALNOTORLogger.d(TAG, "File "+fName+" deleted successfuly");
					// The dialog advances by one per entry whether or not the delete succeeded;
					// the update goes through the main-thread handler taken above.
					if (dlg != null) {
						h.post(new Runnable(){
				            @Override
				            public void run(){
				            	dlg.incrementProgressBy(1);
				            }
				        });
					}
				}
				if (!fc.delete())
					RALNOTORLogger.d(TAG, "Cleaning problem: "+path);
			}
			RALNOTORLogger.d(TAG, "**** Clean up END");
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Builds <update path>RALNOTOR/<shortname>/<path>, creating missing parents, and returns the
	 * free bytes on the update volume.
	 */
	public static long createDir(String path) throws IOException {
		String updatePath = UpdateTab.getUpdatePath()+"RALNOTOR/";
		updatePath += Config.getString("reader","shortname")+"/";
		updatePath += path;
		File fc = new File(updatePath);
		RALNOTORLogger.d(TAG, "CREATING "+fc.getAbsolutePath());
		if (!(fc.exists() && fc.isDirectory())){
			fc.mkdirs();
		}
		
		// Free space is measured on the update path root, not on the new directory. The cast to
		// long comes before the multiply, so 4096 bytes × 1,000,000 blocks gives 4,096,000,000
		// without int overflow.
		StatFs fs = new StatFs(UpdateTab.getUpdatePath());
		return (long) fs.getBlockSize() * fs.getAvailableBlocks();
	}
	
	/**
	 * Builds the same path as createDir without touching the disk; for example "tmp_ads/" gives
	 * <update path>RALNOTOR/<shortname>/tmp_ads/.
	 */
	public static String getDirPath(String path) {
		String updatePath = UpdateTab.getUpdatePath()+"RALNOTOR/";
		updatePath += Config.getString("reader", "shortname")+"/";
		updatePath += path;
		return updatePath;		
	}
	
	/**
	 * Returns 0 both for a missing path and when list() yields null, as it does for a plain file.
	 */
	public static int getDirFileCount (String location) {
		File fc = new File(location);
		if (fc.exists()) {
			String[] l = fc.list();
			if (l != null) return l.length;
			else return 0; 
		} else {
			return 0;
		}
	}
	
	// moves the backed up files back into the update dir
	public static void rollback() {
		String backupDir = getDirPath(CDS.UPDATE_BACKUP_DIR);
		String updateDir = getDirPath(CDS.UPDATE_DIR);
		
		File bkpDirFile = new File(backupDir);
		if (bkpDirFile.exists()) {
			File[] bkpFiles = bkpDirFile.listFiles();
			for (File f: bkpFiles) {
				File to = new File(updateDir+f.getName());
				f.renameTo(to);
				RALNOTORLogger.d(TAG, "RLBCK "+f.getAbsolutePath()+" -> "+to.getAbsolutePath());
			}
		}
	}
	
	public static void purge(ArrayList <String>purgeFiles) {
		File f = null;
		String updateDir = getDirPath(CDS.UPDATE_DIR);
		for (String item : purgeFiles) {
			// The substring keeps the leading '/', so "a/b/c.pdb" becomes "/c.pdb" appended to the
			// update dir; an item without '/' makes substring(-1) throw.
			String fname = item.substring(item.lastIndexOf('/'));
			f = new File(updateDir+fname);
			if (f.exists()) {
				f.delete();
			}
		}
		// After the listed files, every ".pdb" file in the update dir is deleted, whether or not
		// it was listed.
		File[] pdbfiles = new File(updateDir).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".pdb");
			}
		});
		for (File bfile: pdbfiles)
			bfile.delete();
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or less, creating dst first if needed; any
	 * failure is logged and rethrown.
	 */
	public static void copyfile(File src, File dst) throws Exception {
		try { 
			InputStream in = new FileInputStream(src); 
			if (!dst.exists()) dst.createNewFile(); 
			OutputStream out = new FileOutputStream(dst); 
			// Transfer bytes from in to out 
			byte[] buf = new byte[1024]; 
			int len; 
			while ((len = in.read(buf)) > 0) { 
				out.write(buf, 0, len); 
			} 
			in.close(); 
			out.close(); 
		} 
		catch (Exception ex) { 
			RALNOTORLogger.e("IOUtil", "copy failed", ex); 
			throw ex; 
		}
	}	
	/**
	 * After a successful delete, blocks, polling every 1 ms, for as long as the path still exists.
	 * Always returns null, so
	 * callers can clear their reference with f = delete(f).
	 */
	public static File delete(File f) {
		// A path that can't be deleted would never disappear.
		if (!f.delete()) return null;
		// wait until the file is really gone
		do {
			f = new File(f.getAbsolutePath());
			// Each poll sleeps 1 ms, and an interrupt is ignored, so the loop keeps waiting.
			try{Thread.sleep(1);} catch (Exception e) {/*ignore*/}
		} while (f.exists());
		return null;
	}	
}
