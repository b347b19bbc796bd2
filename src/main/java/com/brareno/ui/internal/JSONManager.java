/*
 * Each invoke method builds a JSONObject through success, result or failure, turns it into a
 * string and sends it along one of three routes. toCallback serves calls that bring their own
 * callback, toFlow serves login and logout, and toDelegate serves the remaining events. toCallback
 * and toDelegate both pass through runOnMain, so the game's code runs on the main looper whichever
 * thread called. put swallows JSONException, so building never throws, and a key that fails to set
 * is simply missing. The class keeps no state; held callbacks live in CallbackManager.
 */
package com.brareno.ui.internal;

import android.os.Handler;
import android.os.Looper;

import com.brareno.base.exception.PPCancelException;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.PPException;
import com.brareno.core.exception.PPTimeoutException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the JSON the game receives and hands it over on the main thread. Success is
 * {"response_code":0,"value":...}; a failure is {"response_code":<PP code>,"error_code":<ErrorCode
 * code>,"error_message":...} plus "value" when the call has data to return (e.g. the product id).
 * Results of the login, logout and policy flows go to the callback held in CallbackManager, or to
 * the delegate when none is held; every other event goes to the delegate.
 */
public class JSONManager {

	private static final String TAG = "pplus_json";

	/**
	 * Private ids that toDelegate switches on to pick the PPDelegate method; an id without a case
	 * there reaches no method and logs nothing.
	 */
	private static final int EV_LOGIN = 0, EV_LOGOUT = 1, EV_PURCHASE = 2, EV_RETRY = 3, EV_RETRY_END = 4,
			EV_LOCAL_PRICE = 5, EV_INSPECTION = 6, EV_VIEW_CLOSE = 7, EV_PROFILE = 8;

	// ---------------- building

	/**
	 * A value that is JSON (object, array, boolean, number) is embedded as JSON, anything else as a
	 * string; null gives "value":null.
	 */
	public static String composeDelegateMsgWithValue(int responseCode, String value) {
		// toJsonValue embeds only objects and arrays: with code 0, "[1,2]" gives "value":[1,2],
		// while "7" or "true" gives "value":"7" or "value":"true".
		return result(responseCode, toJsonValue(value)).toString();
	}

	/**
	 * A non-null value is added under "value" as given, so a JSONObject nests and a String stays a
	 * string.
	 */
	public static String composeDelegateMsg(Throwable e, Object value) {
		return failure(e, value).toString();
	}

	/**
	 * With no value, the result carries only response_code, error_code and error_message.
	 */
	public static String getLoginFailString(Throwable e) {
		return composeDelegateMsg(e, null);
	}

	private static JSONObject success(Object value) {
		return result(PP.PP_RESPONSE_CODE_SUCCESS, value);
	}

	private static JSONObject result(int responseCode, Object value) {
		JSONObject json = put(new JSONObject(), "response_code", responseCode);
		// JSONObject.NULL is needed because put with a null value removes the key, and here
		// "value":null must appear.
		return put(json, "value", value == null ? JSONObject.NULL : value);
	}

	private static JSONObject failure(Throwable e, Object value) {
		// The message falls back to the exception's simple class name, or to "" for a null
		// Throwable; for null, responseCode gives UNKNOWN and errorCode gives API_ERR_UNKNOWN's
		// code.
		String message = e == null ? "" : e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
		return failure(responseCode(e), errorCode(e), message, value);
	}

	private static JSONObject failure(int responseCode, String errorCode, String message, Object value) {
		JSONObject json = put(new JSONObject(), "response_code", responseCode);
		put(json, "error_code", errorCode);
		put(json, "error_message", message);
		// Unlike result, a null value leaves "value" out entirely.
		return value == null ? json : put(json, "value", value);
	}

