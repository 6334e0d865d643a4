package com.ralnotor.proto.manager;

import com.ralnotor.proto.messages.AdContent;
import com.ralnotor.proto.messages.AdMessage;
import com.ralnotor.proto.messages.AdMessageIDList;
import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.cds.processors.ProgressUpdater;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Provides access to ads and advertising related data.
 * 
 */
public class AdDataManager {
	/**
	 * Created on first use. getInstance is synchronized so that only one set of the three ad
	 * databases is ever opened.
	 */
	private static AdDataManager instance;
	/**
	 * Key in the id-list database for the run-of-site ad ids. getAds falls back to this list when
	 * a UID has no matching ads.
	 */
	public static final int UID_RUN_OF_SITE = 1000000000;
	/**
	 * getAds never falls back to run-of-site ads for this UID.
	 */
	public static final int UID_SPLASH = 0;
	/**
	 * Type numbers passed to each VOID4Database to pick its record layout.
	 */
	public static final int AD_DATABASE = 1;
	public static final int CONTENT_DATABASE =2;
	public static final int ID_LIST_DATABASE = 3;
	/**
	 * When non-null, getContent returns this array for every id and skips the content database.
	 */
	private byte[] data;
	
	private VOID4Database adDatabase;
	private VOID4Database contentDatabase;
	private VOID4Database idListDatabase;
	
	/**
	 * File names start with the reader's short name, so each reader keeps its own three ad files.
	 */
	private AdDataManager() {
		adDatabase = new VOID4Database(Manager.getInstance().getApplicationContext(), Config.getString("reader", "shortname")+"-AdMsgs.void",
				AD_DATABASE);
		contentDatabase = new VOID4Database(Manager.getInstance().getApplicationContext(), Config.getString("reader", "shortname")+"-AdContent.void",
				CONTENT_DATABASE);
		idListDatabase = new VOID4Database(Manager.getInstance().getApplicationContext(), Config.getString("reader", "shortname")+"-AdsByUID.void",
				ID_LIST_DATABASE);
	}
		
	public static synchronized AdDataManager getInstance() {
		if (instance == null ) {
			instance = new AdDataManager();
		}
		return instance;
	}
	
	/**
	 * Search in the stored ads for the ones matching the given UID.
	 * If found the matching ads will be returned. If no matching ads are found,
	 * the list of Run-of-Site ads will be returned (except for the splash UID).
	 * 
	 * If filtering by keyword is turned on, the matching ads must also contain
	 * the given keyword in the ad keywords.
	 * @param uid UID to search ads for
	 * @param filterKeywords <code>true</code> if ads should be filtered by keyword, <code>false</code> otherwise
	 * @param keyword keyword to filter by
	 * @return <code>ArrayList</code> containing <code>AdMessage</code> objects matching the given parameters,
	 * 			or <code>null</code> if no matching ads are found
	 */

	public ArrayList<AdMessage> getAds(int uid, boolean filterKeywords, String keyword) {
		ArrayList<AdMessage> v = null;
		int key = uid;

		AdMessageIDList idList = (AdMessageIDList)idListDatabase.getMessage(key);
		if (idList != null) {

			// The TreeSet sorts the ids in ascending order and drops duplicates, so each ad is
			// looked up once and results come out in id order.
			TreeSet<Integer> list = new TreeSet<Integer>();
			if (idList!=null) {
				list.addAll(idList.getIdList());				
			}
			
			if (list!=null && list.size()>0) {	
				AdMessage msg;
				String[] keywords;
				
				for (Iterator<Integer> iter = list.iterator(); iter.hasNext();) {
					key = iter.next().intValue();
					msg = (AdMessage)adDatabase.getMessage(key);
					keywords = msg.getKeyword();
					
					// An ad without keywords passes even when filtering is on. An ad with keywords
					// is kept only on an exact, case-sensitive match, and a null keyword drops
					// every such ad.
					if ( filterKeywords && keywords!=null && keywords.length>0) {
						if (keyword!=null) {
							for (int j=0; j<keywords.length; j++) {
								if (keyword.equals(keywords[j])) {
									if (v==null) {
										v = new ArrayList<AdMessage>();
									}
									v.add(msg);
								}
							}
						}
					} else {
						if (v==null) {
							v = new ArrayList<AdMessage>();
						}
						v.add(msg);
					}					
				}
			}
		}
		
		// The run-of-site fallback runs only when nothing was collected above, including when
		// keyword filtering removed every match.
		if (v!=null) {
			return v;
		} else if (uid != UID_SPLASH) {		
			AdMessageIDList runOfSiteList = (AdMessageIDList)idListDatabase.getMessage(UID_RUN_OF_SITE);
			if (runOfSiteList!=null) {
				TreeSet<Integer> list = new TreeSet<Integer>();
				if (runOfSiteList!=null) {
					list.addAll(runOfSiteList.getIdList());				
				}
				
				if (list!=null && list.size()>0) {	
					AdMessage msg;
					String[] keywords;
					
					for (Iterator<Integer> iter = list.iterator(); iter.hasNext();) {
						key = iter.next().intValue();
						msg = (AdMessage)adDatabase.getMessage(key);
						keywords = msg.getKeyword();
						
						if ( filterKeywords && keywords!=null && keywords.length>0) {
							if ( keyword != null ) {
								for (int j=0; j<keywords.length; j++) {
									if (keyword.equals(keywords[j])) {
										if (v==null) {
											v = new ArrayList<AdMessage>();
										}
										v.add(msg);
									}
								}
							}
						} else {
							if (v==null) {
								v = new ArrayList<AdMessage>();
							}
							v.add(msg);
						}					
					}
				}
			}
		} 
		// Still null if neither the UID nor the run-of-site list gave an ad.
		return v;
	}
	
