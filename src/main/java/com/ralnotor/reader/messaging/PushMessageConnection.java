/*
 * Downloads push messages and categories from a web service into the local SQLite store, and
 * uploads the user's subscribed categories. A single shared instance runs each download on its own
 * thread. run calls downloadMessages, which builds the URL from the subscription id and the last
 * stored processed_at value. It then fetches JSON through get, applies category and message
 * deletions and additions, and records the new processed_at. The outcome is kept in the added
 * count and the error flag; the listener receives them at the end, and getAdded and isError each
 * hand their value out once before resetting it.
 */
package com.ralnotor.reader.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.urbanairship.push.PushManager;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageConnection implements Runnable {

	private static final String TAG = "PMC";

	/**
	 * Names of the preference files that hold the last processed_at value under the key "date" and
	 * the last failure under the key "error".
	 */
	public static final String PUSH_MESSAGING_MODIFICATION_DATE_PREFERENCE_NAME = "push_messaging_modification_date";

	public static final String PUSH_MESSAGING_ERROR_PREFERENCE_NAME = "push_messaging_error";

	private PushMessageConnectionListener listener;

	private boolean running;
	/**
	 * Number of messages stored by the last download. It is -1 when unknown or after a failure,
	 * and Integer.MAX_VALUE when there was no connection; reading it through getAdded resets it to
	 * -1.
	 */
	private int added;

	/**
	 * Stays null until the first saveError or isError call in this process; while it is null,
	 * isError falls back to the stored preference.
	 */
	private Boolean error;
	/**
	 * Set by getMessage and read by SingleMessageThread when that thread runs.
	 */
	private String messageId;

	private PushMessageConnection() {

	}

	/**
	 * The instance is created once, when this call first loads the holder class.
	 */
	public static synchronized PushMessageConnection getInstance() {
		return PushMessageConnectionHolder.connection;
	}

	/**
	 * Returns an empty string when no date is stored, so the first download sends no
	 * modified_since parameter.
	 */
	private String getModifiedSince() {
		String date = getModificationDate();
		return date == null ? "" : "&modified_since=" + URLEncoder.encode( date );
	}

	private String getModificationDate() {
		SharedPreferences settings = Manager.getInstance().getApplicationContext().getSharedPreferences( PUSH_MESSAGING_MODIFICATION_DATE_PREFERENCE_NAME, Context.MODE_PRIVATE );
		if ( settings != null ) {
			return settings.getString( "date", null );
		}
		return null;
	}

	/**
	 * Hands out the error state once. Every call clears the in-memory flag to false, so the stored
	 * preference is consulted only while the flag is still null, that is, on the first call after
	 * the process starts. A stored true is removed as soon as it is read.
	 */
	public synchronized boolean isError() {
		Boolean tempError = error;
		error = false;
		boolean value = false;
		if (tempError != null) {
			value = tempError;
		} else {
			SharedPreferences settings = Manager.getInstance().getApplicationContext().getSharedPreferences( PUSH_MESSAGING_ERROR_PREFERENCE_NAME, Context.MODE_PRIVATE );
			if (settings != null) {
				value = settings.getBoolean( "error", false );
				if (value) {
					settings.edit().remove( "error" ).commit();
				}
			}
		}
		return value;
	}

	private void saveModificationDate(String date) {
		if (date != null) {
			SharedPreferences settings = Manager.getInstance().getApplicationContext().getSharedPreferences( PUSH_MESSAGING_MODIFICATION_DATE_PREFERENCE_NAME, Context.MODE_PRIVATE );
			settings.edit().putString( "date", date ).commit();
		}
	}


	/**
	 * A failure while offline (added is Integer.MAX_VALUE) is recorded as no error, and a real
	 * failure sets added to -1 so the listener sees no count. The flag is written both to memory
	 * and to preferences, so isError can still report it after a restart.
	 */
	private void saveError(boolean error) {
		if (added == Integer.MAX_VALUE) {
			error = false;
		}
		this.error = error;
		if (error) {
			added = -1;
		}
		SharedPreferences settings = Manager.getInstance().getApplicationContext().getSharedPreferences( PUSH_MESSAGING_ERROR_PREFERENCE_NAME, Context.MODE_PRIVATE );
		settings.edit().putBoolean( "error", error ).commit();
	}

	/**
	 * Returns null when there is no connection, the status is not 200, skipResponse is true, there
	 * is no entity or Content-Length is 0. Otherwise it returns the whole body parsed as a JSON
	 * object. A new client is built for each call and shut down in finally.
	 */
	private synchronized JSONObject get(String url, boolean skipResponse) throws IOException, JSONException {
		InputStream is = null;
		HttpGet get = null;
		HttpClient httpClient = null;
		JSONObject ret = null;
		int bytesRead = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// added starts at -1 for each request and becomes Integer.MAX_VALUE when offline;
			// saveError later reads that value.
			setAdded( -1 );
			if ( !Utils.isInternetAvailable() ) {
				setAdded( Integer.MAX_VALUE );
				return ret;
			}

			byte[] buf = new byte[5000];

			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections( params, 100 );
			HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
			httpClient = new DefaultHttpClient( params );

			BasicHttpContext con = new BasicHttpContext();

			get = new HttpGet( url );

			HttpResponse httpResp = httpClient.execute( get, con );

			int responseCode = httpResp.getStatusLine().getStatusCode();
			RALNOTORLogger.d( TAG, "get response code " + responseCode );

			if ( responseCode == HttpStatus.SC_OK && !skipResponse ) {

				int contentLength = -1;
				HttpEntity entity = httpResp.getEntity();

				if ( entity == null ) {
					return ret;
				}
				is = entity.getContent();

				if ( httpResp.containsHeader( "Content-Length" ) ) {
					contentLength = Integer.parseInt( getHeader( httpResp, "Content-Length" ) );
				}

				// No Content-Length (a chunked reply) leaves -1, and the body is read to its end.
				if ( contentLength != 0 ) {
					String contentEncoding = getHeader( httpResp, "Content-Encoding" );
					if ( contentEncoding != null ) {
						// The body is unzipped only when the header is exactly "gzip"; any other
						// encoding is read raw.
						if (contentEncoding.equals( "gzip" )) {
							is = new GZIPInputStream( is );
						}
					}

					// Reads 5000-byte chunks until read returns -1; a zero-byte read simply loops
					// again.
					do {
						bytesRead = is.read( buf );

						if ( bytesRead > 0 ) {
							bos.write( buf, 0, bytesRead );
						}

					} while ( bytesRead >= 0 );

					// The bytes are decoded with the platform default charset.
					ret = new JSONObject( new String( bos.toByteArray() ) );
				}

			}

		} finally {

			if ( is != null ) {
				try {
					is.close();
				} catch ( IOException e ) {
					//ignore
				}
			}

			if ( get != null ) {
				try {
					get.abort();
				} catch ( Exception e ) {
					//ignore
				}
			}

			if ( httpClient != null ) {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch ( Exception e ) {
					//ignore
				}
			}
		}

		return ret;
	}


	private String getHeader(HttpResponse httpResp, String header) {
		String ret = null;
		if ( httpResp.containsHeader( header ) ) {
			ret = httpResp.getFirstHeader( header ).getValue();
		}
		return ret;
	}

	/**
	 * Does nothing when push messaging is disabled; otherwise each call starts a new thread on
	 * this shared instance.
	 */
	public void startDownload() {
		if ( !PushMessagingMediator.isEnabled() ) {
			return;
		}

		Thread thread = new Thread( this );
		thread.start();
	}


	@Override
	public void run() {
		try {
			setRunning( true );
			Thread.sleep( 500 );
			if ( listener != null ) {
				RALNOTORLogger.e( TAG, "NOTIFYING ABOUT START" );
				listener.downloadStarted();
			}
			downloadMessages();

			saveError( false );
		} catch ( Exception e ) {
			// Any exception from the download, the JSON parsing or the database ends up here and
			// is recorded as an error.
			RALNOTORLogger.e( TAG, "PMC ERROR", e );
			saveError( true );
		} finally {
			setRunning( false );
			if (listener != null) {
				// The listener is always notified, even after a failure. added is -1 after an
				// error, Integer.MAX_VALUE when offline, or otherwise the count the store
				// reported.
				listener.downloadFinished( added, false );
			}
			// On API level 8 and later, category subscriptions are uploaded after every download
			// attempt, whatever its outcome.
			if (Build.VERSION.SDK_INT >= 8) {
				subscribeCategories();
			}
		}

	}


	/**
	 * Nothing is fetched unless the subscription id is positive. The URL is the configured base
	 * plus "/<sub>?limit=<limit>" and the optional modified_since; for example, sub 42 and limit
	 * 50 give "/42?limit=50" on the first run.
	 */
	private void downloadMessages() throws Exception {
		String urlBase = Config.getString( "reader", "push_messaging.messages_ws" );
		int sub = RegistrationDBHelper.getSubscriptionId();
		if (sub <= 0) {
			return;
		}

		urlBase += "/" + sub + "?limit=" + Config.getInt( "reader", "push_messaging.request_limit" ) + getModifiedSince();

		JSONObject json = get( urlBase, false );
		if (json.has( "response" )) {
			final JSONObject response = json.getJSONObject( "response" );
			// Categories are applied before messages, and added is set to the number of messages
			// the store reports as added.
			processCategories( response );
			final int added = processMessages( response );
			setAdded( added );
		}
		// optString returns an empty string when processed_at is missing, so the cleanup and the
		// stored date are updated only when the server sends a value.
		String processedAt = json.optString( "processed_at" );
		if (processedAt != null && processedAt.length() > 0) {
			PushMessagingSQLiteHelper.getInstance().cleanUp(processedAt);
			saveModificationDate( processedAt );
		}
	}

	/**
	 * The subscription id only decides whether the request is made; the URL itself uses the
	 * product id and messageId. A message that is found sets added to 1.
	 */
	private void downloadSingleMessage() throws Exception {
		String urlBase = Config.getString( "reader", "push_messaging.message_ws" );

		int sub = RegistrationDBHelper.getSubscriptionId();
		if (sub <= 0) {
			return;
		}
		urlBase += "/" + Config.getInt( "reader", "product_id" ) + "/" + messageId;

		JSONObject json = get( urlBase, false );
		if (json.has( "response" )) {
			final JSONObject response = json.getJSONObject( "response" );
			final PushMessage[] messages = new PushMessage[1];
			PushMessage message = new PushMessage( response );
			messages[0] = message;
			PushMessagingSQLiteHelper.getInstance().addPushMessages( messages );
			setAdded( 1 );
		}
	}

	private synchronized void setRunning(boolean running) {
		this.running = running;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Deleted ids are removed before published categories are added, and each step runs only when
	 * its list is present.
	 */
	private void processCategories(JSONObject response) throws Exception {
		if ( response.has( "categories" ) ) {
			JSONObject jsonCategories = response.getJSONObject( "categories" );

			//delete
			if ( jsonCategories.has( "deleted" ) ) {
				JSONArray deletedCategoriesArray = jsonCategories.getJSONArray( "deleted" );
				int count = deletedCategoriesArray.length();
				String ids[] = new String[count];
				for (int i = 0; i < count; i++) {
					ids[i] = deletedCategoriesArray.getString( i );
				}
				PushMessagingSQLiteHelper.getInstance().deletePushCategories( ids );
			}

			//add
			if ( jsonCategories.has( "published" ) ) {
				JSONArray addedCategoriesArray = jsonCategories.getJSONArray( "published" );
				int count = addedCategoriesArray.length();
				PushCategory[] categories = new PushCategory[count];
				for (int i = 0; i < count; i++) {
					PushCategory category = new PushCategory( addedCategoriesArray.getJSONObject( i ) );
					categories[i] = category;
				}
				PushMessagingSQLiteHelper.getInstance().addPushCategories( categories );
			}
		}
	}

	/**
	 * Returns the count reported by addPushMessages, or 0 when the response has no published
	 * messages.
	 */
	private int processMessages(JSONObject response) throws Exception {
		if ( response.has( "messages" ) ) {
			JSONObject jsonMessages = response.getJSONObject( "messages" );

			//delete
			if ( jsonMessages.has( "deleted" ) ) {
				JSONArray deletedMessagesArray = jsonMessages.getJSONArray( "deleted" );
				int count = deletedMessagesArray.length();
				String ids[] = new String[count];
				for (int i = 0; i < count; i++) {
					ids[i] = deletedMessagesArray.getString( i );
				}
				PushMessagingSQLiteHelper.getInstance().deletePushMessages( ids );
			}

			//add
			if ( jsonMessages.has( "published" ) ) {
				JSONArray addedMessagesArray = jsonMessages.getJSONArray( "published" );
				int count = addedMessagesArray.length();
				PushMessage[] messages = new PushMessage[count];
				for (int i = 0; i < count; i++) {
					PushMessage message = new PushMessage( addedMessagesArray.getJSONObject( i ) );
					messages[i] = message;
				}
				return PushMessagingSQLiteHelper.getInstance().addPushMessages( messages );
			}
		}
		return 0;
	}


	private synchronized void setAdded(int added) {
		this.added = added;
	}

	/**
	 * Hands the count out once: the value is returned and then reset to -1.
	 */
	public synchronized int getAdded() {
		int tmp = added;
		added = -1;
		return tmp;
	}

	public void setPushMessageConnectionListener(PushMessageConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Sends the ids of all locally subscribed categories as {"request":{"categories":[...]}}. The
	 * request is a PUT to a URL built from the subscription id and the push id from PushManager.
	 * It runs on its own thread and its result is only logged; any failure while building the
	 * request is dropped.
	 */
	public void subscribeCategories() {
		if ( !PushMessagingMediator.isEnabled() ) {
			return;
		}
		try {
			String urlBase = Config.getString( "reader", "push_messaging.categories_ws" );
			int sub = RegistrationDBHelper.getSubscriptionId();
			urlBase += "/" + sub + "/settings/" + PushManager.shared().getPreferences().getPushId() ;
			final String encodedData = urlBase;
			final JSONObject body = new JSONObject();
			JSONArray subscribedCategories = new JSONArray();
			ArrayList<PushCategory> categories = PushMessagingSQLiteHelper.getInstance().getAllCategories();
			for (PushCategory category : categories) {
				if ( category.subscribed ) {
					subscribedCategories.put( category.id );
				}
			}

			JSONObject request = new JSONObject();
			request.accumulate( "categories", subscribedCategories );
			body.accumulate( "request", request );
			new Thread() {
				@Override
				public void run() {
					HttpClient httpClient = null;
					HttpPut put = null;
					try {
						HttpParams params = new BasicHttpParams();
						ConnManagerParams.setMaxTotalConnections( params, 100 );
						HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
						httpClient = new DefaultHttpClient( params );

						BasicHttpContext con = new BasicHttpContext();
						put = new HttpPut( encodedData );
						RALNOTORLogger.d("PMCS0", encodedData);
						RALNOTORLogger.d("PMCS1", body.toString(4));
						ByteArrayEntity se = new ByteArrayEntity(body.toString().getBytes());
						se.setContentType("application/json");
						put.setEntity( se );

						HttpResponse httpResp = httpClient.execute( put, con );

						int responseCode = httpResp.getStatusLine().getStatusCode();
						RALNOTORLogger.d("PMCS2", "RESP: " + responseCode);
					} catch (Exception e) {
						RALNOTORLogger.d( TAG, "post exception " + e );
					} finally {
						try {
							if ( put != null ) {
								put.abort();
							}
							if ( httpClient != null ) {
								httpClient.getConnectionManager().shutdown();
							}
						} catch (Exception e) {
							//ignore
						}
					}
				}
			}.start();
		} catch (Exception e) {

		}
	}

	/**
	 * The id goes into a field shared with the thread, which reads it only when it runs, so a
	 * second call made before then replaces it.
	 */
	public synchronized void getMessage(String messageId) {
		this.messageId = messageId;
		SingleMessageThread thread = new SingleMessageThread();
		thread.start();
	}

	/**
	 * Mirrors run but fetches a single message, reports singleMessage as true and uploads no
	 * subscriptions. Its synchronized run locks the thread object, not the connection.
	 */
	private final class SingleMessageThread extends Thread {

		@Override
		public synchronized void run() {
			try {
				setRunning( true );
				Thread.sleep( 500 );
				if ( listener != null ) {
					RALNOTORLogger.e( TAG, "NOTIFYING ABOUT START" );
					listener.downloadStarted();
				}
				downloadSingleMessage();

				saveError( false );
			} catch ( Exception e ) {
				RALNOTORLogger.e( TAG, "PMC ERROR", e );
				saveError( true );
			} finally {
				setRunning( false );
				if (listener != null) {
					listener.downloadFinished( added, true );
				}
			}

		}

	}

	public interface PushMessageConnectionListener {

		public void downloadStarted();

		public void downloadFinished(int added, boolean singleMessage);
	}

	/**
	 * Holder class that makes class initialization build the instance lazily and only once, on
	 * first access.
	 */
	private static class PushMessageConnectionHolder {

		public static final PushMessageConnection connection = new PushMessageConnection();
	}

}
