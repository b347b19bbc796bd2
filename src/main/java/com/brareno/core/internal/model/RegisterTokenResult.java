package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

import java.util.Arrays;

/**
 * Answer of the push-token registration: the Base64 FCM server key (fcmheader), topics to
 * subscribe to and to leave, and whether the member allows push.
 */
public class RegisterTokenResult {
	private String fcmheader;
	private String[] subscription;
	private String[] unsubscription;
	private YN c2dmNotificationYn;

	public String getFcmheader() {
		return fcmheader;
	}

	public String[] getSubscription() {
		return subscription;
	}

	public String[] getUnsubscription() {
		return unsubscription;
	}

	public boolean isC2dmNotificationYn() {
		return c2dmNotificationYn == YN.Y;
	}

	@Override
	public String toString() {
		return "RegisterTokenResult [subscription=" + Arrays.toString(subscription) + ", unsubscription="
				+ Arrays.toString(unsubscription) + ", c2dmNotificationYn=" + c2dmNotificationYn + "]";
	}
}
