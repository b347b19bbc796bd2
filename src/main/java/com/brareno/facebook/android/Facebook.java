package com.brareno.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * The Facebook web login session of the SDK's web views. logout ends it by dropping the web
 * views' cookies (the login's among them), so the next web login asks again.
 */
public class Facebook {

	public Facebook(String appId) {
	}

	public void logout(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
	}
}
