package com.brareno.base.exception;

/**
 * A task was cancelled before it finished.
 */
public class PPCancelException extends PPException {
	public PPCancelException() {
		super("cancelled");
	}
}
