package com.brareno.ui.internal;

import android.app.Activity;
import android.os.AsyncTask;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;

import java.util.Map;

/**
 * The login behind PPImpl.loginByGamePlayIdGuestCache (params "activity", "callback"): reads the
 * advertising id off the main thread, then runs the game-play login with guest fallback. A
 * successful login JSON is kept under KEY_SHARED_LOGIN_INFO, which the next cached login returns
 * at once.
 */
public class LoginAsyncTask extends AsyncTask<Map<String, Object>, Void, Object> {

	private static final String KEY_SHARED_LOGIN_INFO = "KEY_SHARED_LOGIN_INFO";

	private Activity activity;
	private PPCallback callback;

	@Override
	protected Object doInBackground(Map<String, Object>... params) {
		activity = (Activity) params[0].get("activity");
		callback = (PPCallback) params[0].get("callback");
		// the device's advertising id can block, so it is read here before the login needs it
		return PPCore.getInstance().getAdid();
	}

	@Override
	protected void onPostExecute(Object adid) {
		PP impl = PPImpl.getInstanceIfValid();
		if (impl == null || activity == null || activity.isFinishing())
			return;
		impl.loginByGamePlayIdGuest(activity, new PPCallback() {
			@Override
			public void onSuccess(String value) {
				PPDataCacheManager.putString(KEY_SHARED_LOGIN_INFO, value);
				if (callback != null)
					callback.onSuccess(value);
			}

			@Override
			public void onError(String value) {
				if (callback != null)
					callback.onError(value);
			}
		});
	}
}
