package com.drarolix.ctl.comms;

import com.drarolix.ctl.util.AWTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * One request per instance, since a Thread starts only once. Error codes: 2 for a bad URL, 4 for
 * setup failure, 8 for a read failure.
 */
public class AWURLConnectionThread extends Thread {
	private ByteArrayOutputStream replyBuffer;
	private byte[] body;
	int error = 0;
	URL url;
	URLConnection connection;

	AWURLConnectionThread() {
	}

	/**
	 * Adds a property to the pending request
	 * @param key the property key
	 * @param value the property value
	 * @return always true
	 */
	public boolean addRequestProperty(String key, String value) {
		// The cast holds only after createRequest has opened an http or https connection.
		HttpURLConnection urlConnection = (HttpURLConnection) connection;
		urlConnection.setRequestProperty(key, value);
		return true;
	}

	/**
	 * Create a http request ready to be sent
	 * @param urlLine the url
	 * @param requestType the request method, or null for the default
	 * @param requestBody any data to write to the stream (e.g. POST data)
	 * @return true on success, false on failure (e.g. if the url is bad)
	 */
	public boolean createRequest(String urlLine, String requestType, byte[] requestBody) {
		boolean success = true;
		try {
			url = new URL(urlLine);
		} catch (MalformedURLException e) {
			error = 2;
			return false;
		}
		try {
			connection = url.openConnection();
			if (requestType != null) {
				HttpURLConnection urlConnection = (HttpURLConnection) connection;
				urlConnection.setRequestMethod(requestType);
			}
			// Writing the body connects the request, so sendRequest writes it after the method and
			// the request properties are set.
			if (requestBody != null) {
				connection.setDoOutput(true);
			}
			body = requestBody;
			replyBuffer = new ByteArrayOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			error = 4;
			success = false;
		}

		return success;
	}

	/**
	 * Returns the error code.
	 * @return 0 = success
	 */
	public int getError() {
		return error;
	}

	/**
	 * Returns the reply data
	 * @return the reply as raw bytes
	 */
	public byte[] getReplyData() {
		// Returns what has been read so far, which is the full reply only once run has reached
		// EOF.
		byte [] data = replyBuffer.toByteArray();
		AWTools.log(1,"AWURLConnectionThread.getReplyData: returning " + data.length + " bytes");
		return data;
	}

	/**
	 * Thread which waits to get a reply and stores it in replyBuffer.
	 * If an error ocurs, stores the error code in error.
	 */
	@Override
	public void run() {
		AWTools.log(7,"AWURLConnectionThread.run: About to get input stream");
		try (InputStream input = connection.getInputStream()) {
			// Read the reply in chunks until EOF.
			byte[] buffer = new byte[1024];
			int bytesRead;
			while(true) {
				bytesRead = input.read(buffer);
				// read returns -1 at end of stream. On an IOException the bytes already buffered
				// stay.
				if (bytesRead < 0) {
					break;
				}
				replyBuffer.write(buffer, 0, bytesRead);
			}
			AWTools.log(7,"AWURLConnectionThread.run: EOF");
		} catch (IOException e) {
			error = 8;
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Sends a prepared reqest, writing its body here. Starts a thread to monitor the response.
	 * @return true if no error is pending, otherwise false.
	 */
	public boolean sendRequest() {
		boolean success = true;
		// Starts only if createRequest left error at 0. Otherwise nothing is sent.
		if (error == 0) {
			if (body != null) {
				try {
					OutputStream output = connection.getOutputStream();
					output.write(body);
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
					error = 4;
					return false;
				}
			}
			start();
		} else {
			success = false;

		}
		return success;
	}

}
