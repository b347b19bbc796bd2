package com.brareno.ui.activity.login;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity that started the login screens; UIHelper's history navigation starts each next
 * screen from it. Held weakly, so a finished caller is not kept alive.
 */
public class LoginControllerDataStore {

	private static WeakReference<Activity> loginCallerActivity = new WeakReference<Activity>(null);

	public static void setLoginCallerActivity(Activity activity) {
		loginCallerActivity = new WeakReference<Activity>(activity);
	}

	/** null when none was set or it is gone. */
	public static Activity getLoginCallerActivity() {
		return loginCallerActivity.get();
	}
}
