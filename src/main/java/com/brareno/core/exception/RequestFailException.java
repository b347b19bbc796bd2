package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

/**
 * The server could not be reached or answered with an error code.
 */
public class RequestFailException extends PPException {
	public RequestFailException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
