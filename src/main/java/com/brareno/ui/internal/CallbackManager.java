package com.brareno.ui.internal;

import android.util.SparseArray;

import com.brareno.core.PPCallback;

/**
 * Holds the game's callback of a flow that runs through a screen, until the screen or JSONManager
 * takes it with remove. While one is held, PPImpl starts no second flow of that kind.
 */
public class CallbackManager {

	public static final int CHECK_TERM_AND_POLICY = 0;
	public static final int LOGIN = 1;
	public static final int LOGOUT = 2;

	private static final SparseArray<PPCallback> callbacks = new SparseArray<PPCallback>();

	public static synchronized boolean inUse(int key) {
		return callbacks.get(key) != null;
	}

	/** A null callback frees the key. */
	public static synchronized void put(int key, PPCallback callback) {
		callbacks.put(key, callback);
	}

	/** Returns the held callback, or null, and frees the key. */
	public static synchronized PPCallback remove(int key) {
		PPCallback callback = callbacks.get(key);
		callbacks.remove(key);
		return callback;
	}

	/** Takes the held callback (freeing the key first) and hands it the JSON; nothing when none is held. */
	public static void deliver(int key, boolean success, String json) {
		PPCallback callback = remove(key);
		if (callback == null)
			return;
		if (success)
			callback.onSuccess(json);
		else
			callback.onError(json);
	}
}
