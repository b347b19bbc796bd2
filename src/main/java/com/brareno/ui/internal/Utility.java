package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.webkit.WebView;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.push.PPPushLocal;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.googleplay.PPBillingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the facade. Agreements and push flags live in PPDataCacheManager, stored as
 * "true"/"false" like the local push flag; getPref/setPref use the facade's own preferences.
 */
public class Utility {

	private static final String TAG = "pplus_ui";
	private static final String PREF_NAME = "pp_ui_pref";

	private static final String KEY_AGREE_MOBILE_SERVICE_EULA = "isAgreeMobileServiceEula";
	private static final String KEY_AGREE_PRIVACY_EULA = "isAgreePrivacyEula";
	private static final String KEY_ADVERTISE_TERM = "isAdvertiseTerm";
	private static final String KEY_ADVERTISE_NIGHT_TERM = "isAdvertiseNightTerm";
	private static final String KEY_ADVERTISE_TERM_TIME = "advertiseTermTime";
	private static final String KEY_PUSH_ALLOW = "isPushAllow";
	private static final String KEY_DEVICE_USED = "isDeviceUsed";
	private static final String KEY_ERROR_INFO = "pp_error_info";

	/** checkNetworkStatus results */
	private static final int NETWORK_NONE = 0, NETWORK_WIFI = 1, NETWORK_MOBILE = 2, NETWORK_OTHER = 3;

	// ---------------- flags

	private static boolean getFlag(String key, boolean defaultValue) {
		return Boolean.parseBoolean(PPDataCacheManager.getString(key, Boolean.toString(defaultValue)));
	}

	private static void setFlag(String key, boolean value) {
		PPDataCacheManager.putString(key, Boolean.toString(value));
	}

	public static boolean isAgreeMobileServiceEula() {
		return getFlag(KEY_AGREE_MOBILE_SERVICE_EULA, false);
	}

	public static boolean isAgreePrivacyEula() {
		return getFlag(KEY_AGREE_PRIVACY_EULA, false);
	}

	/** The two required terms; the advertising terms are optional. */
	public static boolean isAgreeAllEula() {
		return isAgreeMobileServiceEula() && isAgreePrivacyEula();
	}

	public static void setAgreePolicyMobilePrivacy(boolean agree) {
		setFlag(KEY_AGREE_MOBILE_SERVICE_EULA, agree);
		setFlag(KEY_AGREE_PRIVACY_EULA, agree);
	}

	public static boolean isAdvertiseTerm() {
		return getFlag(KEY_ADVERTISE_TERM, false);
	}

	public static boolean isAdvertiseNightTerm() {
		return getFlag(KEY_ADVERTISE_NIGHT_TERM, false);
	}

	/** Called once the server holds the agreement; the local record is the same as setAgreeAdvertiseLocal's. */
	public static void setAgreeAdvertise(boolean agreeAd, boolean agreeAdNight, long timeSec) {
		setAgreeAdvertiseLocal(agreeAd, agreeAdNight, timeSec);
	}

	public static void setAgreeAdvertiseLocal(boolean agreeAd, boolean agreeAdNight, long timeSec) {
		setFlag(KEY_ADVERTISE_TERM, agreeAd);
		setFlag(KEY_ADVERTISE_NIGHT_TERM, agreeAdNight);
		PPDataCacheManager.putLong(KEY_ADVERTISE_TERM_TIME, timeSec);
	}

	/** Remote push; allowed until the player or the server says otherwise. */
	public static boolean isPushAllow() {
		return getFlag(KEY_PUSH_ALLOW, true);
	}

	public static void savePushAllow(boolean allow) {
		setFlag(KEY_PUSH_ALLOW, allow);
	}

	public static boolean isLocalPushAllow() {
		return PPPushLocal.Factory.getInstance().isPushAllow();
	}

	/** For receivers that may run in a fresh process: makes the store usable first. */
	public static boolean isLocalPushAllow(Context context) {
		PPBase.initialize(context);
		return isLocalPushAllow();
	}

	public static void saveLocalPushAllow(boolean allow) {
		PPPushLocal.Factory.getInstance().setPushAllow(allow);
	}

	public static void setDeviceUsed(boolean used) {
		setFlag(KEY_DEVICE_USED, used);
	}

	public static void setSnsOAuthProvider(String key, String value) {
		PPDataCacheManager.putString(key, value);
	}

