/*
 * Chooses ad banners for the node the reader jumps to and accumulates per-ad display time and
 * click counts. lowLevelJump first flushes the previous ads' stats through saveStats, then
 * resolves the nearest ancestor unique id and fetches that id's ads. It sorts them by side, picks
 * one per side with getMaxRandomAd and hands a ViewPosition per side to the manager. The timer
 * callback and saveStats share time and lastTime under sync. sizeChanged picks ads again for the
 * new width and posts AdUpdater runnables, then a layout pass, to the UI handler.
 */
package com.ralnotor.reader.mediators;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.proto.manager.AdDataManager;
import com.ralnotor.proto.manager.AppDataManager;
import com.ralnotor.proto.manager.VOID1Database;
import com.ralnotor.proto.messages.AdMessage;
import com.ralnotor.proto.messages.AdStats;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.proto.messages.UIDAdStats;
import com.ralnotor.reader.AdActivity;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.utils.timer.TheTimer;
import com.ralnotor.reader.utils.timer.TheTimerInfo;
import com.ralnotor.reader.utils.timer.TheTimerListener;
import com.ralnotor.reader.views.AdView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows one ad per side (top, bottom, left, right) for the current document's uid and records how
 * many times each ad was shown, for how long and how often it was clicked. Stats are stored under
 * key createKey(SendRecord.TYPE_UID_AD_STATS, uid), marked to send.
 */
public class AdMediator extends Mediator implements View.OnClickListener, TheTimerListener, SizeChangeListener {

	private Manager manager = null;
	/**
	 * Set by the constructor, so getInstance returns the most recently built mediator, or null
	 * before one exists.
	 */
	private static AdMediator instance = null;
	
	private CGDB database = null;

	/**
	 * Guards time, lastTime and the four shown AdView fields against the timer callback, saveStats
	 * and clicks running concurrently.
	 */
	private final Object sync = new Object();
	/**
	 * Currently shown banner per side; a non-null value means display stats are still pending, and
	 * saveStats clears all four once written.
	 */
	private AdView right;
	private AdView left;
	private AdView bottom;
	private AdView top;
	private ViewPosition bottomPosition;
	private ViewPosition topPosition;
	private ViewPosition rightPosition;
	private ViewPosition leftPosition;
	private LinearLayout bottomView;
	private LinearLayout topView;
	private LinearLayout leftView;
	private LinearLayout rightView;
	/**
	 * Unique id whose ads are shown; it forms the stats record key together with
	 * TYPE_UID_AD_STATS.
	 */
	private int uid;
	/**
	 * Milliseconds of foreground display accumulated by timer ticks since the last save, not
	 * counting the stretch after lastTime.
	 */
	private long time;
	private long lastTime;
	/**
	 * Candidate ads per side from the last jump, kept so sizeChanged can pick again when the
	 * screen width changes; null means that side had no ads.
	 */
	private ArrayList<AdMessage> topV = null;
	private ArrayList<AdMessage> bottomV = null;
	private ArrayList<AdMessage> rightV = null;
	private ArrayList<AdMessage> leftV = null;

	public AdMediator(Manager mngr, CGDB db) {
		instance = this;
		manager = mngr;
		database = db;
		manager.addSizeChangeListener(this);

		// The listener is registered with 2000L; theTimeHasCome then adds display time on each
		// tick.
		TheTimer.getInstance().registerListener(this, 2000L);
	}

	public static AdMediator getInstance() {
		return instance;
	}
	
