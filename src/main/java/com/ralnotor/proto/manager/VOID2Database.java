package com.ralnotor.proto.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.ralnotor.proto.messages.VOIDMessage;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.ConnectionDialog;
import com.ralnotor.stomp.Client;
import com.ralnotor.stomp.LoginException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Implementation of a VOID type 2 database.
 * Currently keeps the generated data which needs to be sent to the server.
 * 
 *
 */
public final class VOID2Database extends VOIDDatabase {
	/**
	 * Queue ids in table order. addMessage takes the last element plus one as the next id.
	 */
	private ArrayList<Integer> index;
	
	/**
	 * Creates a new <code>VOID2Database</code> object from the database with given filepath.
	 * @param dbName filepath to the database to read
	 */
	protected VOID2Database(Context context, String dbName) {
		// Database type 2 with a single queue table of serialized send structs.
		super(context, dbName, 2, new String[]{
				"CREATE TABLE data_type_2 (id INTEGER PRIMARY KEY AUTOINCREMENT, value BLOB NOT NULL)"
		});
	}
	
	protected void init() {
		index = new ArrayList<Integer>();

		Cursor c = null;
		
		try {
           
			c  = database.rawQuery("SELECT id FROM data_type_2", null);
            
            while (c.moveToNext()) {
               index.add(c.getInt(0));
            }
        } finally {
            if (c != null) {
                // close the cursor
                try { c.close(); } catch(Exception ipe) {}
            }
        }
	}
	
	/**
	 * Returns the index to stored VOID messages.
	 * @return <code>ArrayList</code> containing indices to stored VOID messages
	 */
	public ArrayList<Integer> getIndex() {
		return index;
	}

	
	/**
	 * Deletes a message with the given key.
	 * @param key key of the entry to be deleted
	 */
	public void deleteMessage(long key) {
		// The key is truncated to int to match the ids held in the index.
		int k = (int)key;
		setTransaction();
		database.delete("data_type_2", "id = ?",  new String[]{Long.toString(k)});
		commit();	
		
		// The cast to Integer selects remove(Object), which removes the value k. Without it,
		// remove(int) would remove the element at position k.
		index.remove((Integer)k);
	}
	
	
	/**
	 * Adds a message to the database.
	 * @param msg message to store in the database
	 */
	public void addMessage(VOIDMessage msg) {
		// The id is written explicitly, one greater than the last index entry. For example, an
		// index of [3, 7] gives 8, and an empty queue starts at 1.
		int id =  1;

		if (index.size() > 0) {
			id += ((index.get(index.size()-1))).intValue();
		}
		
		String query = "INSERT INTO data_type_2 VALUES (?, ?)";
		database.execSQL(query, new Object[]{id, getAsByteArray(msg)});
		index.add(id);
	}


	/**
	 * Retrieves a message.
	 * @param key key of the message to be retrieved
	 * @return byte array containing the requested message, or <code>null</code> if no message found
	 */
	public byte[] getMessage(long key) {
		String query = "SELECT value FROM data_type_2 WHERE id = ?";
		
		Cursor c = null;
		try {
			c = database.rawQuery(query, new String[]{Long.toString(key)});
		
			if (c.moveToNext()) {
				return c.getBlob(0);
			}		
		} finally {
			if (c != null) {
                try { c.close(); } catch(Exception ipe) {}
            }
		}
		return null;
	}
        
        // blocks until no sending holds the lock
        public void waitForSendingComplete() {
        	synchronized(sync) {
        	}
        }
	
	
	/**
	 * Starts sending the data present in the database to the server. Identifies itself to the server using
     * the configured product id of the reader. 
	 * @param showSuccess <code>true</code> if a confirmation dialog should be shown after the data has been sent, <code>false</code> otherwise
	 * @param showErrors <code>true</code> if any encountered errors should be displayed, <code>false</code> otherwise 
	 */
	public void send(boolean showSuccess, boolean showErrors) {
		// With an empty queue no thread is started and nothing is shown.
		if (!index.isEmpty()) {
            int product_id = Config.getInt("reader", "product_id");
	        Thread t = new ConnectThread(Defines.STAT_ADDRESS, Defines.STAT_PORT,
	        		"/queue/product."+product_id+".statistics", Defines.STAT_USER, Defines.STAT_PASSWORD, sync, showSuccess, showErrors);
	        t.start();
		}
	}
	
	
	/**
	 * Clear the database.
	 */
	public void clear() {
		if (index != null) {
			if (!index.isEmpty()) {
				int i =0;
				
				// iterate over a copy, as deleteMessage removes entries from the index
				for (Iterator<Integer> it = new ArrayList<Integer>(index).iterator(); it.hasNext(); ) {
					i = it.next().intValue();
					deleteMessage(i);
				}
			}
		}
	}
	
    
    /**
	 * Sends all records in the database to the server, using the
     * data in the header as installation id. 
     * If a record is sent successfully, it is deleted from the database.
     *
	 * @param client client to send the records with
	 * @param path path to send the records to
	 * @return true if there were records to send and all were sent, false otherwise or if no installation id is available
	 */
	public boolean sendAll(Client client, String path) {
        boolean ok = false; 

        // The installation id is generated once from the session, saved in the header and reused
        // for every later send.
        byte[] installID = header.getInstallID();

        if (installID == null) {
            installID = generateInstallID(client);
            if (installID == null) {
                return false;
            }
            header.saveInstallID(installID);
        }
                           
        if (!getIndex().isEmpty()) {
                // The loop works on a copy because deleteMessage removes entries from index.
                ArrayList<Integer> toSend= (ArrayList<Integer>) index.clone(); 
                int key;
                byte[] b;
                Iterator<Integer> iterator = toSend.iterator();
                int pos;
                ok = true;

                for (; iterator.hasNext();) {
                        key = iterator.next().intValue();
                        b =  getMessage(key);

                        if (b != null) {
                                // write the installation id into the last 16 bytes of the record
                                pos = b.length - 16;
                                for (int i=0; i<16; i++) {
                                     b[pos+i] = installID[i];
                                }

                                try {
                                        client.sendW(path, b);
                                        // A record is deleted only after sendW returns. An
                                        // interrupted send leaves the record in the queue.
                                        deleteMessage(key);
                                } catch(InterruptedException e) {
                                        ok = false;
                                }
                        }
                }
        }

        return ok;
    }
        
