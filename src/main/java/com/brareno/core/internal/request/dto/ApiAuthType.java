package com.brareno.core.internal.request.dto;

/**
 * How a request proves who calls: APP_AUTH sends the app's config as headers (before login),
 * TOKEN_AUTH sends the member's access token, NONE sends neither (logs, external urls).
 */
public enum ApiAuthType {
	APP_AUTH,
	TOKEN_AUTH,
	NONE
}