	@Override
	public void init() {
		// Stats for the banners shown so far are written before the fields and timing state are
		// cleared, so they are not lost.
		saveStats();
		
		bottomPosition = null;
		topPosition = null;
		rightPosition = null;
		leftPosition = null;
		top = null;
		bottom = null;
		right = null;
		left = null;
		
		bottomView = null;
		topView = null;
		leftView = null;
		rightView = null;
		
		uid = 0;
		time = 0;
		lastTime = 0;
		
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink jumpLink, JumpState state) 
	{
		// Writes the outgoing ads' stats before new ones replace the banner fields.
		saveStats();
		
		if (jumpLink.getId()>=0 && jumpLink.getId()<=database.getVertexCount()) 
		{
			String index_keyword = null;
			// For index views the keyword comes from the vertex named by the first integer
			// parameter, lowercased, and is passed with the index flag to getAds.
			boolean index_key_value = isIndex(jumpLink);
			if(index_key_value && jumpLink.hasParameters())
			{
				Integer paramId = jumpLink.getIntegerAt(0);
				if(paramId != null)
				{
					CGVertex vertex = new CGVertex(database, paramId.intValue());
					index_keyword = vertex.toString();
					if(index_keyword != null)
						index_keyword = index_keyword.toLowerCase();
				}
			}
			CGCursor myCursor = new CGCursor(database, jumpLink.getId());
			
			// If neither the vertex nor any ancestor has a non-zero unique_id, nothing is shown
			// and this.uid keeps its previous value.
			int uid = myCursor.getVertex().unique_id;
			while(uid == 0 && myCursor.goUp()) // go up to find the first ancestor with a unique_id
				uid = myCursor.getVertex().unique_id;
			if (uid != 0) 
			{
				this.uid = uid;
				ArrayList<AdMessage> ads = AdDataManager.getInstance().getAds(uid, index_key_value, index_keyword);
				if (ads != null) 
				{
					// Every side list is reset, so a side without ads on this page stays null and
					// sizeChanged skips it.
					leftV = null;
					rightV = null;
					bottomV = null;
					topV = null;
					ArrayList<AdMessage> fullV = null;
					int size = ads.size();
					for (int i=0; i<size; i++) {
						AdMessage ad = ads.get(i);
						switch (ad.getPosition()) {
						case AdMessage.POSITION_RIGHT:
							if (rightV == null) {
								rightV = new ArrayList<AdMessage>();
							}
							rightV.add(ad);
							break;
						case AdMessage.POSITION_LEFT:
							if (leftV == null) {
								leftV = new ArrayList<AdMessage>();
							}
							leftV.add(ad);
							break;
						case AdMessage.POSITION_BOTTOM:
							if (bottomV == null) {
								bottomV = new ArrayList<AdMessage>();
							}
							bottomV.add(ad);
							break;
						case AdMessage.POSITION_TOP:
							if (topV == null) {
								topV = new ArrayList<AdMessage>();
							}
							topV.add(ad);
							break;
						case AdMessage.POSITION_FULL:
							if (fullV == null) {
								fullV = new ArrayList<AdMessage>();
							}
							fullV.add(ad);
							break;
						default:
							break;
						}
					}
					
					// One Random serves all four picks.
					Random r = new Random();
					
					if (topV != null) 	{
						// A fresh layout is created before getTopPosition, which adds the chosen
						// AdView to it; if no ad fits the screen, the empty layout is still set.
						topView = new LinearLayout(manager.getContext());
						AdMessage ad = getMaxRandomAd(topV, r);
						manager.setView(getTopPosition(ad));
					}
					if (bottomV != null) {
						bottomView = new LinearLayout(manager.getContext());
						AdMessage ad = getMaxRandomAd(bottomV, r);
						manager.setView(getBottomPosition(ad));
					}
					if (leftV != null) 	{
						leftView = new LinearLayout(manager.getContext());
						AdMessage ad = getMaxRandomAd(leftV, r);
						manager.setView(getLeftPosition(ad));
					}
					if (rightV != null) 	{
						rightView = new LinearLayout(manager.getContext());
						AdMessage ad = getMaxRandomAd(rightV, r);
						manager.setView(getRightPosition(ad));
					}
					// Full-screen ads are not placed in a side layout; the splash display for the
					// uid is triggered instead.
					if (fullV != null) {
						Reader.displaySplashAd(uid);
					}
				}
			}
		}
		
		// Always returns false, whether or not ads were shown.
		return false;
	}


	@Override
	public void contextReset() {
		
	}

