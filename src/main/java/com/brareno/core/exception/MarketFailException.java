package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

import java.util.Map;

/**
 * A store (Google Play / ONE store) purchase step failed. resultCode is the ErrorCode's code;
 * extra (details such as "description") goes into the message.
 */
public class MarketFailException extends PPException {
	public String resultCode;

	public MarketFailException(ErrorCode errorCode) {
		this(errorCode, null);
	}

	public MarketFailException(ErrorCode errorCode, Map<String, Object> extra) {
		super(errorCode, errorCode.name() + "(" + errorCode.code + ")" + (extra != null ? " " + extra : ""));
		this.resultCode = errorCode.code;
	}
}
