/*
 * Runs the ads part of a content update through the CDSProcessor steps. setParameters must supply
 * the downloader and settings store, and reset must run first, since it sets supported to true.
 * getDownloadSize fetches a list of ad resource URLs and keeps those with a positive size.
 * downloadFiles stores them in tmp_ads/, and getProcessCount parses each file into adsList. finish
 * merges adsList into AdDataManager, drops expired ads and saves the response dates. status holds
 * a STATUS_ code or the downloader's errorCode, and finish only runs while it is STATUS_NONE.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.ByteString;
import com.ralnotor.proto.manager.AdDataManager;
import com.ralnotor.proto.messages.AdContent;
import com.ralnotor.proto.messages.AdMessage;
import com.ralnotor.proto.messages.AdMessageIDList;
import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONObject;

public class AdsProcessor implements CDSProcessor {
	private final static String TAG = "ADSP";
	
	private boolean supported;
	/**
	 * Cached total; 0 means not yet computed or nothing to fetch.
	 */
	private int downloadSize;
	private ArrayList<String> files = new ArrayList<String>();

	/**
	 * Server date of the last downloaded file; it becomes each ad's received time and the cleanup
	 * cutoff.
	 */
	private long serverDate;
	protected HashMap<String,String> dates = new HashMap<String,String>(); //maps resource name to date
	private CDSSettingsOpenHelper settingsHelper;
	private ConnectionManager downloader;
	private int status = STATUS_NONE; //status of update
		
	/**
	 * Keyed by ad message id, so a duplicate id keeps the last parsed ad.
	 */
	private HashMap<Integer, VOIDMessage> adsList = new HashMap<Integer, VOIDMessage>();
	private ProgressUpdater updater = new ProgressUpdater();
	
	/**
	 * Checked only between list lines, so a resource request already running completes.
	 */
	private boolean canceled;
	
	
	@Override
	public void backup(ProgressDialog dlg) throws IOException {
	}

	@Override
	public void downloadFiles(ProgressDialog dlg) throws Exception {
		if (supported) {
			try {
				IOUtil.createDir(getTempDirName());
			} catch (Exception e) {
				status = STATUS_OS_ERROR;
				throw e;
			} 
			for (String file: files) {
				try {
					// Each file is saved under its last path segment in the temp dir, where
					// getAdFromFile looks for it.
					String newDate = downloader.get(file, IOUtil.getDirPath(getTempDirName()), dlg);
					// Overwritten per file, so the last file's date wins.
					serverDate = downloader.getServerDate(file);
					if (newDate != null) dates.put(file, newDate);
					// The list's URL keeps the date too: getUnixTimestamp sends it as published_at.
					if (newDate != null) dates.put(Config.getString("reader", "cds.ads_resources_url"), newDate);
				} catch (IOException e) {
					status = downloader.errorCode;
					throw e;
				}
			}
		}	
	}

	private String getUpdateAddress() {
		String baseUrl = Config.getString("reader", "cds.ads_resources_url");
		String url = baseUrl;
		url += "?product_id="+Config.getInt("reader", "product_id")+"&platform_id="+Defines.PLATFORM_ID;
		// A display 480 wide and 800 high sends "480x800,800x480", covering both orientations.
		url += ("&resolutions="+getResolution());
		url += getUnixTimestamp(baseUrl);
		return url;
	}
	
	private String getResolution() {
		Display display = ((WindowManager) Manager.getInstance().getContext().
	    		getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth(); 
		int height = display.getHeight();
		return width+"x"+height+","+height+"x"+width;
	}
	
	/**
	 * With no stored date, the parameter is left out; an unparsable date leaves timestamp 0 and
	 * sends "&published_at=0". Milliseconds are divided by 1000 to get seconds.
	 */
	private String getUnixTimestamp(String url) {
		String standardDate = settingsHelper.getSettings(url);
		long timestamp = 0;
		if (standardDate == null) return "";
		try {
			Locale locale = Locale.ENGLISH;
			SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", locale);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = sdf.parse(standardDate);
			timestamp = d.getTime();
		} catch (Exception e) {
			RALNOTORLogger.d(TAG, e.toString());
		}
		return "&published_at="+timestamp/1000;
	}
	
	@Override
	public boolean isUpdateAvailable() throws Exception {
		String update = downloader.getResource(getUpdateAddress());
		BufferedReader reader = new BufferedReader(new StringReader(update));
		boolean available = false;
		do {
			String file = reader.readLine();
			if (file == null || canceled) break;
			if (file.length() == 0) continue; // there will be also \n at the end of lines 
			// |= evaluates the right side every time, so each listed file is checked even after
			// one reports an update.
			available |= downloader.isUpdateAvailable(file);
		} while (true);
		return available;		
	}

	@Override
	public ArrayList<String> getSupportedFiles(JSONObject files) {
		return null;
	}

	@Override
	public int getDownloadSize() throws Exception {
		// A cached positive size returns at once, so repeat calls neither refetch the list nor add
		// to files again.
		if (downloadSize > 0) return downloadSize;
		if (!supported) return 0;
		if (downloadSize > 0) return downloadSize;
		String update = downloader.getResource(getUpdateAddress());
		BufferedReader reader = new BufferedReader(new StringReader(update));
		int size = 0;
		do {
			String file = reader.readLine();
			if (file == null || canceled) break;
			if (file.length() == 0) continue; // there will be also \n at the end of lines
			try {
				int fileSize = downloader.getResourceSize(file);
				// Entries reporting a size of 0 or less are never downloaded.
				if (fileSize > 0) {
					this.files.add(file);
					size += fileSize;
				}
			} catch (Exception e) {
				status = downloader.errorCode;
				throw e;
			}
		} while (true);
		// An empty list turns the processor off for this run, so downloadFiles and finish do
		// nothing.
		if (files == null || files.isEmpty()) {
			supported = false;
			return 0;
		}
		downloadSize = size;
		if (size == 0) supported = false;
		return size;
	}

	@Override
	public int getProcessCount() {
		if (files.isEmpty()) return 0;
		int steps = 0;
		// Replaces adsList, so this must run after downloadFiles and before finish, which reads
		// it.
		adsList = new HashMap<Integer, VOIDMessage>(files.size());
		// Two steps per file plus one per distinct uid: 3 files with uids {1,2}, {2,3} and none
		// give 6 + 3 = 9.
		steps += files.size()*2;
		try {
			steps += getUIDListSize(files);
		} catch (Exception e) {
			// A parse failure leaves status not STATUS_NONE, so finish skips merging.
			status = STATUS_OS_ERROR;
			downloader.errorString = e.toString();
			return 0;
		}
		return steps;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void cleanUp() {
		//delete tmp
		IOUtil.cleanUpDir(IOUtil.getDirPath(getTempDirName()), null);
	}

	@Override
	public void finish(ProgressDialog dlg) throws Exception {
		if (supported && status == STATUS_NONE) {
			processAds(serverDate, dlg);
			// Expired and deleted ads leave the stores with each update.
			AdDataManager.getInstance().cleanup(serverDate);
			saveDates(settingsHelper);
			status = STATUS_SUCCESS;
		}
	}

	@Override
	public void cancel() {
		canceled = true;
	}

	@Override
	public void reset() {
		files.clear();
		canceled = false;
		supported = true;
		downloadSize = 0;
		adsList.clear();
		dates.clear();
		status = STATUS_NONE;
		serverDate = 0;
	}

	@Override
	public boolean isSupported() {
		return supported;
	}

	@Override
	public void setParameters(ConnectionManager downloader,
			CDSSettingsOpenHelper settingsHelper) {
		this.downloader = downloader;
		this.settingsHelper = settingsHelper;
	}

	@Override
	public void purge(ConnectionManager downloader,
			CDSSettingsOpenHelper settingsHelper) {
		IOUtil.cleanUpDir(IOUtil.getDirPath(getTempDirName()), null);
	}

	@Override
	public int getBackupSize() {
		return 0;
	}
	
	private String getTempDirName() {
		return "tmp_ads/";
	}

	//process list of ads files and return the uidlist size
	private int getUIDListSize(ArrayList<String> fileNames) throws Exception {
		int size = fileNames.size();
		AdMessage ad;
		// The TreeSet drops repeated uids across ads.
		TreeSet<Integer> uidlist = new TreeSet<Integer>();
		for (int i = 0; i < size; i++) {
			byte[] content = getAdFromFile(fileNames.get(i));
			// A file missing from the temp dir yields null and is skipped without error.
			if (content != null) {
				try {
					ad = new AdMessage();
					ad.readFrom(CodedInputStream.newInstance(content));
					adsList.put(ad.getAd_message_id(), ad);
					int[] uids = ad.getUid();
					if (uids != null) {
						for (int id=0; id<uids.length;id++) uidlist.add(uids[id]);
					}
				} catch (IOException e) {
					downloader.errorString =  e.toString();
					// getProcessCount marks the update failed.
					throw e;
				}
			}
		}
		return uidlist.size();
	}
	
	private byte[] getAdFromFile(String address) throws Exception {
		int index = address.lastIndexOf('/');
		// The name after the last '/' is used, so "x/y/ad1.bin" reads tmp_ads/ad1.bin.
		String fileName = address.substring(++index);
		String filePath = IOUtil.getDirPath(getTempDirName()) + fileName;
		File file = new File(filePath);
		byte[] b = null;
		InputStream is = null;
		if (file.exists()) {
			try {
				is = new FileInputStream(file);
				ByteArrayOutputStream os = new ByteArrayOutputStream((int)file.length());
				byte[] buf = new byte[5000];
				int res;
				boolean finished = false;
				do {
					res = is.read(buf);
					// Only a negative read ends the loop; a read of 0 bytes just polls again.
					if (res < 0) finished = true;
					else if (res > 0) os.write(buf, 0, res);
				} while (!finished);
				b = os.toByteArray(); 
			} finally {
				if (is != null) try {is.close();} catch(Exception ex) {/**/}			
			}
		}
		return b;
	}

    /**
     * For each ad: stamps the received date, and moves its content into a separate AdContent map,
     * leaving the ad without content. It strips the ad's id from every existing uid list, then
     * adds the id to the list of each uid it names. All three maps then go to AdDataManager.addAds
     * with the progress updater.
     */
    private void processAds(long serverDate, ProgressDialog dlg) {
    	HashMap<Integer, VOIDMessage> SSAdsData = new HashMap<Integer, VOIDMessage>(adsList.size());
    	HashMap<Integer, VOIDMessage> changedLists = new HashMap<Integer, VOIDMessage>();
    	AdDataManager sma = AdDataManager.getInstance();
    	HashMap<Integer, VOIDMessage> ulist = sma.getUIDLists();
		AdMessage ad = null;
		AdContent adc = null;
		int[] uids;
		int value;
		AdMessageIDList messageIdList;
		// sending update
		updater.setProgressDialog(dlg);
		Iterator<VOIDMessage> iterator = adsList.values().iterator();
		while (iterator.hasNext()) {
			// The cast holds because getUIDListSize only puts AdMessage values.
			ad = (AdMessage) iterator.next();
			ad.setReceived(serverDate);
			ByteString content = ad.getContent();
			if (content != null) {
				adc = new AdContent();
				adc.setContent(content);
				ad.setContent(null);
				SSAdsData.put(ad.getAd_message_id(), adc);
			}
			uids = ad.getUid();
			if (uids != null) {
				value = ad.getAd_message_id();
				// remove the ad from the existing lists first
				// get lists to be adjusted
				updateUidLists(ulist, changedLists, value);
				for (int i=0; i<uids.length; i++) {
					int id = uids[i];
					// use the adjusted if existing
					messageIdList = (AdMessageIDList) changedLists.get(id);
					if (messageIdList == null)
						messageIdList = (AdMessageIDList) ulist.get(id);
					if (messageIdList == null)
						messageIdList = new AdMessageIDList();
					messageIdList.adId(value);
					changedLists.put(id, messageIdList);
				}
			}
			// Putting under an existing key only replaces the value, which is not a structural
			// change, so the values iterator stays valid.
			adsList.put(ad.getAd_message_id(), ad);
			updater.increaseProgress();
		}
		sma.addAds(adsList, changedLists,SSAdsData, updater);
    }

	
    // removes the ad id from every uid list and collects the changed lists
	private void updateUidLists(HashMap<Integer,VOIDMessage>src, HashMap<Integer,VOIDMessage>dst,int messageId) {
		Iterator<Integer> iter = src.keySet().iterator();
		Integer uid;
		AdMessageIDList messageIdList;
		while (iter.hasNext()) {
			uid = iter.next();
			messageIdList = (AdMessageIDList) src.get(uid);
			// Only lists for which removeId returns true are collected as changed.
			if (messageIdList.removeId(messageId)) {
				dst.put(uid, messageIdList);
			}
		}
	}
    
	/**
	 * Stores each date under its URL, including the list URL entry that getUnixTimestamp reads
	 * back as published_at on the next run.
	 */
	protected void saveDates(
			CDSSettingsOpenHelper settingsHelper) {
		Iterator<String> keys = dates.keySet().iterator();
		String file;
		while (keys.hasNext()) {
			file = keys.next();
			settingsHelper.saveSettings(file, dates.get(file));
		}
	}		
}
