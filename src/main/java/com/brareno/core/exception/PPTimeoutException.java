package com.brareno.core.exception;

/**
 * A PPTask ran longer than its timeout (a task failure, hence the base PPException).
 */
public class PPTimeoutException extends com.brareno.base.exception.PPException {
	public PPTimeoutException() {
		super("task timeout");
	}
}
