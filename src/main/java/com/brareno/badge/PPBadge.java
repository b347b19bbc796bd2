package com.brareno.badge;

import android.content.Context;

import com.brareno.badge.internal.PPBadgeImpl;

/**
 * The app icon's badge count.
 */
public interface PPBadge {

	int getBadgeCount();

	/** delaySec: 0 shows the count now, otherwise after that many seconds. */
	void setBadgeCount(Context context, int count, int delaySec);

	class Factory {
		private static PPBadge instance;

		public static synchronized PPBadge getInstance() {
			if (instance == null) {
				instance = new PPBadgeImpl();
			}
			return instance;
		}
	}
}
