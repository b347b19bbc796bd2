package com.brareno.core.internal;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brareno.base.PPBase;
import com.brareno.base.exception.PPException;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.PPTimeoutException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.UrlRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.task.PPTask;
import com.brareno.core.internal.task.ServerRequestThread;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.GoogleIAPRequest2;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.device.PPDevice;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.ui.PPDelegate;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's core (one per process, made by init): config, context, login state and the
 * RequestProcessor. Every platform-server call runs as a PPTask off the main thread and reports to
 * its ApiCallback on the main thread. Answers are {"code","message","data"}; "data" becomes the
 * result, a code other than API_OK the exception of UrlRequest.data (purchase calls: a
 * MarketFailException).
 */
public class PPCore {
	private static final String TAG = "pplus_core";
	private static final Gson gson = new Gson();
	private static final String PURCHASE = "/purchase/";

	private static PPCore instance;
	private static volatile int requestTimeout = 10000;

	private final Context ctx;
	private final Handler handler;
	private PPDelegate statusListener;
	private volatile PPConfig config;
	private volatile RequestProcessor processor;

	private volatile Member loginMember;
	private volatile String accessToken;
	private volatile String jsonLoginResult;
	private boolean intentionalLogout;
	private String adid;
	private YN rooted;

	private PlatformCode externalPlatformCode;
	private String externalSessionId;
	private String externalAccessToken;
	private String externalNickName;
	private String externalProfileImgUrl;
	private String sessionExtraString;

	private PPCore(Context ctx, Handler handler, PPDelegate delegate) {
		this.ctx = ctx;
		this.handler = handler;
		this.statusListener = delegate;
	}

	/** A null handler means the main looper's. */
	public static void init(Context ctx, PPConfig config, Handler handler, PPDelegate delegate) {
		PPBase.initialize(ctx);
		instance = new PPCore(PPBase.getAppContext(), handler != null ? handler : new Handler(Looper.getMainLooper()), delegate);
		instance.setConfig(config);
	}

	public static PPCore getInstance() {
		return instance;
	}

	/** Timeout of each server call: its task and its HTTP connect and read. */
	public static void setRequestTimeout(int milliseconds) {
		requestTimeout = milliseconds;
	}

	public static int getRequestTimeout() {
		return requestTimeout;
	}

	public static boolean isLoggable(LogLevel level) {
		return instance != null && level.ordinal() >= instance.config.optionalConfig.logLevel.ordinal();
	}

	/** DEV goes to optionalConfig's develop-env host, port and url prefix. */
	public void setConfig(PPConfig config) {
		PPConfig.OptionalConfig o = config.optionalConfig;
		processor = config.targetServer == PPConfig.ApiServer.DEV
				? new RequestProcessor(o.developEnvServerHost, o.developEnvUrlPrefix, o.developEnvServerPort)
				: new RequestProcessor(config.targetServer);
		this.config = config;
		PPDevice.setShareUdid(o.shareUdid);
	}

	public PPConfig getConfig() {
		return config;
	}

