package com.ralnotor.proto.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.messages.QuestionnaireRecord;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.proto.messages.SendStruct;
import com.ralnotor.proto.messages.TimerRecord;
import com.ralnotor.proto.messages.UIDAdStats;
import com.ralnotor.proto.messages.URLValue;
import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of a VOID type 1 database.
 * Keeps statistics and generated data records which need to be sent to the server.
 * 
 *
 */
public final class VOID1Database extends VOIDDatabase {
	/** Flag to set if an entry is sensitive and should be removed by <code>clearSensitive()</code> */
	public static final int FLAG_SENSITIVE = 1;
	/** Flag to set if an entry is marked to be sent to the server */
	public static final int FLAG_TO_SEND = 2;
	/** Flag to set if an entry should be kept after it has been sent */
	public static final int FLAG_KEEP = 4;
	
	 /**
	  * Cache of the last decoded message. A repeated getMessage for lastKey returns this same
	  * object without rereading the table.
	  */
	 private VOIDMessage msg;
	 private long lastKey; 
    /**
     * Mirrors the key and flags of every stored row. All existence checks and flag lookups use
     * this map, not the table, so add and delete keep it in step.
     */
    private Hashtable<Long, Integer> index;   
	
	protected VOID1Database(Context context, String dbName) {
		super(context, dbName, 1, new String[]{
				"CREATE TABLE data_type_1 (uid_rec_type INTEGER PRIMARY KEY," +
				                            "flags INTEGER NOT NULL DEFAULT 0, " +
				                            "value BLOB NOT NULL)"
		});
	}


	protected void init() {
        Cursor c = null;
        
        synchronized(sync) {
           try { 
        	   // Only keys and flags are loaded here. Values are read and decoded on demand in
        	   // getMessage.
        	   c = database.rawQuery("SELECT uid_rec_type, flags FROM data_type_1", null);
            
        	   index = new Hashtable<Long, Integer>();
            
               while (c.moveToNext()) {
                   long key = c.getLong(0);
                  index.put(key, c.getInt(1));                   
               }
               
           } finally {
               // close the cursor
               if (c != null) {
                   try { c.close(); } catch(Exception ipe) {}
               }
           }
        }	
	}
	
	/**
	 * Delete an entry with the given key from the database.
	 * @param key key of the entry to delete
	 */
	public void deleteMessage(long key) {
		synchronized(sync) {
			// Deleting a key that is not stored throws instead of being ignored.
			if (!index.containsKey(key)) {
                throw new IndexOutOfBoundsException("Not existing record for key "+key+"!");
            }
         
            setTransaction();

        	database.delete("data_type_1", "uid_rec_type = ?",  new String[]{Long.toString(key)});

        	commit();
            
            // The index entry is removed only after the row deletion is committed.
            index.remove(key);
		}
	}
	
    /**
		 * Adds a message to the database.
		 * @param key key to store the given message under
		 * @param msg message to store in the database
		 * @param flags flags to set for the message
		 */
	public void addMessage(long key, VOIDMessage msg, int flags) {
		synchronized(sync) {
			byte[] data;
			String query;
			
			// Flags of 0 or less keep the stored flags for an existing key. For a new key they are
			// stored as given.
			if (flags <= 0 && index.containsKey(key)) {
				flags = index.get(key).intValue();
			}
			data = getAsByteArray(msg);
			
			// A message that serializes to null or to no bytes is not stored, and the index is
			// left unchanged.
			if (data != null && data.length != 0) {
				if (index.containsKey(key)) {
					query = "UPDATE data_type_1 SET value = ?, flags = ? WHERE uid_rec_type = ?";
					database.execSQL(query,  new Object[]{data, Integer.valueOf(flags), Long.toString(key)});
				} else {
					setTransaction();
				
					ContentValues values = new ContentValues(3);
					values.put("uid_rec_type", key);
					values.put("flags", flags);
					values.put("value", data);
				
					database.insert("data_type_1", "", values);
				
					commit();	
				}
				index.put(key, flags);
				// The cached copy of this key is stale now.
				if (lastKey == key) this.msg = null;
			}		
		}
	}
	

	/**
	 * Retrieves the message with the given key.
	 * @param key key of the message to retrieve
	 * @return <code>VOIDMessage</code> object stored under given key, or <code>null</code> if no object found
	 */
	public VOIDMessage getMessage(long key) {
        synchronized(sync) {
        if (!index.containsKey(key)) {
                return null;
       	} else if (msg != null && lastKey == key) {
       		return msg;
		}
		lastKey = key;
		      String query = "SELECT value FROM data_type_1 WHERE uid_rec_type = ?";

        Cursor c = null;
		try {
			c  = database.rawQuery(query, new String[]{Long.toString(key)});

			if (c.moveToNext()) {
				byte[] data = c.getBlob(0);
				// the record type is stored in the upper 32 bits of the key
                int type = (int)(key >> 32);
                switch (type) {
	                case SendRecord.TYPE_TIMER_RECORD:
	                	msg = new TimerRecord();
	                	break;                    	
	                case SendRecord.TYPE_URL_VALUE:
	                    msg = new URLValue();
                        break;
	                case SendRecord.TYPE_UID_AD_STATS:
	                    msg = new UIDAdStats();
	                        break;
	                case SendRecord.TYPE_QUESTIONNAIRE_RECORD:
	                	msg = new QuestionnaireRecord();
	                	break;
                    default:
                    	msg = null;
                    	break;
                }
                if (msg != null) {
                	CodedInputStream in = CodedInputStream.newInstance(data);
                	try {
						msg.readFrom(in);
					} catch (IOException e) {
						RALNOTORLogger.i("", e.toString());
						// A decode failure clears the cache so the broken message is not served
						// again.
						msg = null;
                        return null;
					}
                }
                return msg;
			}	
		} finally {
			if (c != null) {
				try { c.close(); } catch(Exception ipe) {}
			}
		} 
		return null;
        }
	}
	
	
	/**
	 * Retrieves flags associated with the message with the given key.
	 * @param key key of the message to retrieve the flags of
	 * @return flags associated with the given message
	 */
	public int getFlags(long key) {
		synchronized(sync) {
        if (!index.containsKey(key)) {
                return 0;
        } else {
        	return index.get(key).intValue();
        }
		}
	}
	
