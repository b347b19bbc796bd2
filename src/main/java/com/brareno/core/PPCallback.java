package com.brareno.core;

/**
 * Callback of the game-facing calls: results travel as strings (usually JSON).
 */
public interface PPCallback {
	void onSuccess(String value);

	void onError(String value);
}
