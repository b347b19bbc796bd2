package com.brareno.core.model;

/**
 * Error codes reported for a purchase the server did not accept.
 */
public enum PayErrorCode {
	/** Receipt verification failed (same code as ErrorCode.API_ERR_PAY_VERIFY). */
	API_ERR_PAY_VERIFY("20013"),
	/** The receipt belongs to another member. */
	API_ERR_PAY_WRONG_MEMBER("20026");

	public String code;

	PayErrorCode(String code) {
		this.code = code;
	}
}