	/**
	 * Table type "index" counts as an index directly; a type containing "hierarchy" counts only if
	 * its first "view mode" child reads "index". Any other type gives false.
	 */
	private boolean isIndex(JumpLink jumpLink) {
		boolean index_key_value = false;
		if(jumpLink.getTableType().equals("index") ) {
				index_key_value = true;
		} else if (jumpLink.getTableType().contains("hierarchy")) {
			CGCursor cursor = new CGCursor(database, jumpLink.getId());
			if (cursor.goToFirstChild("view mode")) {
				index_key_value = cursor.getVertex().toString().equals("index");
			}else {
				index_key_value = false;
			}
			
		}
		return index_key_value;
	}
	
	/**
	 * Returns the widest ad no wider than the screen, picking randomly among ties. Example: screen
	 * 480, widths 320, 468, 468, 728 gives max 468 and two candidates, so r.nextInt(2) picks one.
	 * If every ad is too wide, or the single ad is, it returns null. While max is still 0, an ad
	 * of width 0 also matches and is kept.
	 */
	public static AdMessage getMaxRandomAd(ArrayList<AdMessage> adArray, Random r) 
	{
		AdMessage adMessage = null;
		int size = adArray.size();
		int maxWidth = Manager.getInstance().getScreenWidth();

		if (size == 1) 
		{
			if(adArray.get(0).getWidth() > maxWidth)
				return null;
			
			adMessage = adArray.get(0);
		}
		else 
		{
			int max = 0;
			ArrayList<AdMessage> maxWidthAdArray = new ArrayList<AdMessage>();
			for (int i = 0; i< size; i++) 
			{
				AdMessage ad = adArray.get(i);
				int width = ad.getWidth();

				if (width > max && width <= maxWidth ) 
				{
					maxWidthAdArray.clear();
					max = width;
				}
        
				if (max == width) 				
					maxWidthAdArray.add(ad);
			}
	      
			if (maxWidthAdArray.size() > 0)		
			{
				int rand = r.nextInt(maxWidthAdArray.size());
				adMessage = maxWidthAdArray.get(rand);
			}
			else
				adMessage = null;
		}
	      
      return adMessage;
	}
	
	@Override
	protected void finalize() throws Throwable {
		saveStats();
		super.finalize();
	}

	/**
	 * Converts the pending display time to whole seconds. Example: time 4000 and last tick 1500 ms
	 * ago gives (1500 + 4000) / 1000 = 5. Each shown banner gets one more show and all 5 seconds.
	 * Without banners, only the timing state is reset.
	 */
	public synchronized void saveStats() {
		synchronized(sync) {
			long now = System.currentTimeMillis();
			int timeSpent = (int) ((now - lastTime + time)/1000L);
			time = 0;
			lastTime = now;
			
			if (top != null || bottom != null || left != null || right != null) 
			{
				AppDataManager appDataManager = AppDataManager.getInstance();
				// Same key as clickOnAd, so shows and clicks for one uid accumulate in one
				// UIDAdStats record queued to send.
				long predKey =VOID1Database.createKey(SendRecord.TYPE_UID_AD_STATS, uid);
				UIDAdStats as = (UIDAdStats)appDataManager.getMessage(predKey);
				if (as == null) {
					as = new UIDAdStats();
				}
				save(top, as, timeSpent);
				save(bottom, as, timeSpent);
				save(right, as, timeSpent);
				save(left, as, timeSpent);
				appDataManager.addMessage(predKey	, as, VOID1Database.FLAG_TO_SEND);
				bottom = null;
				left = null;
				right = null;
				top = null;
			}
		}
	}

	/**
	 * Merges into the ad's existing entry, or creates one with its id, adding one show and
	 * timeSpent seconds.
	 */
	private void save(AdView ad, UIDAdStats as, int timeSpent) {
		if (ad != null) {
			int adid = ad.getAdMessage().getAd_message_id();
			AdStats adstat = as.getAdStats(adid);
			if (adstat == null) {
				adstat = new AdStats();
				adstat.setAdid(adid);
			}
			adstat.setNum_showed(adstat.getNum_showed() + 1);
			adstat.setTime_showed(adstat.getTime_showed() + timeSpent);
			as.addAdStats(adstat);
		}
	}