	public Context getCtx() {
		return ctx;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setStatusListener(PPDelegate delegate) {
		statusListener = delegate;
	}

	public boolean isLoggedIn() {
		return loginMember != null && accessToken != null;
	}

	public Member getLoginMember() {
		return loginMember;
	}

	public long getMemerId() {
		Member m = loginMember;
		return m != null ? m.getMemberId() : 0;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** The login answer's data (member, access_token, agreements) plus callTime, the ms the call began. */
	public String getJsonLoginResult() {
		return jsonLoginResult;
	}

	public void setIntentionalLogout(boolean intentional) {
		intentionalLogout = intentional;
	}

	public void setSessionExtraString(String extra) {
		sessionExtraString = extra;
	}

	public void setExternalPlatformCode(PlatformCode platformCode) {
		externalPlatformCode = platformCode;
	}

	public String getExternalPlatformCode() {
		return externalPlatformCode != null ? externalPlatformCode.platformCode : null;
	}

	public void setExternalSessionId(String sessionId) {
		externalSessionId = sessionId;
	}

	public String getExternalSessionId() {
		return externalSessionId;
	}

	public void setExternalAccessToken(String token) {
		externalAccessToken = token;
	}

	public void setExternalNickName(String nickName) {
		externalNickName = nickName;
	}

	public void setExternalProfileImgUrl(String url) {
		externalProfileImgUrl = url;
	}

	/** Play services' advertising id, read once; "" while it cannot be had (e.g. asked on the main thread). */
	public String getAdid() {
		if (adid == null) {
			try {
				adid = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
			} catch (Exception e) {
				PPLog.w(TAG, "advertising id unavailable", e);
				return "";
			}
		}
		return adid;
	}

	public YN isRootedDevice() {
		if (rooted == null) {
			rooted = PPDeviceUtil.isRootedDevice() ? YN.Y : YN.N;
		}
		return rooted;
	}

	// ---- logins

	public void loginByGuest_share(ApiCallback<Member> callback, String sdkVersion, boolean agreeMobileServiceEula, boolean agreePrivacyEula,
			boolean agreeAdTerm, boolean agreeAdNightTerm, String threadName) {
		Map<String, Object> p = loginParams(sdkVersion, agreeMobileServiceEula, agreePrivacyEula, agreeAdTerm, agreeAdNightTerm, threadName);
		p.put("udid", shareUdid());
		login("/members/login/guest", "membership_sdk_call_share", threadName, p, callback);
	}

	/** Guest login that also names the device's former app-only udid, whose member the server carries over. */
	public void loginByGuest_share_tq(ApiCallback<Member> callback, String sdkVersion, boolean agreeMobileServiceEula, boolean agreePrivacyEula,
			boolean agreeAdTerm, boolean agreeAdNightTerm, String threadName) {
		Map<String, Object> p = loginParams(sdkVersion, agreeMobileServiceEula, agreePrivacyEula, agreeAdTerm, agreeAdNightTerm, threadName);
		p.put("udid", shareUdid());
		p.put("udid_old", PPDevice.getUdid_forDmq());
		login("/members/login/guest", "membership_sdk_call_share", threadName, p, callback);
	}

	public void loginByProviderSns(ApiCallback<Member> callback, String sdkVersion, String accessToken, String accessTokenSecret, String userId,
			String nick, boolean agreeMobileServiceEula, boolean agreePrivacyEula, boolean agreeAdTerm, boolean agreeAdNightTerm, String threadName) {
		Map<String, Object> p = loginParams(sdkVersion, agreeMobileServiceEula, agreePrivacyEula, agreeAdTerm, agreeAdNightTerm, threadName);
		p.put("udid", PPDevice.getUdid_providerSNSlogin());
		p.put("provider_access_token", accessToken);
		p.put("provider_access_token_secret", accessTokenSecret);
		p.put("provider_user_id", userId);
		p.put("nickname", nick);
		login("/members/login/provider", "membership_sdk_call_provider", threadName, p, callback);
	}

	private Map<String, Object> loginParams(String sdkVersion, boolean eula, boolean privacy, boolean ad, boolean adNight, String threadName) {
		return Util.newMap("sdk_version", sdkVersion, "agree_service", yn(eula), "agree_privacy", yn(privacy), "agree_ad", yn(ad),
				"agree_ad_night", yn(adNight), "thread_name", threadName, "uuid", UuidManager.getUuid(ctx),
				"device_model", Build.MODEL, "extra_session_info", sessionExtraString);
	}

	private void login(String url, String event, String threadName, Map<String, Object> params, ApiCallback<Member> callback) {
		final long callTime = System.currentTimeMillis();
		executeElk(Long.toString(config.appId), Long.toString(getMemerId()), event, threadName, "GoogleMarket");
		call(new UrlRequest<Member, String>(HttpMethod.POST, url, ApiAuthType.APP_AUTH) {
			@Override
			public Member handleResponse(String body) throws Exception {
				JsonObject result = data(body).getAsJsonObject();
				result.addProperty("callTime", callTime);
				Member member = gson.fromJson(result.get("member"), Member.class);
				accessToken = result.get("access_token").getAsString();
				jsonLoginResult = result.toString();
				loginMember = member;
				return member;
			}
		}, params, callback);
	}

	/** The server ends the token; the local login state ends whatever it answers. */
	public void logoutWithGooglePlay(final ApiCallback<Boolean> callback) {
		intentionalLogout = true;
		call(this.<Boolean>api(HttpMethod.POST, "/members/logout", ApiAuthType.TOKEN_AUTH, Boolean.class), null, new ApiCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				clearLogin();
				callback.onSuccess(result);
			}

			@Override
			public void onError(Throwable e) {
				clearLogin();
				callback.onError(e);
			}
		});
	}

	private void clearLogin() {
		loginMember = null;
		accessToken = null;
		jsonLoginResult = null;
	}

