package com.brareno.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PPConfig {

	public static enum ScreenOrientation {
		LANDSCAPE(2), //
		PORTRAIT(1), //
        SENSOR_LANDSCAPE(3);

		public final int configOrientation;

		ScreenOrientation(int configOrientation) {
			this.configOrientation = configOrientation;
		}

	}

    public static enum PG {
        NONE,
        ONESTORE,
        TSTORE,
        GOOGLEPLAY,
		NSTORE,
    }

	/**
	 * These fields are final, but optionalConfig's own fields stay public and mutable through the
	 * reference.
	 */
	public final long appId;
	public final String appKey;
	public final String appSecret;
    public final ApiServer targetServer;
    public final boolean adultAuthRequired;

	public final OptionalConfig optionalConfig;

	public static enum ApiServer {
		DEV,
		QA,
		REAL,
		REAL_GLOBAL,
		TQ,
		NEON_QA,
		NEON_REAL,
		NEON_RDY
	}

	/**
	 * Caller-side settings with defaults. PPConfig stores a copy, so changing the caller's object
	 * after construction has no effect.
	 */
	public static class OptionalConfig implements Cloneable {
		// api options
		public ScreenOrientation screenOrientation = ScreenOrientation.LANDSCAPE;
		public ScreenOrientation csboardOrientation = ScreenOrientation.LANDSCAPE;
		public boolean requireLogin = true;
        public PG pg = PG.NONE;

		// log
		public LogLevel logLevel = LogLevel.ERROR;

        // performance
		public String cacheDirPath = null;

        public boolean checkCrackTools = true;

        public boolean useRetryUnfinishedPurchaseOnlogin = true;
        public boolean allowVm = true;
        public boolean shareUdid = false;
        public boolean isDsa = true; // dsa 인증 사용여부
        public boolean useInspection = false; // 심사 서버 사용 여부
        public boolean useAnalytics = true;  // 애널리틱스 사용 여부
        public boolean useImei = true;  // IMEI 사용 여부
        public String developEnvServerHost = "dev.brareno.com";
        public int developEnvServerPort = 80;
        public String developEnvUrlPrefix = "";

		@Override
		public final OptionalConfig clone() {
			OptionalConfig ret = new OptionalConfig();

			ret.screenOrientation = this.screenOrientation;
			ret.csboardOrientation = this.csboardOrientation;
			ret.requireLogin = this.requireLogin;
			ret.pg = this.pg;
			ret.logLevel = this.logLevel;
			ret.cacheDirPath = this.cacheDirPath;
			ret.checkCrackTools = this.checkCrackTools;
			ret.useRetryUnfinishedPurchaseOnlogin = this.useRetryUnfinishedPurchaseOnlogin;
			ret.allowVm = this.allowVm;
			ret.shareUdid = this.shareUdid;

			ret.isDsa = this.isDsa;
			ret.useInspection = this.useInspection;
			ret.useAnalytics = this.useAnalytics;
			ret.useImei = this.useImei;

            ret.developEnvServerHost = this.developEnvServerHost;
            ret.developEnvServerPort = this.developEnvServerPort;
            ret.developEnvUrlPrefix = this.developEnvUrlPrefix;

			return ret;
		}

	}

	/**
	 * @param appId
	 * @param appKey
	 * @param appSecret
	 * @param targetServer
	 * @param adultAuthRequired - if adult service is required then true
	 * @param config
	 */
	public PPConfig(long appId, String appKey, String appSecret, ApiServer targetServer,
			boolean adultAuthRequired, OptionalConfig config) {
		this.appId = appId;
		this.appKey = appKey;
		this.appSecret = appSecret;
        this.targetServer = targetServer;
        this.adultAuthRequired = adultAuthRequired;

		// A null config means every option takes its default.
		if (config == null) {
			optionalConfig = new OptionalConfig();
		} else {
			// keep a private copy of the caller's OptionalConfig
			optionalConfig = config.clone();
		}

		// Must run after appId, appKey and appSecret are assigned. The map is a snapshot of those
		// three values only.
		buildMap();
	}

	/**
	 * Package-private. It is assigned only in buildMap and never changes after construction.
	 */
	Map<String, String> map;

	private void buildMap() {
		map = new HashMap<String, String>();
		map.put("app_id", Long.toString(appId));
		map.put("app_key", appKey);
		map.put("app_secret", appSecret);

		// An unmodifiable view, so any put through toMap throws UnsupportedOperationException. A
		// null appKey or appSecret is stored as a null value.
		map = Collections.unmodifiableMap(map);
	}

	public Map<String, String> toMap() {
		return map;
	}
}
