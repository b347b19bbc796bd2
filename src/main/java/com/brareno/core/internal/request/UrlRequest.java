package com.brareno.core.internal.request;

import com.brareno.core.exception.PPException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.model.ErrorCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * One server call: method, raw url (with {path} variables), authentication, and how the HTTP
 * answer (Response) becomes the caller's Result. The request is also PPHttpClient's handler.
 */
public abstract class UrlRequest<Result, Response> {

	public enum Scheme {
		HTTP,
		HTTPS
	}

	private final HttpMethod method;
	private final String rawUrl;
	private final ApiAuthType authType;

	public UrlRequest(HttpMethod method, String rawUrl, ApiAuthType authType) {
		this.method = method;
		this.rawUrl = rawUrl;
		this.authType = authType;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public String getRawUrl() {
		return rawUrl;
	}

	public ApiAuthType getAuthType() {
		return authType;
	}

	public Scheme getScheme() {
		return Scheme.HTTPS;
	}

	public boolean isExternalRequest() {
		return false;
	}

	public boolean isStaticRequest() {
		return false;
	}

	public UrlRequest<Result, Response> getRequestHandler() {
		return this;
	}

	/** Reads the HTTP answer; by default the body text (the error body for a 4xx/5xx status). */
	@SuppressWarnings("unchecked")
	public Response readResponse(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return (Response) "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return (Response) out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public abstract Result handleResponse(Response response) throws Exception;

	/**
	 * The "data" of an API answer {"code":..., "message":..., "data":...}. A code other than
	 * API_OK throws: the access-token code as TokenExpiredException, any other as
	 * RequestFailException with ErrorCode.getErrorCode(code); an answer that is no such object
	 * as RequestFailException(API_ERR_UNKNOWN).
	 */
	public static JsonElement data(String body) throws PPException {
		JsonObject answer;
		try {
			answer = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new RequestFailException(ErrorCode.API_ERR_UNKNOWN, "not an API answer: " + body);
		}
		if (!answer.has("code")) {
			throw new RequestFailException(ErrorCode.API_ERR_UNKNOWN, "not an API answer: " + body);
		}
		ErrorCode code = ErrorCode.getErrorCode(answer.get("code").getAsString());
		String message = answer.has("message") ? answer.get("message").getAsString() : code.name();
		if (code == ErrorCode.API_ERR_AUTH_ACCESS_TOKEN) {
			throw new TokenExpiredException(message);
		} else if (code != ErrorCode.API_OK) {
			throw new RequestFailException(code, message);
		}
		return answer.has("data") ? answer.get("data") : JsonNull.INSTANCE;
	}
}