	/**
	 * Retrieve the stored ad content belonging to given ad UID.
	 * 
	 * @param id ID of the ad to retrieve the content of
	 * @return <code>byte[]</code> containing the ad content, or <code>null</code> if no content for the ad is found
	 */
	public byte[] getContent(int id) {
		// A non-null data array overrides the per-id lookup.
		if (data != null) { 
			return data;
		}
		AdContent content = (AdContent)contentDatabase.getMessage(id);
		return (content != null) ? content.getContent() : null;
	}
	
	/**
	 * Each map goes to its own database, and all three writes report to the same progress updater.
	 */
	public void addAds(HashMap<Integer, VOIDMessage> adList, HashMap<Integer, VOIDMessage> idList,  HashMap<Integer, VOIDMessage> content, ProgressUpdater progress) {
		adDatabase.addMessages(adList, progress);
		contentDatabase.addMessages(content, progress);
		idListDatabase.addMessages(idList, progress);
	}
	
	/**
	 * Delete all stored ad messages, ad content messages and ads by uid lists
	 * with given uids from respective databases, if the stored ad messages have
	 * expired at the given <code>currentTime</code>, their time to live has elapsed,
	 * or their content type is 101.
	 * 
	 * It also updates the stored ads by uid lists.
	 * @param currentTime
	 */
	public void cleanup(long currentTime) {
		// Keys are collected first and deleted after the scan, so no deletion happens while the
		// index is being walked.
		ArrayList<Integer> toDelete = new ArrayList<Integer>();
		ArrayList<Integer> toDeleteIDList = new ArrayList<Integer>();

		ArrayList<Integer> index = adDatabase.index;
		int key;
		int size = index.size();
		AdMessage msg;
		for (int i=0; i<size; i++) {
			key = index.get(i).intValue();
			msg = (AdMessage)adDatabase.getMessage(key);
			//null timestamps should never happen, but we do not want to crash in this case
			if (currentTime > 0 && (msg.getExpires() < currentTime ||
				msg.getTtl()>0 && msg.getReceived()+msg.getTtl() < currentTime ||
				msg.getContent_type() == AdMessage.CONTENT_TYPE_DELETED)) {
				toDelete.add(key);
			}
		}
		
		int deleteSize = toDelete.size();
		
		// Id lists are rescanned only when at least one ad was removed.
		if (deleteSize != 0) {
			for (Iterator<Integer> iter = toDelete.iterator(); iter.hasNext();) {
				key = iter.next().intValue();
				adDatabase.deleteMessage(key);
				contentDatabase.deleteMessage(key);
			}
			
			AdMessageIDList idList;
			index = idListDatabase.index;
			size = index.size();
			for (int i=0; i<size; i++) {
				key = index.get(i).intValue();
				idList = (AdMessageIDList)idListDatabase.getMessage(key);
				boolean hasDeleted = false;
				for (int j=0; j < deleteSize; j++) {
					// The non-short-circuit |= makes every deleted id get removed, and it marks
					// the list changed if any removal succeeded.
					hasDeleted |= idList.removeId(toDelete.get(j).intValue());
				}
				
				// A list left empty is dropped rather than stored, so a UID with no ads has no
				// entry and getAds falls back to run-of-site.
				if (idList.size() == 0) {
					toDeleteIDList.add(key);
				} else if (hasDeleted) {
					// we have deleted something from idList, so its content does not match
					// the database content anymore; store the updated list
					idListDatabase.addMessage(key, idList);
				}
			}

			// Emptied lists are deleted after the scan, not during it.
			for (Iterator<Integer> iter = toDeleteIDList.iterator(); iter.hasNext();) {
				key = iter.next().intValue();
				idListDatabase.deleteMessage(key);
			}
		}
			
	}
	
	public VOID4Database getIdListDatabase() {
		return idListDatabase;
	}
	
	/**
	 * Builds a map from UID to its stored id list, with one entry per key in the id-list index.
	 */
	public HashMap<Integer,VOIDMessage> getUIDLists() {
                HashMap<Integer,VOIDMessage> uidLists = new HashMap<Integer,VOIDMessage>();

		ArrayList<Integer> index = idListDatabase.index;
		int key;
		int size = index.size();
		AdMessageIDList msg;
		for (int i=0; i<size; i++) {
			key = index.get(i).intValue();
			msg = (AdMessageIDList)idListDatabase.getMessage(key);
                        uidLists.put(key, msg);
		}

                return uidLists;

        
	}
}
