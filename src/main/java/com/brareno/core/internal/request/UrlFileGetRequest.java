package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

/**
 * GET of a file at a full url, which RequestProcessor uses unchanged (no host, path variables or
 * query).
 */
public abstract class UrlFileGetRequest<Result, Response> extends UrlRequest<Result, Response> {
	public UrlFileGetRequest(String url) {
		super(HttpMethod.GET, url, ApiAuthType.NONE);
	}
}