    private byte[] generateInstallID(Client client) {
        // The session is split on '-'. The first token is ignored, the second is the port and the
        // third the time. A missing or non-numeric token gives null.
        String session = client.getSession();

		if (session == null) {
			return null;
		}

        StringTokenizer st  = new StringTokenizer(session, "-");  			
        if (!st.hasMoreElements()) {
                return null;
        } 
         st.nextToken();

        if (!st.hasMoreElements()) {
                return null;
        } 

        int port ;
        try {
                port = Integer.parseInt(st.nextToken());
        } catch (NumberFormatException e) {
                return null;
        }

        if (!st.hasMoreElements()) {
                return null;
        } 

        long time;
        try {
                time  = Long.parseLong(st.nextToken());
        } catch (NumberFormatException e) {
                return null;
        }

        // Layout: bytes 0-7 time big-endian, 8-9 port, 10-13 random value with the low byte first,
        // 14-15 check value.
        byte[] id = new byte[16];

        // 8 bytes of timestamp
        for (int i=7; i >= 0; i--) {
          // For example, time 0x0102 puts 1 in id[6] and 2 in id[7], with zeros before them.
          id[i] = (byte) time;
          time = time >> 8;
        }

        // 2 bytes of port number
        id[8] = (byte) (port >> 8);
        id[9] = (byte) port;

        int random = (new Random()).nextInt(345325345);

        // 4 bytes of random number - we only need 31 in practice
        for (int i=0; i<4; i++) {
            id[i+10] = (byte) random;
            random = random >> 8;
        }

        // 2 byte hash-stamp
        int hash = 15717;
        int temp;           
        // Even-index bytes are added shifted left by 8 and odd-index bytes as they are, over bytes
        // 0-13. Only the low 16 bits are kept, and they are stored high byte first.
        for (int i=0; i < 14; i++) {
            temp = (id[i] & 0xff);  
            hash += (i % 2 ==0) ? temp << 8 : temp;            
        }
        hash = hash & 0xffff;
        id[14] = (byte) (hash >> 8);
        id[15] = (byte) hash;
        return id;
    }    
	
	/**
	 * An inner class, so it works on the enclosing database's index, sendAll and clear.
	 */
	class ConnectThread extends Thread {
		private boolean showSuccess;
		private boolean showErrors;
		private String address;
		private int port; 
		private String path;
		private String user;
		private String pass;
		private final Object sync;
		
		public ConnectThread(String address, int port, String path, String user, String pass, Object sync,  boolean showSuccess, boolean showErrors) {
			
			this.sync = sync;
			this.address = address;
			this.path = path;
			this.port = port;
			this.user = user;
			this.pass = pass;
			this.showSuccess = showSuccess;
			this.showErrors = showErrors;
		}
		
		public void run() {
			if (!index.isEmpty()) {
                boolean fault = true;
				
				// sync is held through connecting and sending, so waitForSendingComplete blocks
				// until this finishes.
				synchronized(sync) {					
					try {
	                    Client client = new Client(address, port, user, pass);
	
	                    if (client.isConnected()) {
	                        boolean ok = sendAll(client, path);
							client.disconnect();
							if (ok) clear();
							fault = !ok;
	                    }
					} catch (IOException ex) {
					} catch (LoginException e) {}
				}
								
				// The send runs on its own thread; the dialogs are shown on the main thread, whose
				// Looper runs them.
				final boolean failed = fault;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// On a fault with showErrors false, nothing is shown.
						if (failed && showErrors) {
		                    ConnectionDialog.getInstance().show();
						} else if (!failed) {
		                    if (showSuccess) {
			                    AlertDialog.Builder builder = AlertFactory.getFactory(Manager.getInstance().getContext());
			                    builder.setMessage("Information sent successfully")
			                	       .setCancelable(false)
			                    	   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           	                public void onClick(DialogInterface dialog, int id) {}
			                    	   });
			                    AlertDialog alert = builder.create();
			                    alert.show();
		                    }
					
		                    // The listener is told of success whether or not the success dialog was shown.
		                    ConnectionDialog.ConnectionListener connectionListener = ConnectionDialog.getInstance().getConnectionListener();
							if (connectionListener != null) {
								connectionListener.connectionSuccessful();
							}
						}
					}
				});
			}
		}
	}

	
	
}
