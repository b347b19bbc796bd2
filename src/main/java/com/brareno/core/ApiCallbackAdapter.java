package com.brareno.core;

import com.brareno.core.internal.util.PPLog;

/**
 * ApiCallback to subclass when only some results matter; errors not handled are logged.
 */
public class ApiCallbackAdapter<T> implements ApiCallback<T> {
	/** Runs on the calling thread before the server call starts (e.g. to show a progress dialog). */
	public void onPrepare() {
	}

	@Override
	public void onSuccess(T result) {
	}

	@Override
	public void onError(Throwable e) {
		PPLog.e("pplus", "api call failed", e);
	}
}
