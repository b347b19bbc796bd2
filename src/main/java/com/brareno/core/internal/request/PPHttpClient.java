/*
 * Sends one UrlRequest over a new connection for each call. The request's own readResponse parses
 * the open connection, while this class sets it up, writes the body and disconnects. The instance
 * that getClient shares has no fields.
 */
package com.brareno.core.internal.request;

import android.net.Uri;

import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.ErrorCode;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP over HttpURLConnection. GET sends nothing but the uri (RequestProcessor has put the params
 * into its query); other methods send the params as the body: JSON when the headers ask for
 * application/json, else form-urlencoded. Connect and read time out after
 * PPCore.getRequestTimeout() ms (TimeoutException); any other I/O failure is a
 * RequestFailException.
 */
public class PPHttpClient {
	private static final PPHttpClient client = new PPHttpClient();

	public static PPHttpClient getClient() {
		return client;
	}

	public <T> T execute(Uri uri, Map<String, Object> header, Map<String, Object> params, UrlRequest<?, T> handler) throws PPException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
			conn.setConnectTimeout(PPCore.getRequestTimeout());
			conn.setReadTimeout(PPCore.getRequestTimeout());
			conn.setUseCaches(false);
			conn.setRequestMethod(handler.getMethod().name());
			// Becomes true when any header value contains application/json, such as a Content-Type
			// of application/json; charset=UTF-8, which switches the body to JSON.
			boolean json = false;
			for (Map.Entry<String, Object> e : header.entrySet()) {
				// Null header values are skipped, so they neither reach the connection nor count
				// in the JSON check.
				if (e.getValue() != null) {
					conn.setRequestProperty(e.getKey(), e.getValue().toString());
					json |= e.getValue().toString().contains("application/json");
				}
			}
			if (handler.getMethod() != HttpMethod.GET) {
				// Gson writes params as one JSON object; otherwise formBody joins key=value pairs
				// with &.
				byte[] body = (json ? new Gson().toJson(params) : formBody(params)).getBytes(StandardCharsets.UTF_8);
				if (!json) {
					// Set after the caller's headers, so it replaces any Content-Type they gave
					// that lacked application/json.
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			// readResponse must finish reading here, because the finally block disconnects right
			// after.
			return handler.readResponse(conn);
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so this catch must stay ahead of the next
			// one or timeouts would be reported as plain failures.
			throw new TimeoutException(uri + " did not answer in " + PPCore.getRequestTimeout() + " ms");
		} catch (IOException e) {
			throw new RequestFailException(ErrorCode.API_ERR_UNKNOWN, uri + ": " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String formBody(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A null value gives an empty one, so {a=1, b=null} becomes a=1&b= in the map's
			// iteration order.
			sb.append(Uri.encode(e.getKey())).append('=').append(e.getValue() == null ? "" : Uri.encode(e.getValue().toString()));
		}
		return sb.toString();
	}
}