	@SuppressWarnings("unused")
	private void saveFullScreen(UIDAdStats as, int timeSpent) {
		if (AdActivity.isShowing()) {
			int adid = AdActivity.getAdMessageId();
			if (adid != -1) {
				AdStats adstat = as.getAdStats(adid);
				if (adstat == null) {
					adstat = new AdStats();
					adstat.setAdid(adid);
				}
				adstat.setNum_showed(adstat.getNum_showed() + 1);
				adstat.setTime_showed(adstat.getTime_showed() + timeSpent);
				as.addAdStats(adstat);
			}
		}
	}
	
	// ViewPosition placement codes: 0 left, 1 right, 2 top, 4 bottom
	private ViewPosition getTopPosition(AdMessage adMessage) {
		if (adMessage != null) {
			byte[] imageData = AdDataManager.getInstance().getContent(adMessage.getAd_message_id());
			top = new AdView(manager.getContext(), adMessage, imageData);
			top.setOnClickListener(this);
			topView.addView(top);
		}

		if (topPosition == null) {
			topPosition = new ViewPosition(topView, ViewPosition.TOP, 5);
		} else {
			topPosition.setField(topView);
		}
		return topPosition;
	}

	private ViewPosition getBottomPosition(AdMessage adMessage) {
		if (adMessage != null) {
			byte[] imageData = AdDataManager.getInstance().getContent(adMessage.getAd_message_id());
			bottom = new AdView(manager.getContext(), adMessage, imageData);
			bottom.setOnClickListener(this);
			bottomView.addView(bottom);
		}
		if (bottomPosition == null) {
			bottomPosition = new ViewPosition(bottomView, ViewPosition.BOTTOM, 5);
		} else {
			bottomPosition.setField(bottomView);
		}
		return bottomPosition;
	}

	private ViewPosition getLeftPosition(AdMessage adMessage) {
		if (adMessage != null) {
			byte[] imageData = AdDataManager.getInstance().getContent(adMessage.getAd_message_id());
			left = new AdView(manager.getContext(), adMessage, imageData);
			left.setOnClickListener(this);
			leftView.addView(left);
		}
		if (leftPosition == null) {
			leftPosition = new ViewPosition(leftView, ViewPosition.LEFT, 0);
		} else {
			leftPosition.setField(leftView);
		}
		return leftPosition;
	}

	private ViewPosition getRightPosition(AdMessage adMessage) {
		if (adMessage != null) {
			byte[] imageData = AdDataManager.getInstance().getContent(adMessage.getAd_message_id());
			right = new AdView(manager.getContext(), adMessage, imageData);
			right.setOnClickListener(this);
			rightView.addView(right);
		}
		if (rightPosition == null) {
			rightPosition = new ViewPosition(rightView, ViewPosition.RIGHT, 0);
		} else {
			rightPosition.setField(rightView);
		}
		return rightPosition;
	}

	/**
	 * Does nothing while no banner is shown. Elapsed time counts only while the context is in the
	 * foreground, but lastTime always advances, so background periods are dropped. Example: three
	 * foreground ticks 2000 ms apart add 6000.
	 */
	@Override
	public void theTimeHasCome(TheTimerInfo timerInfo) {
		synchronized(sync) {
			if (top == null && bottom == null && left == null && right == null) 
				return;

			long now = System.currentTimeMillis();
			if (manager.getContext().isForeground()) {
				time += (now - lastTime);
			}
			lastTime = now;
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof AdView) {
			AdView adView = (AdView)v;
			AdMessage adMessage = adView.getAdMessage();
			clickOnAd(adMessage);
		}
	}
	
