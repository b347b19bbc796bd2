package com.brareno.push;

/**
 * 푸시 R
 * 
 * */
public final class R {

	public final static class raw {
		public final static int gcm_notification_sound = 2131361792;

		private raw() {
		}
	}

	public final static class drawable {
		public final static int gcm_notification_icon = 2130968599;
		public final static int gcm_notification_large_icon = 2130968600;

		private drawable() {
		}
	}

	private R() {
	}
}
