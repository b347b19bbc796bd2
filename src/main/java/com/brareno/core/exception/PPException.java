package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

/**
 * Failure of an SDK/server call; errorCode is the server's (or the SDK's own) error code, or
 * null when none applies.
 */
public class PPException extends Exception {
	public final ErrorCode errorCode;

	public PPException(String message) {
		this(null, message);
	}

	public PPException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
