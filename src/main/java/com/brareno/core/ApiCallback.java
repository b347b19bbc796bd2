package com.brareno.core;

/**
 * Result of an asynchronous SDK/server call.
 */
public interface ApiCallback<T> {
	void onSuccess(T result);

	void onError(Throwable e);
}
