package com.ralnotor.proto.manager;

import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

/**
 * Acts as a front-end for the read-only database and the send queue.
 * 
 */
public class AppDataManager {
	public static final String MANIFEST_SEND_OPTION_NAME = "ManifestSend";
	
	private static AppDataManager instance;
	
	private VOID1Database voidAppData;
	private VOID2Database voidToSend;

	/**
	 * Both file names start with the reader's short name, giving each reader a separate statistics
	 * store and send queue.
	 */
	private AppDataManager() {
		voidAppData  = new VOID1Database(Manager.getInstance().getApplicationContext(), Config.getString("reader", "shortname")+"-AppData.void");
		RegistrationDBHelper.getSubscriptionId();
		voidToSend = new VOID2Database(Manager.getInstance().getApplicationContext(), Config.getString("reader", "shortname")+"-ToSend.void");
	}
	

	/**
	 * Creates data to be send to the server, and adds the generated data to the send queue.
	 */
	public void createSendStruct() {
		// obtain a new send queue element
		voidAppData.prepareSendStruct(voidToSend);
	}
		
	/**
	 * Created on first use. Synchronized so the two databases are opened only once.
	 */
	public static synchronized AppDataManager getInstance() {
		if (instance == null ) {
			instance = new AppDataManager();
		}
		return instance;
	}
	
	/**
	 * Adds a message to the AppData database.
	 * @param key key to store the given message under
	 * @param msg message to store in the database
	 * @param flags flags to set for the message
	 */
	public void addMessage(long key, VOIDMessage msg, int flags) {
		// Flags of 0 or less keep the flags already stored under an existing key.
		voidAppData.addMessage(key, msg, flags);
	}

	
	/**
	 * Delete message with the given key from the database.
	 * @param key key of the message to delete
	 */
	public void deleteMessage(long key) {
		voidAppData.deleteMessage(key);
	}

	
	/**
	 * Retrieves the message with the given key.
	 * @param key key of the message to retrieve
	 * @return <code>VOIDMessage</code> object stored under given key, or <code>null</code> if no object found
	 */
	public VOIDMessage getMessage(long key) {
		// Returns null when the key is not stored.
		return voidAppData.getMessage(key);
	}
	
	
	/**
	 * Retrieves flags associated with the message with the given key.
	 * @param key key of the message to retrieve the flags of
	 * @return flags associated with the given message
	 */
	public int getFlags(long key) {
		// Returns 0 for a key that is not stored.
		return voidAppData.getFlags(key);
	}
	
	
	/**
	 * Submit the data from the send queue to the server.
	 * @param showSuccess <code>true</code> if the user should be displayed a message after sending is successful, <code>false</code> otherwise
	 * @param showErrors <code>true</code> if the user should be displayed error messages, <code>false</code> otherwise
	 */
	public void sendData(boolean showSuccess, boolean showErrors) {
		// Returns at once. Sending runs on a background thread and is skipped when the queue is
		// empty.
		voidToSend.send(showSuccess, showErrors);
	}
	
}
