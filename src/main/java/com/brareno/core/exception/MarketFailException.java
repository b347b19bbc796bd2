package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

import java.util.Map;

/**
 * A store (Google Play / ONE store) purchase step failed. resultCode is the ErrorCode's code;
 * extra holds details such as "description".
 */
public class MarketFailException extends PPException {
	public String resultCode;
	public final Map<String, Object> extra;

	public MarketFailException(ErrorCode errorCode) {
		this(errorCode, null);
	}

	public MarketFailException(ErrorCode errorCode, Map<String, Object> extra) {
		super(errorCode, errorCode.name() + "(" + errorCode.code + ")" + (extra != null ? " " + extra : ""));
		this.resultCode = errorCode.code;
		this.extra = extra;
	}
}