	public static void removeSnsOAuthProvider(String key) {
		PPDataCacheManager.remove(key);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getPref(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void setPref(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/** Keeps the last failure for support: {"time","name","code"}. */
	public static void saveErrorInfo(Context context, String time, String name, String code) {
		PPLog.e(TAG, "error " + name + "(" + code + ") at " + time);
		try {
			JSONObject info = new JSONObject().put("time", time).put("name", name).put("code", code);
			setPref(context, KEY_ERROR_INFO, info.toString());
		} catch (JSONException e) {
			PPLog.e(TAG, "saveErrorInfo failed", e);
		}
	}

	// ---------------- instance checks

	/**
	 * true when PPImpl and PPCore exist (and, with needLogin, a player is logged in). A missing one
	 * is recorded with saveErrorInfo when a context is at hand.
	 */
	public static boolean checkValidInstance(boolean needLogin) {
		return checkValidInstance(null, needLogin);
	}

	public static boolean checkValidInstance_activity(Activity activity) {
		return checkValidInstance(activity, false);
	}

	private static boolean checkValidInstance(Context context, boolean needLogin) {
		try {
			boolean noImpl = PPImpl.getInstanceIfValid() == null;
			PPCore core = PPCore.getInstance();
			ErrorCode err = noImpl && core == null ? ErrorCode.API_ERR_PPCORE_PPIMPL_EMPTY
					: noImpl ? ErrorCode.API_ERR_PPIMPL_EMPTY : core == null ? ErrorCode.API_ERR_PPCORE_EMPTY : null;
			if (err == null)
				return !needLogin || core.isLoggedIn();
			if (context == null && core != null)
				context = core.getCtx();
			if (context != null)
				saveErrorInfo(context.getApplicationContext(), String.valueOf(System.currentTimeMillis()), err.name(), err.code);
		} catch (Exception e) {
			if (context != null)
				saveErrorInfo(context.getApplicationContext(), String.valueOf(System.currentTimeMillis()), String.valueOf(e.getMessage()),
						ErrorCode.API_ERR_VALIDINSTANCE_EXCEPTION.code);
		}
		return false;
	}

	// ---------------- properties

	private static final List<String> INT_KEYS = Arrays.asList("app_id", "request_timeout", "develop_env_server_port");
	private static final List<String> STRING_KEYS = Arrays.asList("app_key", "app_secret", "external_platform_session_id",
			"external_access_token", "external_nickname", "external_profile_img_url", "extra_session_info",
			"develop_env_server_host", "develop_env_server_urlprefix");

	/**
	 * Turns a JSON property value into the type setPropertiesToCore casts it to: the enum keys take
	 * the PPProperties codes (or the constant's name), int keys any number, string keys any scalar,
	 * and "true"/"false" strings become Booleans. A value that cannot be converted is returned as is.
	 */
	public static Object checkEnumProperties(String key, Object value) {
		try {
			if ("target_server".equals(key))
				return byCode(PPConfig.ApiServer.class, value, "DEV", "QA", "REAL", "NEON_QA", "NEON_REAL", "NEON_RDY");
			if ("log_level".equals(key))
				return byCode(LogLevel.class, value, "DEBUG", "ERROR");
			if ("android_screen_orientation".equals(key) || "android_csboard_orientation".equals(key))
				return byCode(PPConfig.ScreenOrientation.class, value, "LANDSCAPE", "PORTRAIT", "SENSOR_LANDSCAPE");
			if ("android_target_market".equals(key))
				return byCode(PPConfig.PG.class, value, "GOOGLEPLAY", "TSTORE", null, null, "NSTORE", "ONESTORE");
			if ("external_platform_code".equals(key))
				return byCode(PlatformCode.class, value, "KAKAO", "T_GAME_CENTER", "DAUM", "NAVER", "BAND");
			if (INT_KEYS.contains(key))
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
			if (STRING_KEYS.contains(key))
				return value == JSONObject.NULL ? null : value.toString();
			if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value)))
				return Boolean.valueOf((String) value);
		} catch (RuntimeException e) {
			PPLog.e(TAG, "property " + key + " has an unusable value: " + value);
		}
		return value;
	}

	private static <E extends Enum<E>> E byCode(Class<E> type, Object value, String... names) {
		String s = value.toString().trim();
		if (value instanceof Number || s.matches("-?\\d+"))
			s = names[Integer.parseInt(s)];
		return Enum.valueOf(type, s.toUpperCase(Locale.US));
	}

	/** A JSON object string as a map (nested objects as maps, arrays as lists); empty when not an object. */
	public static Map<String, Object> convertJSONStrimg(String json) {
		try {
			if (json != null && json.trim().length() > 0)
				return toMap(new JSONObject(json));
		} catch (JSONException e) {
			PPLog.e(TAG, "convertJSONStrimg: not a JSON object: " + json);
		}
		return new HashMap<String, Object>();
	}