	/**
	 * The click count is stored before navigating, under the current uid's key.
	 */
	public void clickOnAd(AdMessage adMessage) {
		synchronized(sync) {
			AppDataManager appDataManager = AppDataManager.getInstance();
			long predKey = VOID1Database.createKey(SendRecord.TYPE_UID_AD_STATS, uid);
			UIDAdStats as = (UIDAdStats)appDataManager.getMessage(predKey);
			if (as == null) {
				as = new UIDAdStats();
			}
			int adid = adMessage.getAd_message_id();
			AdStats adstat = as.getAdStats(adid);
			if (adstat == null) {
				adstat = new AdStats();
				adstat.setAdid(adid);
				as.addAdStats(adstat);
			}
			adstat.setNum_clicked(adstat.getNum_clicked() + 1);
			as.addAdStats(adstat);
			appDataManager.addMessage(predKey	, as, VOID1Database.FLAG_TO_SEND);
		}
		
		// Target precedence: external link with the uid appended, then bookmark, then a positive
		// target uid; an ad with none of these only records the click.
		if (adMessage.getTarget_ext_link() != null) {
			JumpLink jumpLink = HTMLMediator.HTMLController.getLink(adMessage.getTarget_ext_link());
			jumpLink.append(uid);
			manager.jump(jumpLink);
		} else if (adMessage.getTarget_bookmark() != null) {
			int id = database.getBookmark(adMessage.getTarget_bookmark());
			JumpLink jumpLink = new JumpLink(database, id);
			manager.jump(jumpLink);
		} else if (adMessage.getTarget_uid() > 0) {
			int id = database.convertUidToId(adMessage.getTarget_uid());
			JumpLink jumpLink = new JumpLink(database, id);
			manager.jump(jumpLink);
		}
	}

	/**
	 * Only sides with both candidates and an existing layout are redone; a side where no ad fits
	 * keeps its current banner. The layout pass is posted after the updaters, so it runs once they
	 * have replaced the views.
	 */
	@Override
	public void sizeChanged(int width, int height) {
		boolean changed = false;
		Random r = new Random();
		Handler handler = manager.getContext().handler;
		
		if (topV != null && topView != null) {
			AdMessage ad = getMaxRandomAd(topV, r);
			
			if(ad != null) {
				changed = true;
				handler.post(new AdUpdater(ad, ViewPosition.TOP));
			}
		}
		
		if (bottomV != null && bottomView != null) {
			AdMessage ad = getMaxRandomAd(bottomV, r);
			
			if(ad != null) {
				changed = true;
				handler.post(new AdUpdater(ad, ViewPosition.BOTTOM));
			}
		}
		
		if (leftV != null && leftView != null) {
			AdMessage ad = getMaxRandomAd(leftV, r);
			
			if(ad != null) {
				changed = true;
				handler.post(new AdUpdater(ad, ViewPosition.LEFT));
			}
		}
		
		if (rightV != null && rightView != null) {
			AdMessage ad = getMaxRandomAd(rightV, r);
			
			if(ad != null) {
				changed = true;
				handler.post(new AdUpdater(ad, ViewPosition.RIGHT));
			}
		}
		
		if(changed) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					manager.getViewManager().layoutViews();
				}
			});
		}
	}
	
	// Replaces the ad shown at a view position (0 left, 1 right, 2 top, 4 bottom)
	private class AdUpdater implements Runnable {
		private AdMessage ad;
		private int position;
		public AdUpdater(AdMessage ad, int position) {
			this.ad = ad;
			this.position = position;
		}
		/**
		 * Replacing the side's banner field makes later display time count for the new ad. Old
		 * children are removed so the layout holds exactly one banner.
		 */
		@Override
		public void run() {
			byte[] imageData = AdDataManager.getInstance().getContent(ad.getAd_message_id());
			AdView adView = new AdView(manager.getContext(), ad, imageData);
			adView.setOnClickListener(AdMediator.this);
			
			LinearLayout l = null;
			
			switch(position) {
				case ViewPosition.TOP:
					l = topView;
					top = adView;
					break;
				case ViewPosition.BOTTOM:
					l = bottomView;
					bottom = adView;
					break;
				case ViewPosition.LEFT:
					l = leftView;
					left = adView;
					break;
				case ViewPosition.RIGHT:
					l = rightView;
					right = adView;
					break;
				default:
					break;
			}
			
			if(l.getChildCount() > 0) {
				l.removeAllViews();
			}
			l.addView(adView);
		}
	}

	@Override
	public void buttonSizeChanged(int textPercentage) {
	}
}
