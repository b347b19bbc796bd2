package com.brareno.core.internal.request;

import com.brareno.core.internal.request.dto.ApiAuthType;

/**
 * A request to a url that the game names (PP.request); RequestProcessor adds the cp-ud header
 * (salted secure id) to it.
 */
public abstract class CustomUrlRequest<Result, Response> extends UrlRequest<Result, Response> {
	public CustomUrlRequest(HttpMethod method, String rawUrl, ApiAuthType authType) {
		super(method, rawUrl, authType);
	}
}
