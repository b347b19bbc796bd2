package com.brareno.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * The Facebook web login session of the SDK's web views. logout ends it by dropping the cookies
 * the login left, so the next web login asks again.
 */
public class Facebook {

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void logout(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
	}
}
