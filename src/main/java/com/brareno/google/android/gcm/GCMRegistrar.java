package com.brareno.google.android.gcm;

import android.content.Context;

import com.brareno.ui.internal.Utility;

/**
 * The push registration id this device last got (the FCM token PPImpl and PPPushService store as
 * "fcm_token"); "" before the first one.
 */
public class GCMRegistrar {

	public static String getRegistrationId(Context context) {
		String regId = Utility.getPref(context, "fcm_token");
		return regId != null ? regId : "";
	}
}
