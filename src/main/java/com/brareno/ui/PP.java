package com.brareno.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.brareno.core.PPCallback;

/**
 * Fields of an interface are compile-time constants that callers inline, so renumbering any value
 * below requires rebuilding every caller.
 */
public interface PP {

	/**
	 * Response codes are spaced in hundreds. Only 0 means success, and 900 sits apart from the
	 * 100–600 failure range.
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
	 * View kinds run consecutively from 0. A new kind takes the next free number so existing
	 * values keep their meaning.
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

	void registerAlarm(int notiId, long when, String _bundle);

	void registerAlarm_fcm(int notiId, long when, String _bundle);

	void cancelAlarm(int localNotiId);

	void cancelAlarm_fcm(int localNotiId);

	void getpushgroup(PPCallback callback);

	void setpushgroup(PPCallback callback, String _pushsatus, String _pushgroupname);

	void getSubscribedToTopicPush(String _topic);

	void subscribeToTopicPush(String _topic);

	void unsubscribeFromTopicPush(String _topic);

	long exportContacts(PPCallback callback);

	Bitmap getContactsProfileImage(String _userId);

	void loginByGamePlayIdGuest(Activity activity, PPCallback callback);

	void loginByGamePlayId(String _gamePlayerId, Activity activity, PPCallback callback);

	void loginByGamePlayId_DMQ(String _gamePlayerId, Activity activity, PPCallback callback);

	void loginByProviderSns(Activity activity, PPCallback callback, String _providerType, String _accessToken, String _snsId, String _nickName);

	// ---------------- player
	String loginByGamePlayIdGuestCache(Activity activity, PPCallback callback);

	void logoutByProviderSns();

	void logoutWithGooglePlay(Activity activity, PPCallback callback);

	void loginPostProcessWithGlobal();
	// ---------------- player end

	boolean isAdvertiseTerm();

	boolean isAdvertiseNightTerm();

	/**
	 * The three-argument overloads differ only in the third parameter's type, so the argument's
	 * static type picks the overload at compile time.
	 */
	void setAdvertisePolicy(boolean policyToAds, boolean policyToNightAds);

	void setAdvertisePolicy(boolean policyToAds, boolean policyToNightAds, String advertisiseTerm);

	void setAdvertisePolicy(boolean policyToAds, boolean policyToNightAds, boolean assignDelayAdvertise);

	void setAdvertisePolicyLocal(boolean policyToAds, boolean policyToNightAds);

	void checkOldMember(String gamePlayerId, String locale, PPCallback callback);

	void conflictwithcheck(String memberId, String providerKey, PPCallback callback);

	boolean openCustomerCenter(Activity activity);

	boolean openCustomerCenter(Activity activity, String boardId);

	boolean openCustomerCenter(Activity activity, String boardId, String sessionInfo);

	boolean purchase(Activity activity, String gamePlaySkuId);

	/**
	 * Passing null as the third argument selects this String overload, because a boolean parameter
	 * cannot take null.
	 */
	boolean purchase(Activity activity, String gamePlaySkuId, String uid);

	/**
	 * A literal true or false selects this overload rather than the uid one.
	 */
	boolean purchase(Activity activity, String gamePlaySkuId, boolean ignoreUnfinishedPurchase);

	boolean purchase(Activity activity, String gamePlaySkuId, boolean ignoreUnfinishedPurchase, String subscribeProductId, String transferGamePlayId, String contentsUrl);

	void finishPurchase(String orderId);

	void finishPurchase(String orderId, String token);

	String getGcmRegistrationId();

	void getPriceLocalization(Activity activity, String[] gamePlaySkuIds);

	void getPriceLocalization(Activity activity, String[] gamePlaySkuIds, long timeout);

	void request(String apiType, String reqMethod, String reqParam, boolean isPriority, String ticket, PPCallback callback);

	public String getAdvertisingID();

	public void logTrackingEvent(String eventName, String adaptorName);

	public void vibrate(long milliseconds);

	public void retryUnfinishedPurchase(PPCallback callback);

	public void sendReferrer();

	public void sendDownloadLog(String bundle, int downloadStatus, int downloadSize, int errorCode, String errorMsg);

	public String getTimeZoneOffset();

	public void loginByGlobalGuest(Activity activity, PPCallback callback);

	public void loginByGuest_share(String laguage, Activity activity, PPCallback callback);

	public void loginByGuest_share_tq(String laguage, Activity activity, PPCallback callback);

	public void loginByGamePlayIdGuest_DMQ(Activity activity, PPCallback callback);

	void openTermsAndPolicy(Activity activity);

	void setProperties(String _propertiesJson);
	
	void checkPublisherPolicy(Activity activity, PPCallback callback);

	void checkPublisherPolicy(Activity activity, PPCallback callback, String ppViewKind);

	void setPublisherPolicy(boolean isAdvertise);
}
