/*
 * Declares the public SDK surface a game calls: push and local-push settings, topic subscriptions,
 * alarms, contacts, several login and logout flows, advertising and publisher policy, customer
 * center, in-app purchase, price lookup and generic server requests. Many operations take a
 * PPCallback instead of returning a result, while flags, ids and similar values come back
 * directly. The constants at the top are shared with implementations and callers.
 */
package com.brareno.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.brareno.core.PPCallback;

public interface PP {

	/**
	 * Response codes step by hundreds from 0, and 900 sits apart from the 100 to 600 run, so
	 * compare against these constants instead of assuming a contiguous range.
	 */
	public final static int PP_RESPONSE_CODE_SUCCESS = 0;
	public final static int PP_RESPONSE_CODE_TIMEOUT = 100;
	public final static int PP_RESPONSE_CODE_HTTP_STATUS_FAIL = 200;
	public final static int PP_RESPONSE_CODE_LOGIC_FAIL = 300;
	public final static int PP_RESPONSE_CODE_MARKET_FAIL = 400;
	public final static int PP_RESPONSE_CODE_USER_CANCEL = 500;
	public final static int PP_RESPONSE_CODE_UNKNOWN = 600;
	public final static int PP_RESPONSE_CODE_PERMISSION_REQUIRED = 900;

	/**
	 * View kinds, unlike the response codes, run from 0 to 5 without gaps.
	 */
	public final static int PP_VIEW_KIND_DASHBOARD_LEADERBOARD_ACHIEVEMENT = 0;
	public final static int PP_VIEW_KIND_PROMOTION_BANNER = 1;
	public final static int PP_VIEW_KIND_INSPECTION_BANNER = 2;
	public final static int PP_VIEW_KIND_CUSTOMER_CENTER = 3;
	public final static int PP_VIEW_KIND_FRIEND_BLOCK = 4;
	public final static int PP_VIEW_KIND_PROFILE_CHANGE = 5;

	void setMainDelegate(PPDelegate delegate);

	void getBannerRoutine(Activity activity);

	boolean isPushAllow();

	void setPushAllow(boolean ppPushFlag);

	boolean isLocalPushAllow();

	void setLocalPushAllow(boolean ppPushFlag);

	void registerAlarm(int notiId, long alarmTimeSec, String message);

	/**
	 * The plain and _fcm alarm methods share identical signatures, so the compiler cannot catch a
	 * call to the wrong variant.
	 */
	void registerAlarm_fcm(int notiId, long alarmTimeSec, String message);

	void cancelAlarm(int localNotiId);

	void cancelAlarm_fcm(int localNotiId);

	void getpushgroup(PPCallback callback);

	void setpushgroup(PPCallback callback, String memberGroup, String partnerGroup);

	void getSubscribedToTopicPush(String _topic);

	void subscribeToTopicPush(String _topic);

	void unsubscribeFromTopicPush(String _topic);

	long exportContacts(PPCallback callback);

	Bitmap getContactsProfileImage(String _userId);

	void loginByGamePlayIdGuest(Activity activity, PPCallback callback);

	void loginByGamePlayId(String threadName, Activity activity, PPCallback callback);

	void loginByGamePlayId_DMQ(String threadName, Activity activity, PPCallback callback);

	/**
	 * The last four parameters are all String, so swapping the token, secret, user id or nick
	 * still compiles.
	 */
	void loginByProviderSns(Activity activity, PPCallback callback, String accessToken, String accessTokenSecret, String userId, String nick);

	// ---------------- player
	String loginByGamePlayIdGuestCache(Activity activity, PPCallback callback);

	void logoutByProviderSns();

	void logoutWithGooglePlay(Activity activity, PPCallback callback);

	void loginPostProcessWithGlobal();
	// ---------------- player end

	boolean isAdvertiseTerm();

	boolean isAdvertiseNightTerm();

	/**
	 * These overloads differ only in the third argument; a null third argument can only match the
	 * String overload because boolean is primitive.
	 */
	void setAdvertisePolicy(boolean policyToAds, boolean policyToNightAds);

	void setAdvertisePolicy(boolean policyToAds, boolean policyToNightAds, String nationCode);

	void setAdvertisePolicy(boolean policyToAds, boolean policyToNightAds, boolean showToast);

	void setAdvertisePolicyLocal(boolean policyToAds, boolean policyToNightAds);

	void checkOldMember(String appId, String idpw, PPCallback callback);

	void conflictwithcheck(String nationalCode, String idpw, PPCallback callback);

	/**
	 * Each further overload adds one trailing String, first nationalCode and then typeCd.
	 */
	boolean openCustomerCenter(Activity activity);

	boolean openCustomerCenter(Activity activity, String nationalCode);

	boolean openCustomerCenter(Activity activity, String nationalCode, String typeCd);

	boolean purchase(Activity activity, String gamePlaySkuId);

	/**
	 * A null third argument resolves to this overload, since the boolean overload cannot accept
	 * null.
	 */
	boolean purchase(Activity activity, String gamePlaySkuId, String userPayload);

	/**
	 * A literal true or false selects this overload rather than the userPayload one.
	 */
	boolean purchase(Activity activity, String gamePlaySkuId, boolean isFirstPay);

	/**
	 * The three trailing Strings come in the order userPayload, ci, ciIssueDate, and a swap among
	 * them is not caught at compile time.
	 */
	boolean purchase(Activity activity, String gamePlaySkuId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate);

	void finishPurchase(String orderId);

	/**
	 * Adds a payId to the single-argument finishPurchase.
	 */
	void finishPurchase(String orderId, String payId);

	String getGcmRegistrationId();

	void getPriceLocalization(Activity activity, String[] gamePlaySkuIds);

	/**
	 * Same lookup as the two-argument overload, with an explicit timeout added.
	 */
	void getPriceLocalization(Activity activity, String[] gamePlaySkuIds, long timeout);

	/**
	 * Four of the six parameters are String, in the order url, json, method, key, with isLogin
	 * between method and key, so argument order must be checked by hand.
	 */
	void request(String url, String json, String method, boolean isLogin, String key, PPCallback callback);

	public String getAdvertisingID();

	public void logTrackingEvent(String category, String action);

	public void vibrate(long milliseconds);

	public void retryUnfinishedPurchase(PPCallback callback);

	public void sendReferrer();

	public void sendDownloadLog(String appVersion, int status, int fileCount, int fileSize, String controlInfo);

	public String getTimeZoneOffset();

	public void loginByGlobalGuest(Activity activity, PPCallback callback);

	public void loginByGuest_share(String threadName, Activity activity, PPCallback callback);

	public void loginByGuest_share_tq(String threadName, Activity activity, PPCallback callback);

	public void loginByGamePlayIdGuest_DMQ(Activity activity, PPCallback callback);

	void openTermsAndPolicy(Activity activity);

	/**
	 * Properties arrive as one JSON string, not as individual setters.
	 */
	void setProperties(String _propertiesJson);
	
	void checkPublisherPolicy(Activity activity, PPCallback callback);

	/**
	 * Adds a nationCode to the two-argument check.
	 */
	void checkPublisherPolicy(Activity activity, PPCallback callback, String nationCode);

	void setPublisherPolicy(boolean isAgree);
}