	/**
	 * Creates a key in the correct format to be used in the database.
	 * @param type Type of the entry
	 * @param uid UID for the entry
	 * @return key for the entry
	 */
	static public long createKey(int type, int uid) {
		// The type goes in the upper 32 bits and the uid in the lower. For example, createKey(7,
		// 42) = 7 * 2^32 + 42 = 30064771114. The uid must be non-negative, because a negative int
		// is sign-extended and fills the upper half with ones.
		long key = ((long)type) << 32;
		key |= uid;
		return key;
	}
	
    /**
     * Create a SendStruct from entries in the database.
     * Adds the new SendStruct to the send database, and deletes entries sent
     * from the read-only database.
     * @param out send database
     */
	void prepareSendStruct(VOID2Database out) {
		synchronized(sync) {
        SendStruct struct = getSendStruct();
        if (struct != null)  {
            out.addMessage(struct);
            clearToSendRecords();
        }
		// The cache is reset because clearToSendRecords may have deleted or rewritten the cached
		// entry.
		msg = null;
		lastKey = -1;
		}
	}
	
	/** Creates a SendStruct from the current database */ 
	private SendStruct getSendStruct() {
		// Returns null on an empty store, so no send number is consumed.
		if ((index == null) || index.isEmpty()) {
       		return null;
		}
		
        int size = 0;
	    long key;
	    int flags;
	                                
        // The first pass only counts the sendable entries to size the array. The second pass
        // applies the same test, so the counts agree while sync is held.
        for (Enumeration<Long> e = index.keys(); e.hasMoreElements();) {
            key = e.nextElement().longValue();
            flags = getFlags(key);
            if ((flags & FLAG_TO_SEND) > 0) { 
                VOIDMessage msg = getMessage(key);
                if (msg != null) size++;
            }
        }
        if (size <= 0) return null;
        SendStruct sendStruct = new SendStruct();
        
        // The send number is increased only when a struct is actually built.
        header.increaseSendNumber();
        sendStruct.setHeader(header);
        
		int subscriptionID = RegistrationDBHelper.getSubscriptionId();
		
		// The subscription id is set only when it is positive.
		if (subscriptionID > 0)
		{
			sendStruct.setSubscription_id(subscriptionID);
		}
        
		SendRecord[] sendRecords = new SendRecord[size];
		int i = 0;
    	for (Enumeration<Long> e = index.keys(); e.hasMoreElements();) {
	        long key1 = e.nextElement().longValue();
	        int flags1 = getFlags(key1);
	        if ((flags1 & FLAG_TO_SEND) > 0) { 
	            VOIDMessage msg = getMessage(key1);
	            if (msg != null) {                                                                      
	                SendRecord sendRecord = new SendRecord();     
                    // Casting to int keeps the lower 32 bits, which is the uid without the record
                    // type.
                    sendRecord.setUid((int)key1);
	                if (msg instanceof QuestionnaireRecord) {
	                       sendRecord.setQuestionnaireRecord((QuestionnaireRecord) msg);
	                } else if (msg instanceof TimerRecord) {
	                	sendRecord.setTimerRecord((TimerRecord) msg);
	                } else if (msg instanceof UIDAdStats) {
	                	sendRecord.setUidAdStats((UIDAdStats) msg);
	                }
	                sendRecords[i] = sendRecord;
	                i++;
	            }                                   
	        }
    	}
    	sendStruct.setRecords(sendRecords);
        return sendStruct;
	}
	
	
	/** Deletes sent entries from the database, or clears their send flag if they are marked to keep */
	private void clearToSendRecords() {
        Enumeration<Long> e;
        long key;
        int flags;
        
        for (e = index.keys() ; e.hasMoreElements() ;) {
	        key = e.nextElement().longValue();
	        flags = getFlags(key);
	        if ((flags & FLAG_TO_SEND) > 0) {
                // The rewritten flags stay positive because FLAG_KEEP is still set, so addMessage
                // stores them instead of restoring the old ones.
                if ((flags & FLAG_KEEP) > 0) {
                    flags &= ~FLAG_TO_SEND;
                    addMessage(key, getMessage(key), flags);
                } else deleteMessage(key);
            }
        }
	}
	
	  /** Delete all sensitive entries from the database */
    public void clearSensitive() {
    	synchronized(sync) {
        if ((index == null) || index.isEmpty()) return;

        // Sensitive keys are gathered first and deleted afterwards, so the index is not changed
        // while it is being enumerated.
        long[] clearList = new long[index.size()];
        int i=0;
        long key;
                                
        for (Enumeration<Long> e = index.keys(); e.hasMoreElements();) {
            key = e.nextElement().longValue();       
            if ((getFlags(key) & FLAG_SENSITIVE) > 0) { 
                clearList[i++] = key;
            }
        }  
                                
        for (int j = 0; j < i; j++) {
                deleteMessage(clearList[j]);
        
        }  
    }
    }


	
}
