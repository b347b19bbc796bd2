package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * GET of a file at a full url (used unchanged); the answer is stored in the file Cache and the
 * cached File is the Response.
 */
public abstract class UrlFileGetRequest<Result> extends UrlRequest<Result, File> {
	public UrlFileGetRequest(String url) {
		super(HttpMethod.GET, url, ApiAuthType.NONE);
	}

	@Override
	public File readResponse(HttpURLConnection conn) throws IOException {
		if (conn.getResponseCode() >= 400) {
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + getRawUrl());
		}
		Cache.getCacheDir().mkdirs();
		try (InputStream in = conn.getInputStream()) {
			return Cache.saveFile(Cache.getCacheFileName(getRawUrl()), in);
		}
	}
}
