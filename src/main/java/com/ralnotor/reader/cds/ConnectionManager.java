/*
 * Talks to a content server over HTTP. It probes reachability when built, asks whether resources
 * changed, reads small resources as strings or JSON, and downloads files into a directory. Every
 * request passes through getModificationDate(url, request), which adds If-Modified-Since from the
 * later of a JSON timestamp and the last_modified column in the settings database. It then passes
 * through getResponse, which runs on one HttpClient shared by all instances until clean() shuts it
 * down. get() runs the transfer on a worker thread and polls the shared ConnectionInfo until the
 * worker finishes or fails; several paths store a status in errorCode and errorString.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.ralnotor.reader.cds.processors.CDSProcessor;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.DateTime;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

/**
 * Connection manager that checks, downloads and saves CDS resources.<p>
 * Split *.pdb bundles are saved as separate *.pdb files.
 */
public class ConnectionManager  {
	private static final String TAG = "ResourceList";
	
	/**
	 * Holds a CDSProcessor status written by whichever path wrote last; nothing resets it, so it
	 * shows the most recent write rather than the result of the most recent call.
	 */
	public int errorCode;
	public String errorString;
	/**
	 * Stays 0 until a reachability probe gets a 200; setConnectionType only writes while it is
	 * still 0, so the first successful type sticks.
	 */
	private int connectionType;
	private final int DEFAULT_CONNECTION = 1;
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout, so a transfer
	 * that stalls without data fails after 10 seconds.
	 */
	private final int TIMEOUT = 10000;
	
	/**
	 * Besides giving the database for each date lookup, this object is the lock that makes lookups
	 * from several threads run one at a time.
	 */
	private CDSSettingsOpenHelper settingsHelper;
	/**
	 * Maps a URL without its query string to a timestamp in seconds; when null, only the database
	 * date is used; it is also locked while read.
	 */
	private JSONObject json;
	
	/**
	 * Synchronized method to cancel current file being downloaded
	 */
	public void cancelUpdate() {
		// No lock: the download holds info while it reads a file, and checks this flag as it goes.
		info.canceled = true;
	}
	