	/** Whether app appId has a member of the account idpw (a provider user id). */
	public void checkOldMember(ApiCallback<String> callback, String appId, String idpw) {
		call(this.<String>api(HttpMethod.POST, "/members/old/check", ApiAuthType.APP_AUTH, String.class),
				Util.newMap("app_id", appId, "idpw", idpw), callback);
	}

	/** Whether this device's guest member and the account idpw are different members. */
	public void conflictCheck(ApiCallback<JsonObject> callback, String sdkVersion, String nationalCode, String idpw) {
		call(this.<JsonObject>api(HttpMethod.POST, "/members/conflict/check", ApiAuthType.APP_AUTH, JsonObject.class),
				Util.newMap("sdk_version", sdkVersion, "nation_cd", nationalCode, "idpw", idpw, "udid", shareUdid()), callback);
	}

	// ---- member settings

	public void setAdvertisePolicy(boolean agreeAd, boolean agreeAdNight, ApiCallback<Boolean> callback) {
		call(this.<Boolean>api(HttpMethod.POST, "/eula/{appId}/agree", ApiAuthType.TOKEN_AUTH, Boolean.class),
				Util.newMap("appId", config.appId, "agree_ad", yn(agreeAd), "agree_ad_night", yn(agreeAdNight)), callback);
	}

	/** Service and privacy agreements; before login they reach the server with the login instead. */
	public void agreeEula(ApiCallback<Boolean> callback, boolean agreeService, boolean agreePrivacy, String nationCd) {
		if (!isLoggedIn()) {
			callback.onSuccess(true);
			return;
		}
		call(this.<Boolean>api(HttpMethod.POST, "/eula/{appId}/agree", ApiAuthType.TOKEN_AUTH, Boolean.class), Util.newMap("appId", config.appId,
				"agree_service", yn(agreeService), "agree_privacy", yn(agreePrivacy), "nation_cd", nationCd), callback);
	}

	public void setPushAllow(ApiCallback<String> callback, boolean allow) {
		call(this.<String>api(HttpMethod.POST, "/members/push/allow", ApiAuthType.TOKEN_AUTH, String.class),
				Util.newMap("push_allow", yn(allow)), callback);
	}

	/** accessToken is the caller's copy of getAccessToken(), which the request carries. */
	public void getpushgroup(ApiCallback<JSONObject> callback, String accessToken) {
		call(this.<JSONObject>api(HttpMethod.GET, "/members/push/group", ApiAuthType.TOKEN_AUTH, JSONObject.class), null, callback);
	}

	public void setpushgroup(ApiCallback<String> callback, String accessToken, String memberGroup, String partnerGroup) {
		call(this.<String>api(HttpMethod.POST, "/members/push/group", ApiAuthType.TOKEN_AUTH, String.class),
				Util.newMap("member_group", memberGroup, "partner_group", partnerGroup), callback);
	}

	public void registerGCM(String fcmToken, String regId, boolean flag, ApiCallback<RegisterTokenResult> callback) {
		call(this.<RegisterTokenResult>api(HttpMethod.POST, "/gcm/{app_id}/register/2", ApiAuthType.TOKEN_AUTH, RegisterTokenResult.class),
				Util.newMap("app_id", config.appId, "fcm_token", fcmToken, "reg_id", regId, "fcm_yn", yn(flag)), callback);
	}

	/** Sends the device's contacts (name, number); returns how many, the callback gets the server's count. */
	public long exportContacts(ApiCallback<Long> callback) {
		JsonArray contacts = new JsonArray();
		try (Cursor c = ctx.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
			while (c != null && c.moveToNext()) {
				JsonObject contact = new JsonObject();
				contact.addProperty("name", c.getString(0));
				contact.addProperty("number", c.getString(1));
				contacts.add(contact);
			}
		} catch (SecurityException e) {
			PPLog.w(TAG, "contacts not readable", e);
		}
		call(this.<Long>api(HttpMethod.POST, "/members/contacts", ApiAuthType.TOKEN_AUTH, Long.class),
				Util.newMap("contacts", contacts.toString()), callback);
		return contacts.size();
	}

	public void uploadProfileImage(ApiCallback<HashMap<String, String>> callback, String filePath) {
		final Type type = new TypeToken<HashMap<String, String>>() {}.getType();
		call(new CompositeUrlRequest<HashMap<String, String>, String>(HttpMethod.POST, "/members/profile/image", ApiAuthType.TOKEN_AUTH, "image") {
			@Override
			public HashMap<String, String> handleResponse(String body) throws Exception {
				return convert(data(body), type);
			}
		}, Util.newMap("image", filePath), callback);
	}