	private static Map<String, Object> toMap(JSONObject obj) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> it = obj.keys(); it.hasNext();) {
			String k = it.next();
			map.put(k, toPlain(obj.get(k)));
		}
		return map;
	}

	private static Object toPlain(Object v) throws JSONException {
		if (v instanceof JSONObject)
			return toMap((JSONObject) v);
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) v).length(); i++)
				list.add(toPlain(((JSONArray) v).get(i)));
			return list;
		}
		return v == JSONObject.NULL ? null : v;
	}

	// ---------------- local push

	/** alarmTimeSec: seconds from now. */
	public static void registerAlarm(Context context, int id, long alarmTimeSec, String message) {
		PPPushLocal.Factory.getInstance().registerPush(context, id, alarmTimeSec * 1000L, message);
	}

	/** The FCM-era name; local pushes are one kind, so it registers the same alarm. */
	public static void registerAlarm_fcm(Context context, int id, long alarmTimeSec, String message) {
		registerAlarm(context, id, alarmTimeSec, message);
	}

	public static void cancelAlarm(int id) {
		PPPushLocal.Factory.getInstance().cancelPush(PPCore.getInstance().getCtx(), id);
	}

	public static void cancelAlarm_fcm(int id) {
		cancelAlarm(id);
	}

	// ---------------- purchase

	/** Only Google Play keeps unfinished purchases to retry; other stores end the retry at once. */
	public static void checkUnfinishedTransaction() {
		if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.GOOGLEPLAY)
			PPBillingUtil.retryUnfinishedTransaction();
		else
			callDelegateOnRetryUnfinishedPurchaseEnd();
	}

	public static void checkUnfinishedTransaction(PPCallback callback) {
		if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.GOOGLEPLAY)
			PPBillingUtil.retryUnfinishedTransaction(callback);
		else
			JSONManager.invokeOnRetryPurchase(null, callback);
	}

	public static void callDelegateOnRetryUnfinishedPurchaseEnd() {
		JSONManager.invokeOnRetryPurchaseEnd();
	}

	/**
	 * Adds one Google receipt to the orders array (a new array when acc is null):
	 * {"purchase_data":<original JSON, unchanged, as signed>,"signature":...}.
	 */
	public static JSONArray getAccArrayParamsOne(JSONArray acc, String originalJson, String signature) {
		JSONArray orders = acc != null ? acc : new JSONArray();
		try {
			orders.put(new JSONObject().put(UIHelper.BUNDLE_KEY_GOOGLE_PURCHASE_DATA, originalJson)
					.put(UIHelper.BUNDLE_KEY_GOOGLE_SIGNATURE, signature));
		} catch (JSONException e) {
			PPLog.e(TAG, "getAccArrayParamsOne failed", e);
		}
		return orders;
	}

	public static String convertToGoogleOrder(String originalJson, String signature) {
		return convertToGoogleOrder(originalJson, signature, null);
	}

	/**
	 * The verify request body {"orders":[receipt]}, the receipt with "developer_payload" when given;
	 * "" when there is no receipt.
	 */
	public static String convertToGoogleOrder(String originalJson, String signature, String developerPayload) {
		if (originalJson == null || originalJson.length() == 0)
			return "";
		try {
			JSONArray orders = getAccArrayParamsOne(null, originalJson, signature);
			if (developerPayload != null)
				orders.getJSONObject(0).put("developer_payload", developerPayload);
			return new JSONObject().put("orders", orders).toString();
		} catch (JSONException e) {
			PPLog.e(TAG, "convertToGoogleOrder failed", e);
			return "";
		}
	}

	// ---------------- device and views

	public static int checkNetworkStatus() {
		try {
			ConnectivityManager cm = (ConnectivityManager) PPCore.getInstance().getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return NETWORK_NONE;
			return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI
					: info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_OTHER;
		} catch (Exception e) {
			PPLog.w(TAG, "checkNetworkStatus failed", e);
			return NETWORK_NONE;
		}
	}

	public static void vibrate(long milliseconds) {
		PPDeviceUtil.vibrate(PPCore.getInstance().getCtx(), milliseconds);
	}

	/** Drops what the page left in the cache and history; a pending load is not stopped. */
	public static void clearWebView(WebView webView) {
		webView.clearCache(true);
		webView.clearHistory();
	}

	/**
	 * Asks whether to go on despite the certificate error; the listener gets BUTTON_POSITIVE to go
	 * on, BUTTON_NEGATIVE to stop. Not cancelable, so one of the two always comes.
	 */
	public static void showSSLErrorPopup(Activity activity, SslError error, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.pp_alert)
				.setMessage(activity.getString(R.string.pp_ssl_error, error.getPrimaryError()))
				.setPositiveButton(R.string.pp_confirm, listener)
				.setNegativeButton(R.string.pp_cancel, listener)
				.setCancelable(false)
				.show();
	}
}