	/**
	 * Downloads file from the given URL and saves it to local storage.
	 * 
	 * @param address - URL where resource is located
	 * @param tempDir - where to save the resource.
	 * @param dialog - progress dialog for this method
	 * 
	 * @return value of the Date header of the response, or <code>null</code> if there is none.
	 * @throws IOException if download error occurs.
	 */
	public synchronized String get(final String address, final String tempDir, final ProgressDialog dialog) throws IOException {
		
		// Flags are reset because info is reused by every call, and a finished or error flag left
		// by the last download would end the wait loop at once; canceled is not cleared here, so
		// once set it makes this call fail.
		synchronized (info) {
			info.finished = false;
			info.error = false;
			info.breakConnection = false;
			info.fileCounter = 0;
		}
		
		// The worker appends the response Date header here; if it stays empty the method returns
		// null.
		final StringBuilder date = new StringBuilder();
		RALNOTORLogger.d(TAG, "Creating thread for " + address);
		// A .pdb URL is read as a bundle: four ASCII digits giving the file count, then for each
		// file four ASCII digits for its size, a zero-terminated name and the bytes; any other URL
		// is saved as one file.
		final boolean split = address.endsWith(".pdb");
		
		// Progress updates are posted through this handler rather than called on the dialog from
		// the worker thread; with no handler or no dialog, progress is skipped.
		final Handler handler = Manager.getInstance().getContext().handler;
		Thread download = new Thread() {
			@Override
	        public void run() {
				HttpRequestBase httpRequest = null;
				InputStream inputStream = null;
				
				try {
					BasicHttpContext ctx = new BasicHttpContext();
					HttpResponse httpResponse;
					
					if (info.canceled) {
						throw new IOException("Download canceled");
					}
					
					httpRequest = new HttpGet(address);
					// Adds If-Modified-Since when a date is known, so an unchanged resource can
					// answer 304, which the status check below turns into a failure.
					getModificationDate(address, httpRequest);
					httpResponse = getResponse(httpRequest, ctx);
					// Only a 200 carries the file; a 304 or an error body must not replace it.
					if (httpResponse.getStatusLine().getStatusCode() != 200) {
						throw new IOException("CDS server problem.");
					}
					inputStream = httpResponse.getEntity().getContent();
				
					if (split) {
						byte bytes[] = new byte[4];
						// readFully blocks until all four bytes arrive or throws at end of stream;
						// e.g. "0003" parses to 3, while non-digits make parseInt throw, which
						// ends in the error flag.
						new DataInputStream(inputStream).readFully(bytes);
						String count = new String(bytes);
						info.fileCounter = Integer.parseInt(count);
					}
	
					// Post-decrement: with a count of 3 the body runs with the counter at 2, 1 and
					// 0, and that value becomes the sequence suffix of each saved file.
					while (split && info.fileCounter-- > 0) {
						if (info.breakConnection) { 
							RALNOTORLogger.d(TAG, "Quit connection");
							return;
						}
						
						// The lock is held for a whole file, so the polling loop in get() waits
						// until the file is written; the reader itself tests the volatile canceled
						// and breakConnection flags to stop early.
						synchronized (info) {
							byte bytes[] = new byte[4];
							new DataInputStream(inputStream).readFully(bytes);
							int size = Integer.parseInt(new String(bytes));
							String name = "";
							
							// file name is terminated by a zero byte
							while (true) {
								// Name bytes are taken one at a time as single-byte characters; a
								// 0 byte or end of stream (-1) ends the name.
								int value = inputStream.read();
								if (value <= 0) {
									break;
								}
								name += (char) value;
							}
							
							if (info.breakConnection || info.canceled) {
								throw new IOException("Connection broke");
							}
							
							byte fileData[] = new byte[size];
							int total = 0;
							// read may return fewer bytes than asked for, so this loops until size
							// bytes are in; a return of 0 or -1 before that counts as a cut
							// connection.
							while (total < size) {
								if (info.breakConnection || info.canceled) {
									throw new IOException("Connection broke");
								}
								
								int read = inputStream.read(fileData, total, size - total);
								if (read <= 0) {
									throw new IOException("Connection ended before the file's end");
								}
								total += read;
								
								if (handler != null && dialog != null) {
									try {
										// The step is read*100/size/2 in integer arithmetic; e.g.
										// a 1000-byte file read in one 1000-byte chunk gives
										// 1000*100/1000/2 = 50.
										handler.post(new ReadProgressUpdate(dialog, read * 100 / size / 2));
									}
									catch (Exception e) {
										RALNOTORLogger.d(TAG, "..." + e.toString());
									}
								}
							}
							// When saving fails, saveFile sets canceled and rethrows, and the
							// catch below turns that into the error flag.
							saveFile(name, tempDir, fileData, total, info.fileCounter);
						}
					}
					
					// Other responses are buffered whole in memory 5000 bytes at a time, then
					// saved under the text after the last '/' of the address, e.g. ".../list.json"
					// becomes "list.json".
					if (!split) {
						synchronized (info) {
							ByteArrayOutputStream data = new ByteArrayOutputStream();
							byte buffer[] = new byte[5000];
							int read;
							while ((read = inputStream.read(buffer)) != -1) {
								data.write(buffer, 0, read);
							}
							saveFullFile(address.substring(address.lastIndexOf('/') + 1), tempDir, data.toByteArray(), data.size());
						}
					}
					
					// The Date header is copied only after the files are saved, so a returned date
					// means the save got through.
					if (date != null && httpResponse.containsHeader("Date")) {
						date.append(getHeader(httpResponse, "Date"));
					}
					
					// finished is the only flag that makes the polling loop in get() end normally.
					synchronized (info) {
						info.finished = true;
					}
					
				} catch (Exception e) {
					// Every failure here, whether a cancel check, a parse error or a failed save,
					// only sets error; the detail goes to the log, and the caller gets a generic
					// IOException.
					RALNOTORLogger.d(TAG, "Can't load file: " + address + " " + e.toString());
					synchronized (info) {
						info.error = true;
					}
				} finally {
					if (inputStream != null) {
			    		try {
			    			inputStream.close();
			    		}
			    		catch (IOException e) {
			    			// Ignore
			    		}
			    	}
					// Aborting the request gives its connection back to the pool even when the
					// body was not read to the end.
					if (httpRequest != null) {
						httpRequest.abort();
					}
				}
	            
	            // After a bundle, the dialog moves a further 50 whether the transfer worked or
	            // failed; this is skipped only when the worker returned early on breakConnection.
	            if (split && handler != null && dialog != null) {
					try {
						handler.post(new LengthProgressUpdate(dialog, 50));
					}
					catch (Exception e) {
						RALNOTORLogger.d(TAG, "..." + e.toString());
					}
				}
	            
			}
		};
		RALNOTORLogger.d(TAG, "Set Thread priority.");
		download.setPriority(Thread.MAX_PRIORITY);
		RALNOTORLogger.d(TAG, "Starting thread.");
		download.start();
		
		Thread.yield();
		
		try {
			// Every 100 ms the flags are checked under the lock. finished returns. error or
			// canceled sets breakConnection so a still-running worker stops at its next check,
			// interrupts it, and throws.
			while (true) {
				synchronized (info) {
					if (info.finished) {
						break;
					}
					else if (info.error || info.canceled) {
						info.breakConnection = true;
						try {
							download.interrupt();
						} catch (Exception e) {
						}
						throw new IOException("Problem with thread");
					}
				}
				
				Thread.sleep(100); // sleep for 100 ms
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// This second check catches a cancel or break that arrived after the loop ended.
		synchronized (info) {
			if (info.error || info.canceled || info.breakConnection) {
				throw new IOException("Problem downloading resources.");
			}
		}
		
		return (date.length() == 0) ? null : date.toString();
	}
	
	
	/**
	 * Saves the given data to file named name at tmpDir location.
	 * 
	 * The file name is <code>filename_sequence_.pdb</code>.
	 * 
	 * @param name - name of the file
	 * @param tmpDir - location of the file
	 * @param data - the file data.
	 * @param length - number of bytes of data to save
	 * @param sequence - sequence number of the file
	 * @throws IOException - if the file can't be saved.
	 */
	final void saveFile(String name, String tmpDir, byte[] data, int length, int sequence) throws IOException {
		// The name is lower-cased and '-' becomes '_', then the sequence is added, e.g. "Big-Book"
		// with sequence 2 becomes "big_book_2.pdb".
		name = name.toLowerCase().replace("-", "_");
		
		FileOutputStream outputStream = null;
		try {
			name += "_" + sequence + ".pdb";
			// The check runs on the final name, so a name taken from the stream cannot put the
			// file outside tmpDir.
			checkFileName(name);
			
			RALNOTORLogger.d(TAG, "Creating file " + name);

			// tmpDir is joined by plain concatenation, so it must already end with a separator.
			String filePath = tmpDir + name;
			File fc = new File(filePath);
			if (fc.exists()) {
				fc.delete();
				fc = new File(filePath);
			}
			fc.createNewFile();
			RALNOTORLogger.d(TAG, "File created. Saving");
			outputStream = new FileOutputStream(fc);
			outputStream.write(data, 0, length);
			RALNOTORLogger.d(TAG, "File saved. Closing.");
			outputStream.close();
		}
		catch (IOException e) {
			// A failed save marks the manager canceled so the worker and get() both stop, records
			// STATUS_OS_ERROR, and rethrows to the worker.
			RALNOTORLogger.e("CDS", e.toString(), e);
			errorString = e.toString();
			errorCode = CDSProcessor.STATUS_OS_ERROR;
			synchronized (info) {
				info.canceled = true;
			}
			throw e;
		}
		finally {
			// close is also called in the try; this second close covers the path where write threw
			// first.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}
	
	/**
	 * Makes sure the given name denotes a plain file name without any directory part.
	 * 
	 * @param name - name of the file
	 * @throws IOException if the name contains a path separator or refers to a parent directory.
	 */
	private static void checkFileName(String name) throws IOException {
		// Rejects empty names, '/' and '\\' on every platform as well as the local separator, and
		// exactly "." or ".."; e.g. "../x" fails on '/', while "..pdb" passes.
		if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.indexOf(File.separatorChar) >= 0 || name.equals(".") || name.equals("..")) {
			throw new IOException("Invalid file name: " + name);
		}
	}
	
	/**
	 * Saves the given data to file named name at tmpDir location.
	 * 
	 * @param name - name of the file
	 * @param tmpDir - location of the file
	 * @param data - the file data.
	 * @param length - number of bytes of data to save
	 * @throws IOException if IOException occurs while saving the resource.
	 */
	final void saveFullFile(String name, String tmpDir, byte[] data, int length) throws IOException {
			FileOutputStream stream = null;
			try {
				RALNOTORLogger.d(TAG, "Full file " + name);
				checkFileName(name);

				String filePath = tmpDir + name;
				File fc = new File(filePath);
				if (fc.exists()) {
					fc.delete();
				}
				fc.createNewFile();
				RALNOTORLogger.d(TAG, "File created. Saving");
				
				// With null data or a length of 0 the file is still created, but left empty.
				if (data != null && length > 0) {
					stream = new FileOutputStream(fc);
					stream.write(data, 0, length);
					
					RALNOTORLogger.d(TAG, "File saved. Closing.");
					stream.close();
				}
			}
			catch (IOException e) {
				// Same failure handling as saveFile: STATUS_OS_ERROR, canceled set, exception
				// rethrown.
				RALNOTORLogger.d(TAG, "saveFullFile exception:" + e.toString());
				errorString = e.toString();
				errorCode = CDSProcessor.STATUS_OS_ERROR;
				synchronized (info) {
					info.canceled = true;
				}
				throw e;
			}
			finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
	}
	
	/**
	 * Checks if an update of the resource at the URL is available.
	 * <p>
	 * <span style="color:red;"><b color=red>BEWARE of the CONNECTION LEAK. Always abort the connection.</b></span>
	 * 
	 * @param address - url to check.
	 * @return <code>true</code> if the server returns 200, <code>false</code> for 304 or 204.
	 * @throws IOException if the server returns any other response.
	 */
	public boolean isUpdateAvailable(final String address) throws IOException {
        BasicHttpContext ctx = new BasicHttpContext();
        HttpRequestBase httpRequest = null;
        
        try {
            httpRequest = new HttpHead(address);
            httpRequest.addHeader("Accept-Encoding", "gzip");
            // The answer rests on this conditional header: with no known date the server has
            // nothing to compare and normally answers 200.
            getModificationDate(address, httpRequest);
            
            HttpResponse httpResponse = getResponse(httpRequest, ctx);
            int response = httpResponse.getStatusLine().getStatusCode();
            
            RALNOTORLogger.d(TAG, "Response code is " + response + ". Date used was: " + getHeader(httpResponse, "If-Modified-Since"));
            
            if (response == 200) {
            	return true;
            }
            else if (response == 304 || response == 204) {
            	return false;
            }
            else {
            	// Only the unexpected-status path sets errorCode here; a failed request gets its
            	// code from getResponse.
            	errorCode = CDSProcessor.STATUS_SERVER_ERROR;
                throw new IOException("CDS server problem.");
            }
        }
        finally {
        	// A HEAD reply has no body to read, so aborting here is what frees the connection on
        	// every exit, thrown or returned.
        	if (httpRequest != null) {
            	httpRequest.abort();
            }
        }
	}
	
	/**
	 * Gets a string of resource found at the given URL.
	 * 
	 * @param address - url to read.
	 * @return resource at the given url, or <code>null</code> if the response has no content
	 * @throws IOException if resource is not available.
	 */
	public String getResource(final String address) throws IOException {
		HttpRequestBase httpRequest = null;
		InputStream inputStream = null;
        try {
            BasicHttpContext ctx = new BasicHttpContext();
 
            httpRequest = new HttpGet(address);
            // A 304 is accepted below as well as 200; a reply with no entity makes the method
            // return null.
            getModificationDate(address, httpRequest);
            
            HttpResponse httpResponse = getResponse(httpRequest, ctx);
            int response = httpResponse.getStatusLine().getStatusCode();
            
            if (!(response == 200 || response == 304)) {
            	errorCode = CDSProcessor.STATUS_SERVER_ERROR;
                throw new IOException("CDS server problem.");
            }
            
            //get response entity and read it.
            byte bytes[];
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
            	inputStream = entity.getContent();
            	
                int read = 0;

                // start reading the file
                bytes = new byte[5000];
                // 20000 only sets the starting capacity; the buffer grows for larger bodies.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(20000);
                while(true) {
                    read = inputStream.read(bytes);
                    if (read > -1) {
                        baos.write(bytes, 0, read);
                    } 
                    else {
                        break;
                    }
                }
                
                bytes = baos.toByteArray();
                // Bytes are decoded with the platform default charset.
                return new String(bytes);
            }
        }
        finally {
            if (inputStream != null) {
            	try {
					inputStream.close();
				} catch (IOException e) {
					// Ignore
				}
        	}
            if (httpRequest != null) {
            	httpRequest.abort();
            }
        }
		return null;
	}
	
	/**
	 * Returns JSON object from the given URL by reading it and decoding the string to object.
	 * 
	 * @param address - URL with json object.
	 * 
	 * @return json object from the url.
	 * @throws Exception if error occurs.
	 */
	public JSONObject getResourceJSON(String address) throws Exception {
		// A body that is not a JSON object makes the JSONObject constructor throw.
		return new JSONObject(getResource(address));
	}
	
	/**
     * Return the size of the specified resource.
     * 
     * @param address URL of the resource.
     * 
     * @return size of the resource in bytes, or 0 if it is not modified or has no Content-Length header.
     * @throws IOException if the resource is not available.
     */
    public int getResourceSize(String address) throws IOException {
    	HttpRequestBase httpRequest = null;
        try {
            BasicHttpContext ctx = new BasicHttpContext();

            httpRequest = new HttpHead(address);
            getModificationDate(address, httpRequest);
            
            HttpResponse httpResponse = getResponse(httpRequest, ctx);
            int response = httpResponse.getStatusLine().getStatusCode();
            
            // Content-Length is parsed as an int; a missing header gives 0, the same value as a
            // 304, so 0 does not tell an unchanged resource from an unknown size.
            if (response == 200) {
            	int size = 0;
                
                if (httpResponse.containsHeader("Content-Length")) {
                	size = Integer.parseInt(getHeader(httpResponse, "Content-Length"));
                }
                
                return size;
            }
            else if (response == 304) {
            	return 0;
            }
            else {
            	throw new IOException("Resource " + address + " is not available (" + response + ")");
            }
        }
        finally {
        	if (httpRequest != null) {
            	httpRequest.abort();
            }
        	errorCode = CDSProcessor.STATUS_INTERNAL_ERROR;
        }
    }
	
	/**
     * Returns the server date of the resource at the given URL.
     * <p>
     * The Date header is parsed and converted with <code>DateTime.convertJavaTime</code>.
     * 
     * @param address - url to check
     * @return server date of the resource.
     * @throws Exception if the date can't be read or parsed.
     */
    public long getServerDate(String address) throws Exception {
        // The date comes from a HEAD request that also carries If-Modified-Since; a null result
        // (no Date header) makes the parse below fail.
        String date = getModificationDate(address);
        SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        // The time zone is set to GMT because the pattern only matches 'GMT' as literal text;
        // without this the time would be read in the device zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        return DateTime.convertJavaTime(formatter.parse(date).getTime());
    }


    /**
     * Returns the Date header of the response for the resource at the given URL.
     * 
     * @param address - url to check
     * @return value of the Date header, or <code>null</code> if there is none.
     * @throws Exception if error occurs
     */
    public String getModificationDate(String address) throws Exception {
    	HttpRequestBase httpRequest = null;
    	
        try {
            BasicHttpContext ctx = new BasicHttpContext();

            httpRequest = new HttpHead(address);
            getModificationDate(address, httpRequest);
            
            HttpResponse httpResponse = getResponse(httpRequest, ctx);
            
            if (httpResponse.containsHeader("Date") == false) {
                return null;
            }
            
            return getHeader(httpResponse, "Date");
        }
        finally {
        	if (httpRequest != null) {
            	httpRequest.abort();
            }
        	errorCode = CDSProcessor.STATUS_INTERNAL_ERROR;
        }
    }
    
    /**
     * Gets HTTP response to the <code>HttpRequestBase</code> using given context.
     * 
     * @param httpRequest - request to execute
     * @param ctx - HTTP context
     * @return HTTP response from the server.
     * @throws IOException if the request can't be executed.
     */
    final HttpResponse getResponse(HttpRequestBase httpRequest, BasicHttpContext ctx) throws IOException {
    	try {
            // Every request uses the shared static client; any exception, including runtime ones,
            // becomes a generic IOException with STATUS_INTERNAL_ERROR.
            return httpClient.execute(httpRequest, ctx);
        }
        catch (Exception e) {
        	RALNOTORLogger.d(TAG, "getResponse " + e.toString());
        	errorCode = CDSProcessor.STATUS_INTERNAL_ERROR;
            throw new IOException("Problem with request execution.");
        }
    }
    
    /**
     * Sets the If-Modified-Since header of the request to the last modified date of the resource at the given url.
     * 
     * @param url - URL of the request with the name of requested resource
     * @param httpRequest - actual HTTP request
     * @throws IOException 
     */
    final void getModificationDate(String url, HttpRequestBase httpRequest) throws IOException {
        // The query string is dropped so that both lookups key on the bare URL, e.g.
        // ".../a.pdb?v=2" looks up ".../a.pdb".
        if (url.indexOf('?') >= 0) {
        	url = url.substring(0, url.indexOf('?'));
        }
        
        String date = null;
        long newTime = 0;
        if (json != null) {
	        synchronized (json) {
		        try {
		            if (json.has(url)) {
		            // The JSON holds seconds and Date needs milliseconds, e.g. 100 becomes 100000.
		            newTime = json.getLong(url) * 1000;
		            
		            SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		            Date d = new Date(newTime);
		            date = formatter.format(d);
		            }
		        } catch (Exception e) { 
		        	RALNOTORLogger.d(TAG, "Exception, unable to read time from JSON object " + e);
		        }
	        }
        }
        
       	Cursor cr = null;
        SQLiteDatabase db = null;
        // Locking the helper serializes open, query and close, since the database is closed again
        // at the end of each lookup.
        synchronized (settingsHelper) {
        	RALNOTORLogger.d(TAG, "Getting modification date for: " + url);
        	
    		try {
    			db = settingsHelper.getReadableDatabase();
    			// A transaction wraps this single read; the finally block ends it and closes the
    			// database on every path.
    			db.beginTransaction();
        		
    			cr = db.rawQuery("SELECT last_modified FROM CDS_SETTINGS_TABLE WHERE name = ?", new String[]{url});
    			
        		if (cr != null && cr.moveToFirst()) {
        			String dbDate = cr.getString(0);
        			if (dbDate != null) {
        				SimpleDateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        				// The stored date wins only if strictly later than the JSON time; with no
        				// JSON entry newTime is 0, so any stored date wins. E.g. a JSON value of
        				// 100 s (100000 ms) beats a stored date that parses to 90000 ms.
        				if (df.parse(dbDate).getTime() > newTime) {
        					date = dbDate;
        				}
        			}
        		}
        		
        		// If neither source gives a date, no header is added and the server sends the full
        		// resource.
        		if (date != null) {
        			httpRequest.addHeader("If-Modified-Since", date);
        			RALNOTORLogger.d(TAG, "Found modification date: " + date);
        		}
        		
    			db.setTransactionSuccessful();
        	}
        	catch (Exception e) {
        		// Errors are logged and swallowed; an exception thrown before the header step
        		// means no If-Modified-Since is sent, even when the JSON gave a date.
        		RALNOTORLogger.d(TAG, "Parser exception: " + e);
        	}
        	finally {
        		if (cr != null) {
				try {
        			cr.close();
				} catch (Exception e) {
					// Ignore
				}
        		}
        		
        		if (db != null) {
					try {
						db.endTransaction();
	        			db.close();
					} catch (Exception e) {
						// Ignore
					}
        		}
        	}
		}
    }
    
    /**
     * State shared by get(), its worker thread and cancelUpdate(). canceled and breakConnection
     * are volatile because the read loop tests them without the lock; error and finished are read
     * and written inside synchronized(info).
     */
    static final class ConnectionInfo {
    	public volatile boolean canceled;
    	public boolean error;
    	public boolean finished;
    	public volatile boolean breakConnection;
    	public int fileCounter;
    	
    	private ConnectionInfo() {
    	}
    	
    	/**
    	 * True only while neither a break nor an error has been recorded; canceled does not count.
    	 */
    	public boolean isValid() {
    		return !(breakConnection || error);
    	}
    }
    
    public boolean isConnectionAvailable() {
    	// Reports whether any reachability probe has succeeded since construction.
    	return (connectionType != 0) ? true : false;
    }

	private synchronized void setConnectionType(int type) {
		if (connectionType == 0) {
			connectionType = type;
		}
	}
	
	String getHeader(HttpResponse resp, String key) {
		return (resp.containsHeader(key)) ? resp.getFirstHeader(key).getValue() : null;
	}
	
	/**
	 * Sends a HEAD to the configured reachability URL; only a 200 records the type, other statuses
	 * leave connectionType at 0 without throwing, and request failures become IOException.
	 */
	private void connect(int connType) throws IOException {
		String url = Config.getString("reader", "cds.reachability_url");
		HttpRequestBase httpRequest = null;
		try {
			BasicHttpContext ctx = new BasicHttpContext();
			httpRequest = new HttpHead(url);
			HttpResponse httpResponse = httpClient.execute(httpRequest, ctx);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				setConnectionType(connType);
			}
		}
		catch (Exception e) {
			RALNOTORLogger.d(TAG, "Connection problem " + e.toString());
			if (httpRequest != null) {
				httpRequest.abort();
			}
			throw new IOException(e.toString());
		}
	}
	
    /**
     * One info per manager; since get() is synchronized, only one download per manager uses it at
     * a time.
     */
    final ConnectionInfo info = new ConnectionInfo();
    /**
     * Created by the first constructor and shared by all instances; later constructors build
     * params and a connection manager but keep the existing client, so their settings are not
     * used.
     */
    private static HttpClient httpClient = null;
    
    public ConnectionManager(CDSSettingsOpenHelper settingsHelper, JSONObject json) {
    	this.settingsHelper = settingsHelper;
    	
    	this.json = json;

		final HttpParams httpParams = new BasicHttpParams();
		// The pool allows up to 100 connections; only plain http on port 80 is registered, so
		// other schemes fail in execute.
		ConnManagerParams.setMaxTotalConnections(httpParams, 100);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, registry);

		if (httpClient == null) {
			httpClient = new DefaultHttpClient(manager, httpParams);
		}
			
		// A failed probe is only logged; construction always completes, and
		// isConnectionAvailable() reports the outcome.
		try {
			connect(DEFAULT_CONNECTION);
			if (connectionType == 0) {
				throw new Exception("Internet Failed");
			}
		} catch (Exception ie) {
			RALNOTORLogger.e("RL", "Connection problem: ", ie);
		}
    }
    
    /**
     * Shuts the pool down and drops the client so the next constructor builds a fresh one; until
     * then, requests fail in getResponse.
     */
    public static void clean() {
    	if (httpClient != null) {
	    	httpClient.getConnectionManager().shutdown();
	    	httpClient = null;
    	}
    }
}