	// ---- app data

	public void listCrackApps(ApiCallback<List<String>> callback) {
		call(this.<List<String>>api(HttpMethod.GET, "/apps/crack", ApiAuthType.APP_AUTH, new TypeToken<List<String>>() {}.getType()), null, callback);
	}

	public void getBannerRoutine(ApiCallback<JsonObject> callback) {
		call(this.<JsonObject>api(HttpMethod.GET, "/banner/routine", ApiAuthType.APP_AUTH, JsonObject.class), null, callback);
	}

	public void getBannerDetail(ApiCallback<JsonObject> callback) {
		call(this.<JsonObject>api(HttpMethod.GET, "/banner/detail", ApiAuthType.APP_AUTH, JsonObject.class), null, callback);
	}

	/** evasion "Y" when this device or member may pass the inspection. */
	public void getBannerVoidList(ApiCallback<JsonObject> callback) {
		call(this.<JsonObject>api(HttpMethod.GET, "/banner/voidlist", ApiAuthType.APP_AUTH, JsonObject.class),
				Util.newMap("udid", shareUdid(), "member_id", getMemerId()), callback);
	}

	public void sendReferrer(String adid, String installReferrer, String referrerClickTimeSeconds, String installBeginTimeSeconds, ApiCallback<String> callback) {
		call(this.<String>api(HttpMethod.POST, "/members/analytics/referrer/ANDROID", ApiAuthType.APP_AUTH, String.class),
				Util.newMap("tracking_id", adid, "referrer", installReferrer, "referrer_click_time", referrerClickTimeSeconds,
						"install_begin_time", installBeginTimeSeconds, "member_id", getMemerId()), callback);
	}

	/**
	 * The game's own call: a full http(s) url goes there as is and answers its body; a path goes to
	 * the platform server (token auth when isLogin) and answers its data. key only tags the
	 * caller's result.
	 */
	public void request(String url, Map<String, Object> params, String method, boolean isLogin, String key, ApiCallback<String> callback) {
		HttpMethod m = HttpMethod.valueOf(method.toUpperCase(Locale.US));
		UrlRequest<String, String> req;
		if (url.startsWith("http")) {
			req = new UrlRequest<String, String>(m, url, ApiAuthType.NONE) {
				@Override
				public boolean isExternalRequest() {
					return true;
				}

				@Override
				public String handleResponse(String body) {
					return body;
				}
			};
		} else {
			req = new CustomUrlRequest<String, String>(m, url, isLogin ? ApiAuthType.TOKEN_AUTH : ApiAuthType.APP_AUTH) {
				@Override
				public String handleResponse(String body) throws Exception {
					return convert(data(body), String.class);
				}
			};
		}
		call(req, params, callback);
	}

	// ---- purchases

	/** The callback's type argument (GoogleIAPRequest or GoogleIAPRequest2) is what the ticket becomes. */
	public <T> void getGoogleIAPRequestInfoV3(String inAppId, String tid, String userPayload, ApiCallback<T> callback) {
		Type sup = callback.getClass().getGenericSuperclass();
		Type type = sup instanceof ParameterizedType ? ((ParameterizedType) sup).getActualTypeArguments()[0] : GoogleIAPRequest2.class;
		call(this.<T>api(HttpMethod.POST, PURCHASE + "google/request", ApiAuthType.TOKEN_AUTH, type),
				Util.newMap("inapp_id", inAppId, "tid", tid, "user_payload", userPayload), callback);
	}

	/** googleOrder: {"orders":[receipt]} as Utility.convertToGoogleOrder makes it. */
	public void registerProductOfGooglePlayMarketV3(String threadName, String googleOrder, ApiCallback<List<GoogleIAPResult>> callback) {
		call(this.<List<GoogleIAPResult>>api(HttpMethod.POST, PURCHASE + "google/verify", ApiAuthType.TOKEN_AUTH,
				new TypeToken<List<GoogleIAPResult>>() {}.getType()), Util.newMap("orders", googleOrder, "thread_name", threadName), callback);
	}

	/** orders: {"orders":[...]}; payId is the ticket they pay ("" when their developer payloads name it). */
	public void registerProductOfGooglePlayMarketV4_NEW(String threadName, String orders, String payId, ApiCallback<List<GoogleIAPResult>> callback) {
		call(this.<List<GoogleIAPResult>>api(HttpMethod.POST, PURCHASE + "google/verify", ApiAuthType.TOKEN_AUTH,
				new TypeToken<List<GoogleIAPResult>>() {}.getType()),
				Util.newMap("orders", orders, "thread_name", threadName, "pay_id", payId), callback);
	}

