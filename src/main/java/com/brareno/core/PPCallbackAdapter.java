package com.brareno.core;

import com.brareno.base.exception.PPException;
import com.brareno.core.internal.util.PPLog;

/**
 * Callback of a PPTask: onPrepare before the work, then onSuccess or onFail, then onComplete.
 */
public class PPCallbackAdapter<T> {
	public void onPrepare() {
	}

	public void onSuccess(T result) {
	}

	public void onFail(PPException e) {
		PPLog.e("pplus", "task failed", e);
	}

	public void onComplete() {
	}
}
