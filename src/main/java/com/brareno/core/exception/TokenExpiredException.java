package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

/**
 * The access token was refused by the server; the player must log in again.
 */
public class TokenExpiredException extends PPException {
	public TokenExpiredException(String message) {
		super(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN, message);
	}
}
