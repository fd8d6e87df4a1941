/*
 * Performs one blocking HTTP request per startRequest call and reports the outcome to native code
 * through three callbacks, each given the stored deputy value. The steps run in order: the URL is
 * parsed, the start callback is sent, the connection is opened and configured, an optional UTF-8
 * body is uploaded, and the whole response is read into memory. The connection is disconnected in
 * a finally block before the result goes out as either finish or failure. The shared static
 * _activityRunning flag is checked between stages, and a false value ends the method with no
 * further callback.
 */
package com.dalbetro.japppipe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ADURLConnection {
	
	/**
	 * Native code receives these by ordinal (None 0, Generic 1, ConnectionUnavailable 2), so
	 * reordering the constants changes what the failure callback reports.
	 */
	public enum ADURLConnectionErrorType {
		ADURLConnectionError_None,
		ADURLConnectionError_Generic,
		ADURLConnectionError_ConnectionUnavailable
	};
	
	/**
	 * Passed unchanged as the first argument of every native callback; it stays 0 until setDeputy
	 * is called.
	 */
	long _connectionDeputy;
	
	/**
	 * Shared by all instances; when false at entry, after URL parsing, after the body upload or
	 * after disconnecting, startRequest returns without calling native code again.
	 */
	public static boolean _activityRunning = false;
	
	public ADURLConnection() {
		_connectionDeputy = 0;
	}
	
	/**
	 * Runs on the calling thread and blocks for the whole exchange. A null body sends no payload;
	 * a non-null body enables output, which HttpURLConnection sends as a POST by default.
	 */
	public void startRequest(String urlString, String body) {
		
		if (!_activityRunning){
			return;
		}
		
		ADURLConnectionErrorType connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_None;
		URL connectionUrl = null;
		int responseCode = 200;
		ByteArrayOutputStream byteOutput = null;
		
		try {
            connectionUrl = new URL(urlString);
        } catch (MalformedURLException exception) {
        	// An unparseable URL fails before the start callback, so native code sees a failure
        	// with no preceding start.
        	ADLog.w(this, "asapppipe", "Malformed URL: "+urlString);
        	connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_Generic;
        	this.nativeConnectionDidFail(_connectionDeputy, connectionStatus.ordinal());
            return;
        }
		
		if (!_activityRunning){
			return;
		}
		
		nativeConnectionDidStartLoading(_connectionDeputy);
		
		byte[] chunk = new byte[1024];
		
		HttpURLConnection conn = null;
		
		// Any failure below records its error type and ends the request; the connection is always released.
		try {
			try {
				ADLog.i(this, "asapppipe", "opening connection...");
				conn = (HttpURLConnection)connectionUrl.openConnection();
				ADLog.i(this, "asapppipe", "...connection opened!");
			} catch (IOException exception) {
				ADLog.w(this, "asapppipe", "Unable to open connection to URL: "+connectionUrl);
				connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
				throw exception;
			}
			conn.setUseCaches(false);
			// Asks the server to close the connection after replying and to send the body
			// uncompressed, so the bytes passed to native code are not content-encoded.
			conn.setRequestProperty("connection", "close");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setDoInput(true);
			// Milliseconds: 90 seconds to connect and 90 seconds for each blocking read.
			conn.setConnectTimeout(90000);
			conn.setReadTimeout(90000);
			ADLog.i(this, "asapppipe", "connection input mode set!");
			
			if (body != null) {
				
				OutputStream os = null;
				try {
					// The length headers count UTF-8 bytes, not characters: a body of "é" is one
					// char but two bytes, so content-length is 2.
					byte[] encodedContentBytes = body.getBytes(StandardCharsets.UTF_8);
	                conn.setDoOutput(true);
	                conn.setRequestProperty("content-type", "text/plain; charset=\"utf-8\"");
	                conn.setRequestProperty("content-length", String.valueOf(encodedContentBytes.length));
	                // Fixed-length streaming sends the body without buffering it in the
	                // connection, so exactly that many bytes have to be written.
	                conn.setFixedLengthStreamingMode(encodedContentBytes.length);
	            	ADLog.i(this, "asapppipe", "..going to write!");
	                os = new BufferedOutputStream(conn.getOutputStream());
	        		os.write(encodedContentBytes);
	        		os.flush();
	        		ADLog.i(this, "asapppipe", "Connection output mode and content set!");
				} catch (UnsupportedEncodingException exception) {
					ADLog.i(this, "asapppipe", "Unable encode UTF8 string for body:\""+body+"\"");
					connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_Generic;
					throw exception;
				} catch (ProtocolException exception) {
					ADLog.i(this, "asapppipe", "Unable to post request body:\""+body+"\" to URL: "+connectionUrl+" due to Protocol Exception");
					connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
					throw exception;
				} catch (IOException exception) {
					ADLog.i(this, "asapppipe", "Unable to post request body:\""+body+"\" to URL: "+connectionUrl+" due to IOException");
					connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
					throw exception;
				} finally {
					if (os != null) {
						os.close();
					}
				}
			}
			
			if (!_activityRunning) {
				return;
			}
			
			InputStream is = null;
			
			if (ADURLConnectionErrorType.ADURLConnectionError_None == connectionStatus) {
				
				conn.connect();
				
				try {
					ADLog.i(this, "asapppipe", "trying getting input stream from connection...");
					is = new BufferedInputStream(conn.getInputStream());
					ADLog.i(this, "asapppipe", "...input stream got!");
				} catch (IOException exception) {
					ADLog.i(this, "asapppipe", "Unable to open response stream from URL: "+connectionUrl);
					connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_Generic;
					throw exception;
				}
				
				if (ADMainActivity.AD_DEBUG){
					
					Map<String, List<String>> map = conn.getHeaderFields();
					for (String key : map.keySet()) {
						List<String> valueList = map.get(key);
						ADLog.i(this, "asapppipe", "Field: "+key + " val: ");
						for (String headerVal : valueList){
							ADLog.i(this, "asapppipe", headerVal);
						}
					}
				}
				
				try {
					responseCode = conn.getResponseCode();
					// byteOutput is created only after getResponseCode succeeds, so a non-null
					// byteOutput later means the code was obtained and reading began.
					byteOutput = new ByteArrayOutputStream();
					ADLog.i(this, "asapppipe", "reading from input stream...");
					int bytesRead = 0;
		            try {
		                while (-1 != (bytesRead = is.read(chunk)))
		                {
		                	byteOutput.write(chunk, 0, bytesRead);
		                }
		            } catch (IOException exception) {
		                ADLog.i(this, "asapppipe", "Error while reading response from  URL: "+connectionUrl);
						connectionStatus = ADURLConnectionErrorType.ADURLConnectionError_Generic;
						throw exception;
		            } finally {
		            	is.close();
		            }
		            if (ADMainActivity.AD_DEBUG){
						ADLog.i(this, "asapppipe", "...input stream read with "+byteOutput.size()+" bytes!");
		            }
				} catch (Exception exception) {
				}
			}
		} catch (Exception exception) {
		} finally {
			ADLog.i(this, "asapppipe", "disconnecting...");
			if (conn != null){
				conn.disconnect();
			}
		}
		
		if (!_activityRunning) {
			ADLog.i(this, "asapppipe", "Returning because actvity has been terminated!");
			return;
		}
		
		// A request that stopped before reading began leaves byteOutput null and takes the failure
		// path.
		if (ADURLConnectionErrorType.ADURLConnectionError_None == connectionStatus && byteOutput != null) {
			
			nativeConnectionDidFinishLoading(_connectionDeputy, responseCode, byteOutput.toByteArray(), byteOutput.size());
		} else {
			nativeConnectionDidFail(_connectionDeputy, connectionStatus.ordinal());
		}
		
	}
	
	public void setDeputy(long deputy) {
		_connectionDeputy = deputy;
	}
	
	/**
	 * Called on the thread running startRequest; start may be followed by finish, by fail, or by
	 * nothing when _activityRunning turns false.
	 */
	public native void nativeConnectionDidStartLoading(long deputy);
	public native void nativeConnectionDidFail(long deputy, int errorType);
	public native void nativeConnectionDidFinishLoading(long deputy, int code, byte[] responseBytes, int length);

}
