/*
 * Holds the string keys for SDK configuration: external platform session data, app credentials,
 * feature flags, Android and iOS specific settings, and development server settings. Nested
 * classes hold int codes whose names match several keys, for example PPTargetServer alongside
 * TARGET_SERVER and PPAndroidTargetMarket alongside ANDROID_TARGET_MARKET. Callers refer to the
 * constants instead of retyping the key strings, so a key value can change here without touching
 * call sites.
 */
package com.brareno.ui;

public class PPProperties {

	public static final String EXTERNAL_PLATFORM_SESSION_ID = "external_platform_session_id";
	public static final String EXTERNAL_PLATFORM_CODE = "external_platform_code";
	public static final String EXTERNAL_ACCESS_TOKEN = "external_access_token";
	public static final String EXTERNAL_NICNAME = "external_nickname";
	public static final String EXTERNAL_PROFILE_IMG_URL = "external_profile_img_url";
	public static final String APP_ID = "app_id";
	public static final String APP_KEY = "app_key";
	public static final String APP_SECRET = "app_secret";

	/**
	 * These three keys are grouped apart from the logging, server and platform-specific keys that
	 * follow.
	 */
	public static final String USE_INSPECTION = "use_inspection";
	public static final String IS_DSA = "is_dsa";
	public static final String REQUIRE_AGE_VERIFICATION = "require_age_verification";

	public static final String LOG_LEVEL = "log_level";
	public static final String TARGET_SERVER = "target_server";
	public static final String USE_RETRY_UNFINISHED_PURCHASE_ONLOGIN = "use_retry_unfinished_purchase_onlogin";
	public static final String ALLOW_VM = "allow_vm";
	public static final String USE_IMEI = "use_imei";
	public static final String ENABLE_CAMERA_GALLERY_PROFILE = "enable_camera_gallery_profile";
	public static final String ANDROID_DISABLE_REFERRER_RECEIVER_CHECK = "android_disable_referrer_receiver_check";
	public static final String ANDROID_CHECK_CRACK_TOOLS = "android_check_crack_tools";
	public static final String ANDROID_SCREEN_ORIENTATION = "android_screen_orientation";
	public static final String ANDROID_CSBOARD_ORIENTATION = "android_csboard_orientation";
	public static final String ANDROID_TARGET_MARKET = "android_target_market";
	public static final String ANDROID_TSTORE_APPLICATION_ID = "android_tstore_application_id";
	public static final String ANDROID_ONESTORE_APPLICATION_ID = "android_onestore_application_id";
	public static final String ANDROID_ONESTORE_LICENSE_KEY = "android_onestore_license_key";
	public static final String IOS_USE_PP_IN_APP_PURCHASE = "ios_use_pp_in_app_purchase";
	public static final String IOS_IN_APP_PURCHASE_VERSION = "ios_in_app_purchase_version";
	public static final String IOS_SUPPORTED_ORIENTATIONS = "ios_supported_orientations";

	public static final String DISPLAY_SDK_VERSION = "display_sdk_version";
	public static final String SHARE_UDID = "share_udid";
	public static final String DEVELOP_ENV_SERVER_HOST = "develop_env_server_host";
	public static final String DEVELOP_ENV_SERVER_PORT = "develop_env_server_port";
	public static final String DEVELOP_ENV_SERVER_URLPFX = "develop_env_server_urlprefix";
	public static final String REQUEST_TIMEOUT = "request_timeout";
	public static final String USE_ANALYTICS = "use_analytics";

	/**
	 * This key stands alone, outside the groups above.
	 */
	public static final String EXTRA_SESSION_INFO = "extra_session_info";

	/**
	 * The nested classes are inner, not static, but hold only compile-time constants, so they are
	 * read through the class name, for example PPProperties.PPPlatformCode.KAKAO, without any
	 * instance.
	 */
	public class PPPlatformCode {
		public static final int KAKAO = 0;
		public static final int T_GAME_CENTER = 1;
		public static final int DAUM = 2;
		public static final int NAVER = 3;
		public static final int BAND = 4;
	}

	/**
	 * Target server codes run from 0 to 5 without gaps.
	 */
	public class PPTargetServer {
		public final static int DEV = 0;
		public final static int QA = 1;
		public final static int REAL = 2;
		public final static int NEON_QA = 3;
		public final static int NEON_REAL = 4;
		public final static int NEON_RDY = 5;
	}

	/**
	 * Market codes skip 2 and 3 (TSTORE is 1 and NSTORE is 4), so they must not be used as array
	 * indexes or range-checked as 0 to 3.
	 */
	public class PPAndroidTargetMarket {
		public final static int GOOGLEPLAY = 0;
		public final static int TSTORE = 1;
		public final static int NSTORE = 4;
		public final static int ONESTORE = 5;
	}

	/**
	 * Only two levels exist, and DEBUG at 0 is numerically below ERROR at 1.
	 */
	public class PPLogLevel {
		public final static int DEBUG = 0;
		public final static int ERROR = 1;
	}

	/**
	 * Orientation codes run from 0 to 2.
	 */
	public class PPAndroidScreenOrientation {
		public final static int LANDSCAPE = 0;
		public final static int PORTRAIT = 1;
		public final static int SENSOR_LANDSCAPE = 2;
	}
}