	/**
	 * Store failures are MARKET_FAIL unless the user cancelled; a server answer with an error code
	 * is LOGIC_FAIL, a request that got no API answer (API_ERR_UNKNOWN) HTTP_STATUS_FAIL.
	 */
	private static int responseCode(Throwable e) {
		// The checks run in this order and the first match wins. A MarketFailException whose
		// resultCode is either cancel code gives USER_CANCEL; any other resultCode, null included,
		// gives MARKET_FAIL.
		if (e instanceof MarketFailException) {
			String code = ((MarketFailException) e).resultCode;
			return ErrorCode.API_ERR_PAY_USER_CANCEL.code.equals(code) || ErrorCode.API_ERR_PAY_ONESTORE_USERCANCEL_V5.code.equals(code)
					? PP.PP_RESPONSE_CODE_USER_CANCEL : PP.PP_RESPONSE_CODE_MARKET_FAIL;
		}
		if (e instanceof PPCancelException)
			return PP.PP_RESPONSE_CODE_USER_CANCEL;
		if (e instanceof TimeoutException || e instanceof PPTimeoutException)
			return PP.PP_RESPONSE_CODE_TIMEOUT;
		if (e instanceof RequestFailException) {
			ErrorCode code = ((PPException) e).getErrorCode();
			// A null error code counts the same as API_ERR_UNKNOWN.
			return code == null || code == ErrorCode.API_ERR_UNKNOWN ? PP.PP_RESPONSE_CODE_HTTP_STATUS_FAIL : PP.PP_RESPONSE_CODE_LOGIC_FAIL;
		}
		// Any other PPException with a code is LOGIC_FAIL; without one, like any other Throwable,
		// it falls through to UNKNOWN.
		if (e instanceof PPException && ((PPException) e).getErrorCode() != null)
			return PP.PP_RESPONSE_CODE_LOGIC_FAIL;
		return PP.PP_RESPONSE_CODE_UNKNOWN;
	}

	private static String errorCode(Throwable e) {
		// The exception's own non-null code is tried first, then the timeout code, then
		// API_ERR_UNKNOWN. A TimeoutException that is not a PPException with a code therefore
		// reports API_ERR_UNKNOWN, while responseCode calls it TIMEOUT.
		if (e instanceof PPException && ((PPException) e).getErrorCode() != null)
			return ((PPException) e).getErrorCode().code;
		if (e instanceof PPTimeoutException)
			return ErrorCode.API_ERR_TIMEOUT.code;
		return ErrorCode.API_ERR_UNKNOWN.code;
	}

	private static Object toJsonValue(String value) {
		if (value == null)
			return null;
		try {
			// a JSON object or array is embedded as JSON; any other value stays the string it is
			Object v = new JSONTokener(value).nextValue();
			if (v instanceof JSONObject || v instanceof JSONArray)
				return v;
		} catch (JSONException ignored) {
		}
		// Reached for scalars and for text that fails to parse; "123" or "true" comes back as that
		// same string, not as a number or boolean.
		return value;
	}

