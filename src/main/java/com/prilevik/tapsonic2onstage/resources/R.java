package com.prilevik.tapsonic2onstage.resources;

public final class R {

	private R() {
		super();
	}
	public static final class string {
		public static final int app_name=0x7f0b0036;
		public static final int appcenter_app_secret=0x7f0b0037;
		public static final int appcenter_initial_log_level=0x7f0b0038;
		public static final int appcenter_startup_type=0x7f0b0039;
		public static final int appcenter_use_crashes=0x7f0b003a;
		private string() {
			super();
		}
	}
}
