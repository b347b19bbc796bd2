/*
 * Sends one POST body to a fixed URL on its own thread, with at most three attempts and no result
 * returned to the caller. The body is either a given string sent as JSON or a form-encoded string
 * built from a parameter map, and a non-empty string takes precedence. Each attempt opens and
 * closes its own connection. HTTP 200 or 202 ends the loop, other statuses retry at once, and
 * exceptions retry after a doubling delay.
 */
package com.brareno.core.internal.task;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class ServerRequestThread extends Thread
{
	private String TAG = "ServerRequestThread";
	/**
	 * Starting delay after an attempt that fails with an exception; it doubles after each such
	 * failure.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 1000;

	private String serverUrl = null;;
	private Map<String, Object> params = null;
	private String stringData = null;
	private String mResult;
	private int maxAttempts = 3;
	
	
	public ServerRequestThread(String url, String stringData) {
		this.serverUrl = url;
		this.stringData = stringData;
	}
	public ServerRequestThread(String url, Map<String, Object> params) {
		this.serverUrl = url;
		this.params = params;
	}
	
	public void run() {
		URL url = null;
		try {
 			// An invalid URL ends the thread at once with IllegalArgumentException, before any
 			// attempt.
 			url = new URL(serverUrl);
 		} catch (MalformedURLException e) {
 			throw new IllegalArgumentException("invalid url: " + serverUrl);
 		}
		
		StringBuilder bodyBuilder = new StringBuilder();
		if (params != null) {
	 		 Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
	 		 // constructs the POST body using the parameters
	 		 while (iterator.hasNext()) {
	 			 Map.Entry<String, Object> param = iterator.next();
	 			 // Values are URL encoded, and order follows map iteration. For example,
	 			 // {a=1, b=x&y} gives "a=1&b=x%26y".
	 			 bodyBuilder.append(param.getKey()).append('=').append(Uri.encode(String.valueOf(param.getValue())));
	 			 if (iterator.hasNext()) {
	 				bodyBuilder.append('&');
	 			 }
	 		 }
		}
		// System.setProperty changes this for the whole process, not just this connection.
		System.setProperty("http.keepAlive", "false");
		// Create the POST object
		byte[] bytes = null;
		// Null or empty stringData selects the form body, which is empty when params is null;
		// getBytes uses the platform default charset.
		if (TextUtils.isEmpty(stringData)) {
			bytes = bodyBuilder.toString().getBytes();
		} else {
			bytes = stringData.getBytes();
		}
		// HTTP POST with retries; exceptions back off exponentially
        long backoff = BACKOFF_MILLI_SECONDS;
         // Three attempts that all fail with exceptions wait 1000 ms after the first and 2000 ms
         // after the second, then give up; status failures do not sleep.
         for (int i = 1; i <= maxAttempts; i++) {
 			HttpURLConnection connection = null;

             try {
                 Log.d(TAG, "(Trying attempt " + i + "/" + maxAttempts + ") request to : " + serverUrl+"?"+bodyBuilder.toString());

                 connection = (HttpURLConnection) url.openConnection(); // 커넥션 생성
				 connection.setDoOutput(true); // 쓰기 모드
				 connection.setUseCaches(false); // 캐싱 여부
				 connection.setConnectTimeout(5000); //5Sec
				 connection.setReadTimeout(5000);	//5Sec
				 // Send the request data
				 connection.setFixedLengthStreamingMode(bytes.length);
				 connection.setRequestMethod("POST");
				 // Content-Type follows the same choice as the body: form encoding for the map,
				 // JSON for a non-empty string.
				 connection.setRequestProperty("Content-Type", TextUtils.isEmpty(stringData) ? "application/x-www-form-urlencoded" : "application/json");
				 OutputStream out = connection.getOutputStream(); // 쓰기 스트림 개방
				 out.write(bytes); // 쓰기 실행
				 out.close(); // 스트림 닫기

                 int status = connection.getResponseCode();
                 switch (status) {
                 case HttpURLConnection.HTTP_OK:
                 case HttpURLConnection.HTTP_ACCEPTED:
                	 // success: no more attempts
                	 return;
                 case HttpURLConnection.HTTP_NOT_FOUND:
                	 Log.e(TAG, "Server reponse error : HTTP_NOT_FOUND " + status);
                	 break;
                 case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                	 Log.e(TAG, "Server reponse error : HTTP_GATEWAY_TIMEOUT " + status);
                	 break;
                 default:
                     Log.e(TAG, "Server reponse error : HTTP_SERVER_ERROR " + status);
                 }
                 // After a non-success status on the last attempt the thread just ends, with no
                 // failure reported to the caller.
                 if (i == maxAttempts) {
                     return;
                 }
             }
             catch (Exception e) {
            	 Log.e(TAG, "ServerRequestThread exception : " + e.toString());
            	 if (i == maxAttempts) {
            		  // final retry failed for everything
            		 String strError = e.toString();
	            		if(strError.indexOf(":")>-1) {
	            			strError = strError.substring(0, strError.indexOf(":"));
	            		}
            		return;
                 }
                 // otherwise sleep for a bit and retry
                 try {
                     Thread.sleep(backoff);
                 } catch (InterruptedException e1) {
                     // An interrupt during the delay stops all remaining attempts.
                     Log.e(TAG, "Thread interrupted: abort remaining retries!");
                     Thread.currentThread().interrupt();
                     return;
                 }
                 // increase backoff exponentially
                 backoff *= 2;
             }
             finally {
                 // release the connection
                 if (connection != null) {
                     connection.disconnect();
                     connection = null;
                 }
             }
         }
	}
}