	private static JSONObject put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// A failed key is logged and skipped, so callers keep chaining on the same object.
			PPLog.e(TAG, "put " + key + " failed", e);
		}
		return json;
	}

	// ---------------- delivery

	private static void runOnMain(Runnable r) {
		// On the main thread the Runnable runs inline, with no extra hop; from any other thread, a
		// new Handler on the main looper queues it.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	private static void toCallback(final PPCallback callback, final boolean success, final String json) {
		// A null callback drops the result without logging, unlike toDelegate.
		if (callback == null)
			return;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (success)
					callback.onSuccess(json);
				else
					callback.onError(json);
			}
		});
	}

	/** Dropped (logged) when there is no PPImpl or no delegate at delivery time. */
	private static void toDelegate(final int event, final String json) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The instance and delegate are looked up when the Runnable runs, not when it is
				// posted, so a delegate set or cleared in between decides where the event goes.
				PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
				PPDelegate d = impl == null ? null : impl.getDelegate();
				if (d == null) {
					PPLog.w(TAG, "no delegate, dropped: " + json);
					return;
				}
				switch (event) {
					case EV_LOGIN: d.onLogin(json); break;
					case EV_LOGOUT: d.onLogout(json); break;
					case EV_PURCHASE: d.onPurchase(json); break;
					case EV_RETRY: d.onRetryPurchase(json); break;
					case EV_RETRY_END: d.onRetryUnfinishedPurchaseEnd(json); break;
					case EV_LOCAL_PRICE: d.onLocalPrice(json); break;
					case EV_INSPECTION: d.onInspection(json); break;
					case EV_VIEW_CLOSE: d.onViewClose(json); break;
					case EV_PROFILE: d.onProfileChange(json); break;
				}
			}
		});
	}

	/** The flow's held callback is freed, so the next flow of that kind can start. */
	private static void toFlow(int key, int event, boolean success, String json) {
		// Because remove frees the key, a second result for the same flow finds no callback and
		// goes to the delegate instead.
		PPCallback callback = CallbackManager.remove(key);
		if (callback != null)
			toCallback(callback, success, json);
		else
			toDelegate(event, json);
	}

	// ---------------- login / logout

	public static void invokeOnLogin() {
		// PPCore's login result is embedded as JSON when it is an object or array, and otherwise
		// as a string.
		toFlow(CallbackManager.LOGIN, EV_LOGIN, true,
				composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, PPCore.getInstance().getJsonLoginResult()));
	}

	public static void invokeOnLoginFail(Throwable e) {
		toFlow(CallbackManager.LOGIN, EV_LOGIN, false, composeDelegateMsg(e, null));
	}

	public static void invokeOnLogout() {
		// A successful logout reports {"response_code":0,"value":true}.
		toFlow(CallbackManager.LOGOUT, EV_LOGOUT, true, success(true).toString());
	}

	public static void invokeOnLogoutFail(Throwable e) {
		toFlow(CallbackManager.LOGOUT, EV_LOGOUT, false, composeDelegateMsg(e, null));
	}

	// ---------------- calls with their own callback

	public static void invokeOnExportContacts(Long count, PPCallback callback) {
		// A null count gives "value":null.
		toCallback(callback, true, success(count).toString());
	}

	public static void invokeOnExportContactsFail(Throwable e, PPCallback callback) {
		toCallback(callback, false, composeDelegateMsg(e, null));
	}

	public static void invokeOnRequest(String url, String key, String result, PPCallback callback) {
		JSONObject json = success(toJsonValue(result));
		// url and key sit beside value at the top level; a null url or key leaves that key out.
		toCallback(callback, true, put(put(json, "url", url), "key", key).toString());
	}

	public static void invokeOnRequestFail(String url, String key, Throwable e, PPCallback callback) {
		// Failures also carry url and key, which lets the game match the error to its request.
		toCallback(callback, false, put(put(failure(e, null), "url", url), "key", key).toString());
	}

	/** A null list (nothing was retried) is an empty result. */
	public static void invokeOnRetryPurchase(List<Map<String, Object>> purchaseItemList, PPCallback callback) {
		JSONArray items = new JSONArray();
		if (purchaseItemList != null) {
			for (Map<String, Object> item : purchaseItemList) {
				// Each map becomes an object with the map's keys, such as the ones
				// makePurchaseItem sets.
				items.put(new JSONObject(item));
			}
		}
		toCallback(callback, true, success(items).toString());
	}

	// ---------------- delegate events

	public static void invokOnInspection(boolean inspection) {
		// The value is the boolean itself, for example {"response_code":0,"value":true}.
		toDelegate(EV_INSPECTION, success(inspection).toString());
	}

	public static void invokeOnViewClose(int viewKind) {
		// For example, viewKind 2 gives {"response_code":0,"value":{"view_kind":2}}.
		toDelegate(EV_VIEW_CLOSE, success(put(new JSONObject(), "view_kind", viewKind)).toString());
	}

	public static void invokeOnProfileChange(Object nickname, Object profileImgUrl, boolean changed) {
		JSONObject value = put(new JSONObject(), "changed", changed);
		// nickname and profileImgUrl are put as given, so a null one is absent from the value
		// rather than null.
		put(put(value, "nickname", nickname), "profile_img_url", profileImgUrl);
		toDelegate(EV_PROFILE, success(value).toString());
	}

	/** productList is flat: sku, price in micros, formatted price, for each product. */
	public static void invokeOnLocalPrice(ArrayList productList, String currencyCode) {
		JSONArray products = new JSONArray();
		// i + 2 < size skips a trailing group of fewer than three: a list of 7 yields products
		// from indices 0–2 and 3–5 and ignores index 6. A null list gives an empty array.
		for (int i = 0; productList != null && i + 2 < productList.size(); i += 3) {
			JSONObject p = put(new JSONObject(), "product_id", productList.get(i));
			// String.valueOf and then toJsonValue leave the micros as a string such as "1200000",
			// because only objects and arrays are embedded.
			put(p, "price_micros", toJsonValue(String.valueOf(productList.get(i + 1))));
			products.put(put(p, "price", productList.get(i + 2)));
		}
		JSONObject value = put(new JSONObject(), "currency_code", currencyCode);
		toDelegate(EV_LOCAL_PRICE, success(put(value, "products", products)).toString());
	}

	public static void invokeOnLocalPriceFail(String inAppId, Throwable e) {
		// The failure's value names the product, as {"product_id":...}.
		toDelegate(EV_LOCAL_PRICE, composeDelegateMsg(e, put(new JSONObject(), "product_id", inAppId)));
	}

	public static Map<String, Object> makePurchaseItem(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, boolean restored,
			String errorCode, String errorDetail) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("product_id", productId);
		item.put("order_id", orderId);
		item.put("product_type", productType);
		item.put("pay_id", payId);
		item.put("developer_payload", developerPayload);
		item.put("user_payload", userPayload);
		item.put("purchase_token", purchaseToken);
		item.put("time", time);
		item.put("restored", restored);
		// An empty errorCode counts as no error, so that item carries neither error field.
		if (errorCode != null && errorCode.length() > 0) {
			item.put("error_code", errorCode);
			item.put("error_detail", errorDetail);
		}
		return item;
	}

	private static JSONObject purchaseItem(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, boolean restored) {
		// Null error fields mean a built item never has error_code or error_detail; callers add
		// their own extra keys.
		return new JSONObject(makePurchaseItem(productId, orderId, productType, payId, developerPayload, userPayload,
				purchaseToken, time, restored, null, null));
	}

	public static void invokeOnPurchase(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, boolean restored) {
		toDelegate(EV_PURCHASE, success(purchaseItem(productId, orderId, productType, payId, developerPayload,
				userPayload, purchaseToken, time, restored)).toString());
	}

	public static void invokeOnPurchase(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, String subsAutoRenewingYn,
			String subsStartDatetime, String subsExpireDatetime, boolean restored) {
		JSONObject item = purchaseItem(productId, orderId, productType, payId, developerPayload, userPayload, purchaseToken, time, restored);
		// The subscription fields are added after the common ones, and a null one is left out.
		put(item, "subs_auto_renewing_yn", subsAutoRenewingYn);
		put(item, "subs_start_datetime", subsStartDatetime);
		put(item, "subs_expire_datetime", subsExpireDatetime);
		toDelegate(EV_PURCHASE, success(item).toString());
	}

	public static void invokeOnPurchase_onestore(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, boolean restored,
			String storeOrderId, String purchaseId) {
		JSONObject item = purchaseItem(productId, orderId, productType, payId, developerPayload, userPayload, purchaseToken, time, restored);
		// The store's own ids go on top of the common purchase fields.
		put(put(item, "store_order_id", storeOrderId), "purchase_id", purchaseId);
		toDelegate(EV_PURCHASE, success(item).toString());
	}

	public static void invokeOnPurchaseFail(String inAppId, long time, Throwable e) {
		// The failure's value carries product_id and time, so the game can tell which purchase
		// failed.
		JSONObject value = put(put(new JSONObject(), "product_id", inAppId), "time", time);
		toDelegate(EV_PURCHASE, composeDelegateMsg(e, value));
	}

	/** An item with an error code (the server refused it) is a MARKET_FAIL carrying the item. */
	public static void invokeOnRetryPurchase(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, boolean restored,
			String errorCode, String errorDetail) {
		JSONObject item = purchaseItem(productId, orderId, productType, payId, developerPayload, userPayload, purchaseToken, time, restored);
		// ok uses the same null-or-empty test as makePurchaseItem. On failure, errorCode becomes
		// error_code and errorDetail becomes error_message, and a null errorDetail drops that key.
		boolean ok = errorCode == null || errorCode.length() == 0;
		toDelegate(EV_RETRY, (ok ? success(item) : failure(PP.PP_RESPONSE_CODE_MARKET_FAIL, errorCode, errorDetail, item)).toString());
	}

	public static void invokeOnRetryPurchaseEnd() {
		// success(null) gives {"response_code":0,"value":null}.
		toDelegate(EV_RETRY_END, success(null).toString());
	}
}