	public void requestOnestoreIapPayload(String productId, String userPayload, String tid, ApiCallback<IAPRequest> callback) {
		call(this.<IAPRequest>api(HttpMethod.POST, PURCHASE + "onestore/request", ApiAuthType.TOKEN_AUTH, IAPRequest.class),
				Util.newMap("inapp_id", productId, "tid", tid, "user_payload", userPayload), callback);
	}

	public void requestOnestoreVerifyAfterPaymentV5(String requestJson, ApiCallback<List<IAPResult>> callback) {
		call(this.<List<IAPResult>>api(HttpMethod.POST, PURCHASE + "onestore/verify", ApiAuthType.TOKEN_AUTH,
				new TypeToken<List<IAPResult>>() {}.getType()), Util.newMap("purchase", requestJson), callback);
	}

	/** Tells the server that the game has given the item of payId. */
	public void finishPurchase(String payId, ApiCallback<Boolean> callback) {
		call(this.<Boolean>api(HttpMethod.POST, PURCHASE + "{payId}/finish", ApiAuthType.TOKEN_AUTH, Boolean.class),
				Util.newMap("payId", payId), callback);
	}

	// ---- logs (ELK), posted by ServerRequestThread; off when optionalConfig.useAnalytics is false

	public void executeElk(String appId, String memberId, String event, String threadName, String tag) {
		if (config.optionalConfig.useAnalytics) {
			new ServerRequestThread(logUrl("sdk"), Util.newMap("app_id", appId, "member_id", memberId, "event", event,
					"thread_name", threadName, "tag", tag, "time", System.currentTimeMillis())).start();
		}
	}

	public void executeElk_CustomSend(String type, String json) {
		if (config.optionalConfig.useAnalytics) {
			new ServerRequestThread(logUrl(type), json).start();
		}
	}

	private String logUrl(String type) {
		return processor.generateApiUri(RequestProcessor.ApiHost.getHostByApiServer(config.targetServer),
				this.<String>api(HttpMethod.POST, "/log/elk/{type}", ApiAuthType.NONE, String.class), Util.newMap("type", type)).toString();
	}

	// ---- the one way a call is made

	private <T> UrlRequest<T, String> api(HttpMethod method, String url, ApiAuthType auth, final Type type) {
		return new UrlRequest<T, String>(method, url, auth) {
			@Override
			public T handleResponse(String body) throws Exception {
				return convert(data(body), type);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <T> T convert(JsonElement data, Type type) throws Exception {
		if (type == String.class) {
			return (T) (data.isJsonPrimitive() ? data.getAsString() : data.toString());
		} else if (type == JSONObject.class) {
			return (T) new JSONObject(data.toString());
		}
		return gson.fromJson(data, type);
	}

	private <T> void call(final UrlRequest<T, ?> req, final Map<String, Object> params, final ApiCallback<T> callback) {
		new PPTask<Void, T>(requestTimeout, new PPCallbackAdapter<T>() {
			@Override
			public void onPrepare() {
				if (callback instanceof ApiCallbackAdapter) {
					((ApiCallbackAdapter<?>) callback).onPrepare();
				}
			}
		}) {
			private volatile Throwable error;

			@Override
			protected T doWork(Void unused) {
				try {
					return req.isExternalRequest() ? processor.execExteranl(req, params) : processor.execV2(req, params);
				} catch (Throwable t) {
					error = t;
					return null;
				}
			}

			@Override
			protected void onSuccess(T result) {
				if (error == null) {
					callback.onSuccess(result);
				} else {
					onFailure(error);
				}
			}

			@Override
			protected void onFail(PPException e) {
				onFailure(e);
			}

			private void onFailure(Throwable e) {
				if (e instanceof PPTimeoutException) {
					e = new TimeoutException(req.getRawUrl() + " took longer than " + requestTimeout + " ms");
				} else if (e instanceof RequestFailException && req.getRawUrl().startsWith(PURCHASE)) {
					e = new MarketFailException(((RequestFailException) e).errorCode);
				}
				PPLog.w(TAG, req.getRawUrl() + " failed", e);
				callback.onError(e);
			}
		}.executePPTaskPool();
	}

	/** The device's shared udid, or its own udid when other apps disagree on the shared one. */
	private static String shareUdid() {
		String udid = PPDevice.getUdid_share();
		return "fail".equals(udid) ? PPDevice.getUdid() : udid;
	}

	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}
}
