package com.brareno.base.exception;

public class PPException extends Exception {
	public PPException(String message) {
		super(message);
	}
}
