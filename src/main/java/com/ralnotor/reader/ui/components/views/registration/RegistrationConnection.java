/*
 * Checks that a configured reachability URL answers, then sends JSON requests and returns the
 * parsed JSON replies. The constructor runs connect, which sends one HEAD request and sets
 * connectionType to DEFAULT_CONNECTION only when the reply is 200. post and get each start a
 * worker thread that runs the HTTP call and copies the body into a buffer. The calling thread
 * polls the shared finished, error and readTime fields until the worker ends or stalls, then
 * either throws or parses the buffer as a JSONObject.
 */
package com.ralnotor.reader.ui.components.views.registration;

import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationConnection
{
	private static final String TAG = "RegistrationConnection";

	/**
	 * Values held in connectionType; NO_CONNECTION means the reachability probe has not succeeded.
	 */
	public static final int DEFAULT_CONNECTION = 1;
	public static final int NO_CONNECTION = 0;

	/**
	 * Milliseconds, used as both connect and socket timeout, but only by the reachability probe in
	 * connect.
	 */
	private final int TIMEOUT = 10000;

	private int connectionType = 0;

	/**
	 * Written by the worker thread in post or get and read by callers after the call returns; it
	 * keeps the last status even when that status raised an error.
	 */
	private int responseCode;

	/**
	 * Both flags are reset by the calling thread before a worker starts and set by the worker; the
	 * caller waits on finished and then checks error.
	 */
	private boolean error;
	private boolean finished;
	/**
	 * Time of the last progress, refreshed at start and after each chunk read, so the 60-second
	 * limit in post and get runs from the last received data rather than from the start.
	 */
	private long readTime;

	/**
	 * Failures are only logged, so a caller must check getConnectionType to learn whether the
	 * probe reached the server.
	 */
	public RegistrationConnection()
	{
		try
		{
			connect(RegistrationConnection.DEFAULT_CONNECTION);
			// A non-200 reply throws nothing inside connect, so this check catches that case and
			// routes it to the same log line.
			if (this.connectionType == RegistrationConnection.NO_CONNECTION)
			{
				throw new Exception("Internet Failed");
			}
		}
		catch (Exception e)
		{
			RALNOTORLogger.d(TAG, "Connection problem: " + e);
		}
	}

	public int getConnectionType()
	{
		return this.connectionType;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	/**
	 * Sets the type only from NO_CONNECTION, so once a type is recorded later calls cannot change
	 * it.
	 */
	private synchronized void setConnectionType(int type) throws IOException
	{
		if (this.connectionType == RegistrationConnection.NO_CONNECTION)
		{
			this.connectionType = type;
		}
	}

	private void connect(final int connectionType) throws IOException
	{
		final HttpParams httpParameters = new BasicHttpParams();

		ConnManagerParams.setMaxTotalConnections(httpParameters, 100);
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpHead request = null;

		try
		{
			HttpContext localContext = new BasicHttpContext();
			request = new HttpHead(Config.getString("reader", "account.reachability_url"));

			HttpResponse response = httpClient.execute(request, localContext);

			// Any status other than 200 leaves connectionType at NO_CONNECTION without raising an
			// error.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				setConnectionType(connectionType);
			}
		}
		catch (Exception e)
		{
			RALNOTORLogger.d(TAG, "Connection problem " + e.toString());

			// Aborting releases the half-open request before the failure is rethrown as an
			// IOException carrying the original message.
			if (request != null)
			{
				request.abort();
			}

			throw new IOException(e.toString());
		}
		finally
		{
			// Runs on success and on failure, so each probe shuts down its own short-lived client.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends obj as a JSON body to uri and blocks until the worker thread finishes or makes no
	 * progress for 60 seconds, then returns the reply body parsed as JSON.
	 */
	public synchronized JSONObject post(final String uri, final String obj) throws IOException, JSONException
	{
		finished = false;
		error = false;

		readTime = System.currentTimeMillis();

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// Unlike connect, the client here sets no connection or socket timeout; the caller's
		// polling loop bounds the wait instead.
		Thread thread = new Thread()
		{
			public void run()
			{
				InputStream inputStream = null;

				HttpClient httpClient = null;
				HttpPost request = null;

				try
				{
					HttpParams httpParameters = new BasicHttpParams();

					ConnManagerParams.setMaxTotalConnections(httpParameters, 100);
					HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

					httpClient = new DefaultHttpClient(httpParameters);

					HttpContext localContext = new BasicHttpContext();
					request = new HttpPost(uri);
					ByteArrayEntity entity = new ByteArrayEntity(obj.getBytes());
					entity.setContentType("application/json");
					request.setEntity(entity);

					HttpResponse response = httpClient.execute(request, localContext);

					responseCode = response.getStatusLine().getStatusCode();

					RALNOTORLogger.d(TAG, "post respond code " + responseCode);

					// A 400 reply is read the same way as a 200, so a server's error body still
					// reaches the caller as JSON; every other status marks an error.
					if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_BAD_REQUEST)
					{
						inputStream = response.getEntity().getContent();

						int contentLength = -1;

						// A body such as "Content-Length: 0" gives contentLength 0 and skips
						// reading entirely; a missing header keeps -1.
						if (response.containsHeader("Content-Length"))
						{
							contentLength = Integer.parseInt(getHeader(response, "Content-Length"));
						}
						// A chunked reply has no Content-Length and is read to its end.
						if (contentLength != 0)
						{
							// select stream to read from
							String contentEncoding = getHeader(response, "Content-Encoding");

							// Only an exact "gzip" value wraps the stream for decompression; any
							// other encoding is copied as raw bytes.
							if ((contentEncoding != null) && contentEncoding.equals("gzip"))
							{
								inputStream = new GZIPInputStream(inputStream);
							}
							int bytesRead = 0;
							byte[] buffer = new byte[5000];

							do
							{
								// read returns -1 at end of stream, which ends the loop; a 0
								// result writes nothing and loops again.
								bytesRead = inputStream.read(buffer);

								if (bytesRead > 0)
								{
									stream.write(buffer, 0, bytesRead);
								}

								if (bytesRead < 0)
								{
									break;
								}

								readTime = System.currentTimeMillis();
							}
							while (true);
						}
						else
						{
							// The finally block still runs, so finished is set and the buffer
							// stays empty.
							return;
						}
					}
					else
					{
						error = true;
					}
				}
				catch (Exception e)
				{
					RALNOTORLogger.d(TAG, "post exception " + e);
					error = true;
				}
				finally
				{
					try
					{
						if (inputStream != null)
						{
							inputStream.close();
						}
					}
					catch (IOException e)
					{

					}
					// Only failed requests are aborted; the client is shut down in every case.
					if (error && request != null)
					{
						request.abort();
					}
					if (httpClient != null)
					{
						httpClient.getConnectionManager().shutdown();
					}

					// Set last, after cleanup, so the caller never reads the buffer while the
					// worker may still write to it.
					finished = true;
				}
			}
		};

		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();

		try
		{
			while (!finished)
			{
				// If the last chunk arrived at 10 s and nothing follows, the check at about 70.1 s
				// sees 60.1 s elapsed and gives up.
				if (System.currentTimeMillis() - readTime > 60 * 1000)
				{
					try
					{
						// The interrupt is sent to the worker, but the IOException below is thrown
						// at once without waiting for the worker to stop.
						thread.interrupt();
					}
					catch (Exception e)
					{
					}
					throw new IOException("Too long reading");
				}

				Thread.sleep(100);
			}

		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// The buffer is logged here because a 400 or failed reply may already have written part of
		// a body into it.
		if (error)
		{
			RALNOTORLogger.d(TAG, "post error " + stream);			
			
			throw new IOException("Problem downloading resources.");
		}

		// Bytes are decoded with the platform default charset before parsing.
		return new JSONObject(new String(stream.toByteArray()));
	}

	public synchronized JSONObject get(final String uri) throws IOException, JSONException
	{
		return get(uri, null);
	}

	/**
	 * Same worker and polling scheme as post, but sends a GET with no body and, when date is not
	 * null, appends the server's Date header to it.
	 */
	public synchronized JSONObject get(final String uri, final StringBuilder date) throws IOException, JSONException
	{
		finished = false;
		error = false;
		readTime = System.currentTimeMillis();

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();

		Thread thread = new Thread()
		{
			public void run()
			{
				InputStream in = null;
				HttpGet request = null;
				HttpClient httpClient = null;

				try
				{
					HttpParams httpParameters = new BasicHttpParams();

					ConnManagerParams.setMaxTotalConnections(httpParameters, 100);
					HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

					httpClient = new DefaultHttpClient(httpParameters);

					HttpContext localContext = new BasicHttpContext();

					request = new HttpGet(uri);

					HttpResponse response = httpClient.execute(request, localContext);

					responseCode = response.getStatusLine().getStatusCode();

					RALNOTORLogger.d(TAG, "get response code " + responseCode);

					if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_BAD_REQUEST)
					{
						// The Date header is taken only for 200 and 400 replies; if the header is
						// absent, date is left unchanged.
						if (date != null)
						{
							String serverDate = getHeader(response, "Date");

							if (serverDate != null)
							{
								date.append(serverDate);
							}
						}

						in = response.getEntity().getContent();

						int contentLength = -1;

						if (response.containsHeader("Content-Length"))
						{
							contentLength = Integer.parseInt(getHeader(response, "Content-Length"));
						}
						// A chunked reply has no Content-Length and is read to its end.
						if (contentLength != 0)
						{
							// select stream to read from
							String contentEncoding = getHeader(response, "Content-Encoding");

							if ((contentEncoding != null) && contentEncoding.equals("gzip"))
							{
								in = new GZIPInputStream(in);
							}

							int bytesRead = 0;
							byte[] buffer = new byte[5000];

							do
							{
								bytesRead = in.read(buffer);

								if (bytesRead > 0)
								{
									stream.write(buffer, 0, bytesRead);
								}

								if (bytesRead < 0)
								{
									break;
								}

								readTime = System.currentTimeMillis();
							}
							while (true);
						}
					}
					else
					{
						error = true;
					}
				}
				catch (Exception e)
				{
					RALNOTORLogger.d(TAG, "get exception " + e);
					error = true;
				}
				finally
				{
					try
					{
						if (in != null)
						{
							in.close();
						}
					}
					catch (IOException e)
					{

					}
					if (error && request != null)
					{
						request.abort();
					}
					if (httpClient != null)
					{
						httpClient.getConnectionManager().shutdown();
					}

					finished = true;
				}
			}
		};

		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();

		try
		{
			while (!finished)
			{
				if (System.currentTimeMillis() - readTime > 60 * 1000)
				{
					try
					{
						thread.interrupt();
					}
					catch (Exception e)
					{
					}
					throw new IOException("Too long reading");
				}

				Thread.sleep(100);
			}

		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (error)
		{
			throw new IOException("Problem downloading resources.");
		}

		synchronized (stream)
		{
			return new JSONObject(new String(stream.toByteArray()));
		}
	}

	/**
	 * Returns the value of the first header with this name, or null when the response has none.
	 */
	private String getHeader(HttpResponse resp, final String headerName)
	{
		String value = null;

		if (resp.containsHeader(headerName))
		{
			value = resp.getFirstHeader(headerName).getValue();
		}

		return value;
	}
}
