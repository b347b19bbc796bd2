package com.brareno.core.exception;

/**
 * A server request did not answer in time (no server error code).
 */
public class TimeoutException extends PPException {
	public TimeoutException(String message) {
		super(message);
	}
}
