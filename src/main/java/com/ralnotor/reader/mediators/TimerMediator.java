/*
 * Times each vertex's unique id as jumps arrive and hands stored records to AppDataManager for
 * sending. The constructor adds one open to record 0 and schedules a task every 5 seconds that,
 * under the sync lock, saves the running timer while in the foreground and excludes background
 * time. The same task calls sendData once reconnectTimeInterval has passed since
 * reconnectTimeStart. lowLevelJump starts or stops timing but never claims the jump. The
 * ConnectionListener callbacks reset that interval and set the flags used by the next send.
 */
package com.ralnotor.reader.mediators;

import com.ralnotor.proto.manager.AppDataManager;
import com.ralnotor.proto.manager.VOID1Database;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.proto.messages.TimerRecord;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.utils.Options;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.ConnectionDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks how often each vertex is opened and the seconds spent on it. Each count is stored as a
 * TimerRecord keyed createKey(SendRecord.TYPE_TIMER_RECORD, uid).
 */
public class TimerMediator extends Mediator implements ConnectionDialog.ConnectionListener {

	private CGDB database;
	/**
	 * -1 means no vertex is being timed; saveTimer writes only when this is positive.
	 */
	private int  lastUID  = -1;
	private int numOpen;
	private int timeSpent;
	/**
	 * Millisecond start of the current timing run; -1 when stopped, moved forward on return from
	 * the background.
	 */
	private long startTime = -1;
	/**
	 * Guards the timing fields shared by the timer thread and lowLevelJump.
	 */
	private final Object sync = new Object();
	private boolean inactive;
	private boolean showSuccess;
	private boolean showErrors;
	/**
	 * When true, sendData first asks AppDataManager to build a new send structure.
	 */
	private boolean createToSend;
	private long reconnectTimeStart;
	private long reconnectTimeInterval;

	public TimerMediator(CGDB database) {this.database = database;
		this.createToSend = true;
		AppDataManager man = AppDataManager.getInstance(); 
		// Record 0 counts constructions; its time is always written as 0.
		TimerRecord rec = getTimerRecord(0);
		rec.setNumOpen(rec.getNumOpen()+1);
		rec.setTimeSpent(0);
		long key = VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, 0);
		man.addMessage(key, rec, VOID1Database.FLAG_TO_SEND);
		ConnectionDialog.getInstance().addConnectionTimeListener(this);
		Timer timer = new Timer();
		reconnectTimeStart = System.currentTimeMillis();
		// 24 hours in milliseconds, 86,400,000.
		reconnectTimeInterval = 24*60*60*1000;
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				synchronized (sync) {
					if(Manager.getInstance().getContext().isForeground()){
						// On returning to the foreground, restarting startTime keeps the
						// background period out of the total.
						if(inactive && startTime > 0) startTime = System.currentTimeMillis();
						inactive = false;
						saveTimer();
					}else{
						// On going to the background, the elapsed whole seconds are added once,
						// e.g. 30,400 ms adds 30.
						if(!inactive && startTime > 0) timeSpent += (System.currentTimeMillis() - startTime)/1000;
						inactive = true;
					}
					if(reconnectTimeStart > 0 && 
							System.currentTimeMillis() - reconnectTimeStart > 
								reconnectTimeInterval){
						reconnectTimeStart = System.currentTimeMillis();
						reconnectTimeInterval = 24*60*60*1000;
						sendData();
					}
				}
				
			}
			
		}, 5000, 5000);
		boolean sendLowLevel = Options.getBooleanOption(AppDataManager.MANIFEST_SEND_OPTION_NAME, false);
		// Success messages are shown only once the send option has been saved as true.
		if(sendLowLevel) showSuccess = true;
	}

	
	
	@Override
	public void init() {
	}

	private TimerRecord getTimerRecord(int uid){
		AppDataManager man = AppDataManager.getInstance();
		TimerRecord rec;
		long key = VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, uid);
		rec = (TimerRecord)man.getMessage(key);
		if (rec== null){
			rec = new TimerRecord();
		}
		return rec;
	}
	
	@Override
	public boolean lowLevelJump(JumpLink element, JumpState state) {
		synchronized (sync) {
			int link = element.getId();
			// Ids at or past the vertex count stop timing instead of starting it.
			if (link>=database.getVertexCount()){
				stopTimer();
			}else{
				CGVertex vert = new CGVertex(database, link);
				int uid = vert.unique_id;
				startTimer(uid);
			}
			// Always false, so the jump continues to other mediators.
			return false;
		}
	}

	private void startTimer(int uid) {
		// Repeated jumps to the same uid neither count an extra open nor restart timing.
		if(uid != lastUID){
			stopTimer();
			if(uid > 0){
				TimerRecord rec = getTimerRecord(uid);
				numOpen = 0;
				// Continues from the stored totals, counting this opening as one more.
				timeSpent = rec.getTimeSpent();
				numOpen = rec.getNumOpen();
				numOpen++;
				lastUID = uid;
				startTime = System.currentTimeMillis();
			}
		}
	}
	
	private void stopTimer(){
		saveTimer();
		lastUID = -1;
		startTime = -1;
		timeSpent = 0;
	}

	private void saveTimer() {
		if(lastUID>0 && startTime>0){
			// Adds whole seconds of the current run, e.g. timeSpent 20 and 12,500 ms elapsed give
			// 32.
			int timeSpentNew = timeSpent + (int)(System.currentTimeMillis() - startTime)/1000;
			AppDataManager man = AppDataManager.getInstance();
			TimerRecord rec = getTimerRecord(lastUID);
			if(rec == null) rec = new TimerRecord();
			rec.setTimeSpent(timeSpentNew);
			rec.setNumOpen(numOpen);
			long key = VOID1Database.createKey(SendRecord.TYPE_TIMER_RECORD, lastUID);
			man.addMessage(key, rec, VOID1Database.FLAG_TO_SEND);
		}
	}
	
	public void connectionFailed(int inactivityTime) {
		boolean sendLowLevel = Options.getBooleanOption(AppDataManager.MANIFEST_SEND_OPTION_NAME, false);
		if(sendLowLevel){ 
			showSuccess = true;
			showErrors = true;
		}else{
			showSuccess = false;
			showErrors = false;
		}
		// 2 waits a full day, 0 sends now without a new structure, 1 retries after 15 minutes
		// (900,000 ms), and any other value changes only the flags.
		if (inactivityTime == 2){
			createToSend = true;
			reconnectTimeStart = System.currentTimeMillis();
			reconnectTimeInterval = 24*60*60*1000;
		}else if(inactivityTime == 0){
			createToSend = false;
			sendData();
		}else if(inactivityTime == 1){
			createToSend = false;
			reconnectTimeInterval = 15*60*1000;
			reconnectTimeStart = System.currentTimeMillis();
		}
	}

	public void connectionSuccessful() {
		showErrors = false;
		showSuccess = false;
		createToSend = true;
		// Recording a past success makes later failures show both success and error messages.
		Options.saveBooleanOption(AppDataManager.MANIFEST_SEND_OPTION_NAME, true);
		reconnectTimeStart = System.currentTimeMillis();
		reconnectTimeInterval = 24*60*60*1000;
	}

	private void sendData() {
		AppDataManager man = AppDataManager.getInstance();
		if (createToSend) man.createSendStruct();
		man.sendData(showSuccess, showErrors);
	}

	@Override
	public void contextReset() {
	}

}
