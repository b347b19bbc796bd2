/*
 * Exposes the SDK to the host app as one process-wide singleton. It turns each call into a PPCore
 * API request, an activity launch, a push-topic change or a stored preference. initialize must run
 * first: it builds the instance, which starts PPCore with a default config. setProperties then
 * rebuilds that config from app-supplied JSON and triggers the one-time install-referrer upload.
 * The login paths share a post-login step that registers the push token and aligns topic
 * subscriptions with the stored advertising agreements. Calls with a callback register it in
 * CallbackManager before launching an activity, so only one login, logout or policy flow can be
 * pending at a time.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.ReferrerReceiver;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Inspection;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.device.PPDevice;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice_port;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.activity.login.GamePlayLogin_DMQ;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.billing.onestore.OnestoreUtil;
import com.brareno.ui.dialog.PPInspectionDialog;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.LoginAsyncTask;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.internal.googleplay.PPBillingUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from initialize; each initialize call
 * replaces the previous instance. Purchase settings and the delegate are per instance, while the
 * caches and flags are static.
 */
public final class PPImpl implements PP {

	public static final int RESULT_OK_ALREADY_PURCHASED = 1123899;
	public static final int RESULT_CODE_DISCONNECTED_PURCHASE_TRANSACTION = 1123900;
	public static final int RESULT_CODE_ERR_MOBILE_GAMEAUTH = 1123901;

	/**
	 * Null until initialize runs. loginProcess, loginPostProcessWithGlobal and logTrackingEvent
	 * dereference it through getInstanceIfValid, so those paths need initialize to have run first.
	 */
	private static PP instance;

	public static boolean dashboardAPIalled = false;
	public static boolean loginAPICalled = false;
	
	/**
	 * Defaults to true. setPropertiesToCore overwrites it when the properties contain
	 * enable_camera_gallery_profile; being static, it outlives instance replacement.
	 */
	public static boolean enableCameraGalleryProfile = true;

	/**
	 * Null until the first successful listCrackApps response. Later checks reuse the list without
	 * a network call, and a failed request leaves it null so the next check asks the server again.
	 */
	private static List<String> crackAppListCache;

	/**
	 * Cleared by every constructor run, so a fresh initialize never sees an earlier inspection
	 * result.
	 */
	private static Inspection inspectionCache;

	/**
	 * setPropertiesToCore adds the store application ids and the license key into whichever map is
	 * current. A later initializePurchase replaces the whole map and so drops those entries.
	 */
	private Map<String, Object> purchaseInitMap = new HashMap<String, Object>();

	/**
	 * Still null when the constructor hands it to PPCore.init; only setMainDelegate makes a real
	 * delegate reach the core, as its status listener.
	 */
	private PPDelegate delegate = null;

	/**
	 * Installer Referrer 를 위한 전역변수선언
	 */
							  /** 다음번 실행시 사용할 SharedPreferences 이름 */
	public static final String REFPREFKEY = "referrer_preference_key";
	public static final String ADIDPREFKEY = "adid_preference_key";
	                          /** SharedPreferences key = isUsed : 첫 App실행 여부*/
	public static final String ISUSEDKEY = "is_used_key";
	public static final String ADIDKEY = "adid_key";


	/**
	 * Shares the class lock with initialize, so a thread that calls this after initialize returns
	 * sees the new instance; before that it returns null.
	 */
	public static synchronized PP getInstanceIfValid() {

		return instance;
	}

	/**
	 * Joins the nanosecond clock and a random 0–999 value as decimal text with no padding. For
	 * example, nanoTime 123456789 and Math.random() 0.4217 give 421, and the result is
	 * "123456789421"; a random part of 7 gives "1234567897", so the length varies.
	 */
	public String generateTransactionID() {

		return System.nanoTime() + "" + (int)(Math.random() * 1000);
	}

	public boolean isLogin() {

		return PPCore.getInstance().isLoggedIn();
	}

	public PPDelegate getDelegate(){
		return delegate;
	}

	/**
	 * Runs only inside initialize. The order matters: the AsyncTask class load is queued first,
	 * then the core is started and resources loaded before any other SDK call can reach them.
	 */
	private PPImpl(Context ctx, Handler handler) {

		Log.i("pplus_ui", String.format("PP-Ui initialize, Version : %s", "1.8 210721"));

		// Below JELLY_BEAN this queues a load of AsyncTask on the main thread, since on those
		// releases the class binds its internal handler to the thread that first loads it.
		errorHandlingForUnity();

		PPConfig.OptionalConfig optionalCfg = new PPConfig.OptionalConfig();

		// Initial configuration with app id 1, the QA server and no age check. setPropertiesToCore
		// rebuilds it and keeps these values for every key the app does not supply.
		PPConfig config = new PPConfig(1, "test_app_key", "test_app_secret", PPConfig.ApiServer.QA, false, optionalCfg);

		PPCore.init(ctx, config, handler, delegate);
		ResourceUtil.init(ctx);
		inspectionCache = null;	
		
		// The returned id is discarded here; the call only makes the core look up the advertising
		// id at startup.
		this.getAdvertisingID();
	}

	/**
	 * Keeps the caller's map itself, so later puts from setPropertiesToCore land in that same map.
	 */
	public void initializePurchase(Map<String, Object> initMap){
		purchaseInitMap = initMap;
	}

	public Map<String, Object> getPurchaseInitMap(){
		return purchaseInitMap;
	}

	/**
	 * Same as the boolean overload with isFirstPay false and no USER_PAYLOAD extra.
	 */
	public boolean purchase(Activity activity, String inAppId) {
		return purchase(activity, inAppId, false);
	}
	
	public boolean purchase(Activity activity, String inAppId, String userPlayload) {

		// Without a logged-in member nothing is launched and false is returned; true means only
		// that the purchase activity was started, not that a payment succeeded.
		if (!PPCore.getInstance().isLoggedIn()) {
			PPLog.e("pplus", "you should log in brareno first, to call PP api");
			return false;
		}
		Intent intent = new Intent(activity, PPPurchaseActivity.class);
		intent.putExtra("INAPP_ID", inAppId);
		intent.putExtra("FIRST_PAY_YN", false);
		// A null payload is still put as an extra under USER_PAYLOAD, unlike the boolean overload,
		// which omits the key.
		intent.putExtra("USER_PAYLOAD", userPlayload);

		activity.startActivity(intent);
		
		return true;
	}

	/**
	 * Sends only INAPP_ID and FIRST_PAY_YN, so the purchase screen receives no payload or ci data
	 * from this overload.
	 */
	public boolean purchase(Activity activity, String inAppId, boolean isFirstPay) {

		if (!PPCore.getInstance().isLoggedIn()) {
			PPLog.e("pplus", "you should log in brareno first, to call PP api");
			return false;
		}

		Intent intent = new Intent(activity, PPPurchaseActivity.class);
		intent.putExtra("INAPP_ID", inAppId);
		intent.putExtra("FIRST_PAY_YN", isFirstPay);

		activity.startActivity(intent);
		
		return true;
	}

	/**
	 * Adds the ci and ci_issue_date extras to the payload variant; the login precondition and the
	 * true/false meaning match the other overloads.
	 */
	public boolean purchase(Activity activity, String inAppId, boolean isFirstPay, String userPlayload, String ci, String ciIssueDate) {

		if (!PPCore.getInstance().isLoggedIn()) {
			PPLog.e("pplus", "you should log in brareno first, to call PP api");
			return false;
		}
		
		Intent intent = new Intent(activity, PPPurchaseActivity.class);
		intent.putExtra("INAPP_ID", inAppId);
		intent.putExtra("FIRST_PAY_YN", isFirstPay);
		intent.putExtra("USER_PAYLOAD", userPlayload);
		intent.putExtra("ci", ci);
		intent.putExtra("ci_issue_date", ciIssueDate);

		activity.startActivity(intent);
		
		return true;
	}

	@Deprecated
	public void finishPurchase(final String transactionId){
		// pay_id is passed as null, so an empty transactionId here reaches the
		// IllegalArgumentException in finishPurchase(String, String).
		finishPurchase(transactionId, null);
	}

	/**
	 * A null callback selects the no-argument Utility overload instead of passing null through.
	 */
	public void retryUnfinishedPurchase(PPCallback callback){

		if(callback == null) {
			Utility.checkUnfinishedTransaction();
		} else{
			Utility.checkUnfinishedTransaction(callback);
		}
	}

	/**
	 * The server reply decides which follow-up runs. routine "N" ends the check with
	 * invokOnInspection(false). Otherwise type "all" or neonLive "N" fetch the banner detail, and
	 * the rest depends on whether this app id appears in appIds. Example: routine "Y", type
	 * "part", neonLive "Y", appIds "[\"101\",\"202\"]" and config appId 202 give a listed app, so
	 * getBannerVoidList runs; with appId 303 the check ends as in the "N" case.
	 */
	public void getBannerRoutine(final Activity act) {
		
		PPLog.e("[Banner] getBannerRoutine 호출");

		PPCore.getInstance().getBannerRoutine(new ApiCallbackAdapter<JsonObject>() {

			@Override
			public void onSuccess(JsonObject result) {
				PPLog.e("getBannerRoutine Success: " + result.toString());
				
				try{
					// All four keys are read before any branch, so a reply missing any of them,
					// even one the chosen branch would not use, throws here. The exception is only
					// printed and no inspection callback fires.
					JSONObject joson = new JSONObject(result.toString());
					
					String routine = joson.getString("routine");
					String type = joson.getString("type");
					String neonLive = joson.getString("neonLive");
					String appIds = joson.getString("appIds");
					
					// appIds holds the text of a JSON array, so it is parsed a second time;
					// entries are kept as strings for the comparison below.
					JSONArray jsonArray = new JSONArray(appIds);
					String[] stringArrys = new String[jsonArray.length()];
					
					for (int i=0; i<jsonArray.length(); i++){
						stringArrys[i] = jsonArray.getString(i);
					}
					
					if("N".equals(routine)){
						PPLog.e("[Banner] getBannerRoutine 정상접근 패스");
						JSONManager.invokOnInspection(false);
					}else if("all".equals(type)){
						
						PPLog.e("[Banner] getBannerRoutine s3");
						getBannerDetail(act);
						
					}else if("N".equals(neonLive)){
						
						PPLog.e("[Banner] getBannerRoutine detail");
						getBannerDetail(act);
						
					}else{ 
						boolean appIdListed = false;
						for(int i = 0 ; i < stringArrys.length ; i++ ){
							// The numeric app id is compared as its decimal string, so "0202" in
							// the list would not match appId 202.
							String appid = String.valueOf(PPCore.getInstance().getConfig().appId);
							if(stringArrys[i].equals(appid)){
								appIdListed = true;
							}
						}
						
						if(appIdListed == false) {
							PPLog.e("[Banner] getBannerRoutine 정상접근 패스");
							JSONManager.invokOnInspection(false);
						} else{
							PPLog.e("[Banner] getBannerRoutine voidList");
							getBannerVoidList(act);
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			// A failed request is only logged; the inspection callback is not invoked on this
			// path.
			@Override
			public void onError(Throwable e) {
				PPLog.e("getBannerRoutine fail : " + e.toString());
			}
		});
	}

	/**
	 * Shows the server's title and body in the inspection dialog, with no further check. A reply
	 * missing either key is printed and nothing is shown.
	 */
	public void getBannerDetail(final Activity act){
		
		PPLog.e("[Banner] getBanner Detail 호출");
		
		PPCore.getInstance().getBannerDetail(new ApiCallbackAdapter<JsonObject>() {

			@Override
			public void onSuccess(JsonObject result) {
				PPLog.e("getBannerDetail Success: " + result.toString());
				
				
				
				try {
					
					JSONObject joson = new JSONObject(result.toString());
					String title = joson.getString("title");
					String body = joson.getString("body");
					setBannerAllert(act, title, body);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onError(Throwable e) {
				PPLog.e("getBannerDetail fail : "+ e.toString());
			}
		});
	}
	
	/**
	 * Asks the server whether this member may pass despite the app being listed. evasion "Y" ends
	 * the check as a normal pass; any other value, including a missing title or body that throws,
	 * leads to the dialog or to nothing.
	 */
	public void getBannerVoidList(final Activity act){
		PPLog.e("[Banner] getBanner voidList 호출");
		
		PPCore.getInstance().getBannerVoidList(new ApiCallbackAdapter<JsonObject>() {

			@Override
			public void onSuccess(JsonObject result) {
				PPLog.e("getBannerVoidList Success: " + result.toString());
				
				try {
					
					JSONObject joson = new JSONObject(result.toString());
					
					String evasion = joson.getString("evasion");
					
					if("Y".equals(evasion)){
						PPLog.e("정상접근");
						JSONManager.invokOnInspection(false);
					}else{
						String title = joson.getString("title");
						String body = joson.getString("body");
						setBannerAllert(act, title, body);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onError(Throwable e) {
				PPLog.e("getBannerVoidList fail : "+ e.toString());
			}
		});
	}
	
	/**
	 * The caller's context may be the application context, so FLAG_ACTIVITY_NEW_TASK is added;
	 * Android requires it to start an activity from outside an Activity.
	 */
	public void setBannerAllert(Context context, String title, String body){
	
		Intent intent = new Intent(context, PPInspectionDialog.class);
		intent.putExtra("title", title);
		intent.putExtra("body", body);
		
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * control_info must be JSON object text: it becomes the base of the log, and a parse failure
	 * drops the whole log with only a message. It must also carry an integer "time" when status is
	 * non-zero, because speed is derived from it.
	 */
	public void sendDownloadLog(String app_version, int status, int file_count, int file_size, String control_info) {
		
		try {
			

			JSONObject downloadLog = new JSONObject(control_info);
			downloadLog.put("app_id", PPCore.getInstance().getConfig().appId);
			downloadLog.put("app_version", app_version);
			downloadLog.put("os", "Android");
			downloadLog.put("status", String.valueOf(status));
			downloadLog.put("file_count", String.valueOf(file_count));
			downloadLog.put("file_size", String.valueOf(file_size));
			// Stored as text like the other numeric fields, so the log body sends every added
			// value as a string.
			downloadLog.put("network", String.valueOf(Utility.checkNetworkStatus()));
			
			
		     // A guest or logged-out state still sends the log with an empty member_id instead of
		     // skipping it.
		     if(PPCore.getInstance().getLoginMember() == null){
		    	 downloadLog.put("member_id", "");
		     }else{
		    	 downloadLog.put("member_id", String.valueOf(PPCore.getInstance().getLoginMember().getMemberId()));
		     }
			
			// status 0 gives an empty speed with no division; any other status computes file_size
			// divided by time.
			if(status == 0){ 
				downloadLog.put("speed", "");
			}else{
				try{ 
					// Example: file_size 5000000 and time 20 give floor(250000.0), so speed is
					// "250000". A missing or non-integer time throws into the catch below and
					// gives "0". A time of 0 divides a double by zero into infinity, and the int
					// cast turns that into Integer.MAX_VALUE instead of the catch.
					int speed = (int) Math.floor((double) file_size/downloadLog.getInt("time"));
					PPLog.e("Speed : " + String.valueOf(speed));
					downloadLog.put("speed", String.valueOf(speed));
				}catch (Exception e){
					downloadLog.put("speed", "0");
					downloadLog.put("err_msg", "speed_calcul_error");
				}
				
			}
			
			PPCore.getInstance().executeElk_CustomSend("downloadtime", String.valueOf(downloadLog));
			
		} catch (Exception e) {
			PPLog.e("SendDownloadLog fail");
			e.printStackTrace();
		}
	}

	/**
	 * FLAG_ACTIVITY_SINGLE_TOP means a customer center already on top of the stack receives the
	 * intent instead of a second copy being created.
	 */
	public boolean openCustomerCenter(Activity activity) {
		Intent intent = new Intent(activity, PPCustomerCenter.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		return true;
	}
	
	/**
	 * Passes the code under nation_cd, the same key the publisher-policy overload uses.
	 */
	public boolean openCustomerCenter(Activity activity, String national_code) {
		Intent intent = new Intent(activity, PPCustomerCenter.class);
		intent.putExtra("nation_cd", national_code);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		return true;
	}
	
	/**
	 * Unlike the two-argument overload, the national code travels under force_lang here, next to
	 * type_cd.
	 */
	public boolean openCustomerCenter(Activity activity, String national_code, String typeCd) {
		Intent intent = new Intent(activity, PPCustomerCenter.class);
		intent.putExtra("type_cd", typeCd);
		intent.putExtra("force_lang", national_code);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		return true;
	}

	/**
	 * The FCM token is requested first and saved under the fcm_token preference. Only then is it
	 * registered with the server together with regId, so the default callback below can read the
	 * token back from preferences. A caller-supplied callback replaces the whole topic sync that
	 * the default performs.
	 */
	public void registerDeviceTokenToPushServer(Context context, String regId, ApiCallback<RegisterTokenResult> callback) {

		final ApiCallback<RegisterTokenResult> registerCallback = callback != null ? callback
				: new ApiCallbackAdapter<RegisterTokenResult>() {
					@Override
					public void onError(Throwable e) {
						PPLog.e("registerDeviceTokenToPushServer is fialed");
					}

					@Override
					public void onSuccess(RegisterTokenResult result) {

						PPLog.e("registerDeviceTokenToPushServer is success");
						Utility.savePushAllow(result.isC2dmNotificationYn());

						// This read works because the success handler at the end of the method
						// stores the token before registerGCM is called.
						String fcmToken = Utility.getPref(context, "fcm_token");
						PPLog.e("param1(fcm_token) : " + fcmToken);//실제 토큰
						PPLog.d("register token : " + result.toString());
						Utility.savePushAllow(result.isC2dmNotificationYn());

						String[] subscriptions = result.getSubscription();
						result.getUnsubscription();
						String fcm_key_code = result.getFcmheader();

						PPLog.e("receive authkey(fcmtoken)");
						try {
							// The server key is derived from the header in the registration
							// result. If this throws, the topic sync is skipped entirely and only
							// the stack trace is printed.
							final String serverkey = Util.getCustomFcmServerKey(fcm_key_code);
							PPLog.e("Decoding success");

							// The topic lookup is a blocking HTTP call, so it runs on the thread
							// pool. onPostExecute brings the list back to the main thread before
							// topics are changed.
							new AsyncTask<Void, Void, List>(){

								@Override protected List doInBackground(Void... voids) { return gettoliclist(serverkey, fcmToken); }

								@Override protected void onPostExecute(List result) {
									PPLog.e("topic result: " + result.toString());

									// Every current topic is unsubscribed unless its name contains
									// AOS_AD, AOS_NG or QA. The test is a substring match, so a
									// topic such as "X_QA_1" is also kept.
									for(int i = 0; i<result.size();i++){
										String tempTopic = result.get(i).toString();

										// AOS_AD, AOS_NG, QA 토픽은 unsubscribe 하지 않는다.
										if(tempTopic.contains("AOS_AD")) { }
										else{
											if(tempTopic.contains("AOS_NG") || tempTopic.contains("QA")){
											} else {
												PPPushRemote.Factory.getInstance().unsubscribeFromTopic(tempTopic);
												PPLog.e("Topic " + tempTopic + " is deleted.");
											}
										}
									}

									// After the cleanup, each topic the server lists is
									// subscribed. A null or empty list leaves the device with only
									// the kept topics.
									if(subscriptions != null && subscriptions.length > 0) {
										PPLog.e("subscription 시작");
										for (int i = 0; i < subscriptions.length; i++) {
											PPLog.e(subscriptions[i]);
											PPPushRemote.Factory.getInstance().subscribeToTopic(subscriptions[i]);
										}
										PPLog.e("subscription 끝");
									}
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}catch (Exception e){
							e.printStackTrace();
						}

					}
				};

		// Only the success path is overridden here, so if no token is produced nothing is
		// registered and neither callback runs.
		PPPushRemote.Factory.getInstance().requestFcmToken(context, new PPCallbackAdapter<String>() {

			@Override
			public void onSuccess(final String fcmToken) {
				Utility.setPref(context, "fcm_token", fcmToken);
				PPLog.e("getToken result : " + fcmToken);
				PPCore.getInstance().registerGCM(fcmToken, regId, true, registerCallback);
			}
		});
	}

	/**
	 * Asks the instance-ID info endpoint for this token's details and returns the key names under
	 * rel.topics. For example, {"rel":{"topics":{"A":{},"B":{}}}} gives ["A","B"]. Any failure,
	 * such as a network error, an error status that makes getInputStream throw, or a reply without
	 * rel or topics, is printed and an empty list is returned. It blocks, so it must run off the
	 * main thread.
	 */
	private List gettoliclist(String serverKey, String fcmToken){

		HttpURLConnection conn = null;
		String urlString = "https://iid.googleapis.com/iid/info/" +fcmToken+"?details=true";
		System.out.println(urlString);

		StringBuffer sb = new StringBuffer();
		List returntopic = new ArrayList();


		try {

			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// The server key goes in the Authorization header in the "key=" form; the token itself
			// is part of the URL path.
			conn.addRequestProperty("Authorization", "key=" + serverKey);
			conn.setRequestProperty("Accept","application/json");
			conn.setRequestProperty("Content-type","application/json");

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			// Called only after the body has been read, so the status is used for logging alone
			// and never gates the parse.
			conn.getResponseCode();
			System.out.println("conn.getResponseCode() = "+ conn.getResponseCode());
			System.out.println("conn.getResponseMessage() = " + conn.getResponseMessage());
			System.out.println(sb.toString());

			JSONObject jsonObject = new JSONObject(sb.toString());
			JSONObject relobj = jsonObject.getJSONObject("rel");
			JSONObject resultobj = relobj.getJSONObject("topics");
			PPLog.e("Select rel from google : " + relobj.toString());
			PPLog.e("Select topics from google : " + resultobj.toString());

			Iterator<String> keys = resultobj.keys();

			while( keys.hasNext() ){
				String key = keys.next();
				returntopic.add(key);
			}

			return returntopic;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// also closes the reader's stream
			if (conn != null) conn.disconnect();
		}
		return returntopic;
	}

	/**
	 * Checks the sender id from app resources before delegating. doGCMService repeats the same
	 * check, so calling that method directly is equally guarded.
	 */
	public void startGCMService(Context ctx){
		final String senderId = PPAppUtil.getString(ctx, "gcm_defaultSenderId");
		if (TextUtils.isEmpty(senderId)) {
			Log.v("pplus", "GCM: senderID is null");
			return;
		}

		doGCMService(ctx);
	}

	/**
	 * Registers the device token with a callback of its own, so the default callback inside
	 * registerDeviceTokenToPushServer never runs from this path. The topic sync it performs
	 * matches that default, without the topic log line.
	 */
	public void doGCMService(Context context) {
		final String senderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
		if (TextUtils.isEmpty(senderId)) {
			Log.v("pplus", "GCM: if you want use GCM, set Sender ID");
			return;
		}


		PPLog.e("dogcmservice else");
		// Get GCM registration id
		String regi_id = GCMRegistrar.getRegistrationId(context);

		registerDeviceTokenToPushServer(context, regi_id, new ApiCallbackAdapter<RegisterTokenResult>() {
			@Override
			public void onError(Throwable e) {
				PPLog.e("register token is failed");
			}

			@Override
			public void onSuccess(RegisterTokenResult result) {

				PPLog.e("registerDeviceTokenToPushServer is success");
				Utility.savePushAllow(result.isC2dmNotificationYn());

				String fcmToken = Utility.getPref(context, "fcm_token");
				PPLog.e("param1(fcm_token) : " + fcmToken);//실제 토큰
				Utility.savePushAllow(result.isC2dmNotificationYn());

				String[] subscriptions = result.getSubscription();
				result.getUnsubscription();
				String fcm_key_code = result.getFcmheader();

				PPLog.e("receive authkey (fcmtoken)");
				try {
					final String serverkey = Util.getCustomFcmServerKey(fcm_key_code);
					PPLog.e("Decoding success");

					new AsyncTask<Void, Void, List>(){

						@Override protected List doInBackground(Void... voids) { return gettoliclist(serverkey, fcmToken); }

						// Same keep rule as the default callback: names containing AOS_AD, AOS_NG
						// or QA survive, and everything else returned by the lookup is
						// unsubscribed before the server's subscription list is applied.
						@Override protected void onPostExecute(List result) {

							for(int i = 0; i<result.size();i++){
								String tempTopic = result.get(i).toString();

								// AOS_AD, AOS_NG, QA 토픽은 unsubscribe 하지 않는다.
								if(tempTopic.contains("AOS_AD")) { }
								else if(tempTopic.contains("AOS_NG") || tempTopic.contains("QA")){ }
								else{
									PPPushRemote.Factory.getInstance().unsubscribeFromTopic(tempTopic); PPLog.e("Topic " + tempTopic + " is deleted.");
								}
							}

							if(subscriptions != null && subscriptions.length > 0) {
								PPLog.e("subscription 시작");
								for (int i = 0; i < subscriptions.length; i++) {
									PPLog.e(subscriptions[i]);
									PPPushRemote.Factory.getInstance().subscribeToTopic(subscriptions[i]);
								}
								PPLog.e("subscription 끝");
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}catch (Exception e){
					e.printStackTrace();
				}


			}
		});

	}

	/**
	 * Wraps the raw server JSON into the delegate format, so a result {"dup":true} reaches the
	 * caller as {"response_code":0,"value":{"dup":true}}. callback must be non-null, because both
	 * branches call it without a check.
	 */
	public void conflictwithcheck(String nationalCode, String idpw, final PPCallback callback){
		
		//ConflictCheck api 호출
		PPCore.getInstance().conflictCheck(new ApiCallbackAdapter<JsonObject>() {
			
			@Override
			public void onSuccess(JsonObject result) {				
				PPLog.e("pplus_login", "ConflictCheck api call success!");				
				String returnvalue = "{\"response_code\":0,\"value\":"+result+"}";
				
				callback.onSuccess(returnvalue);
				PPLog.e(returnvalue);
			}
			
			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "ConflictCheck api call fail!");				
				String returnvalue = JSONManager.composeDelegateMsg(e, null);				
				callback.onError(returnvalue);
			}
		}, UIHelper.getSDKVersion(), nationalCode, idpw);
	}

	public String getOsVersion(){

		return android.os.Build.VERSION.RELEASE;

	}

	/**
	 * Returns the count the core reports synchronously; the asynchronous outcome is delivered
	 * separately to callback through JSONManager.
	 */
	public long exportContacts(final PPCallback callback) {
		long exportedContactsCount = PPCore.getInstance().exportContacts(new ApiCallbackAdapter<Long>() {

			@Override
			public void onError(Throwable e) {
				JSONManager.invokeOnExportContactsFail(e, callback);
			}

			@Override
			public void onSuccess(Long result) {
				JSONManager.invokeOnExportContacts(result, callback);
			}

		});

		return exportedContactsCount;
	}

	/**
	 * The JSON text is converted into a map before the core request. Success and failure both go
	 * through JSONManager with the same urlString and key, so the caller can tell concurrent
	 * requests apart.
	 */
	public void request(final String urlString, String json, String method, boolean isLogin, final String key, final PPCallback callback) {
		Map<String, Object> jsonParam = Utility.convertJSONStrimg(json);

		PPCore.getInstance().request(urlString, jsonParam, method, isLogin, key,
				new ApiCallbackAdapter<String>() {

					@Override
					public void onError(Throwable e) {
						JSONManager.invokeOnRequestFail(urlString, key, e, callback);
					}

					@Override
					public void onSuccess(String result) {
						JSONManager.invokeOnRequest(urlString, key, result, callback);
					}
				});

	}

	/**
	 * Static, so it can be set before initialize; setPropertiesToCore also calls it when
	 * request_timeout is present.
	 */
	public static void setRequestTimeout(int milliseconds) {
		PPCore.setRequestTimeout(milliseconds);
	}

	/**
	 * When every EULA is already agreed, the callback succeeds at once with the value "true" and
	 * no screen is shown. Otherwise the callback is parked under CHECK_TERM_AND_POLICY; if one is
	 * already parked, this call returns without launching a second policy screen. A null callback
	 * still opens the screen, but nothing is registered.
	 */
	public void checkPublisherPolicy(Activity activity, PPCallback callback) {
		if (Utility.isAgreeAllEula()) {
			if(callback != null) {
				callback.onSuccess(JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, Boolean.toString(true)));
			}
		} else {
			if(callback != null) {
				if(CallbackManager.inUse(CallbackManager.CHECK_TERM_AND_POLICY))
					return;
				CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY, callback);
			}

			Intent intent = new Intent(activity, PPPublisherPolicy.class);
			activity.startActivity(intent);
		}
	}

	/**
	 * Same flow as the two-argument overload; the only difference is that nation_cd is passed to
	 * the policy screen.
	 */
	public void checkPublisherPolicy(Activity activity, PPCallback callback, String nation_cd) {
		if (Utility.isAgreeAllEula()) {
			if(callback != null) {
				callback.onSuccess(JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, Boolean.toString(true)));
			}
		} else {
			if(callback != null) {
				if(CallbackManager.inUse(CallbackManager.CHECK_TERM_AND_POLICY))
					return;
				CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY, callback);
			}

			Intent intent = new Intent(activity, PPPublisherPolicy.class);
			intent.putExtra("nation_cd", nation_cd);
			activity.startActivity(intent);
		}
	}

	public void setPublisherPolicy(boolean isAgree) {
		Utility.setAgreePolicyMobilePrivacy(isAgree);
	}

	/**
	 * The post-login work (push registration, retry of purchases) runs before the delegate hears
	 * of the login.
	 */
	public void callDelegateLoginSuccess() {

		loginProcess();
		JSONManager.invokeOnLogin();

	}

	/**
	 * The intentional-logout flag is cleared first, so later core logic treats the session as
	 * active. This path reaches the singleton through getInstanceIfValid and needs initialize to
	 * have run.
	 */
	private void loginProcess() {
		PPCore.getInstance().setIntentionalLogout(false);

		Member member = PPCore.getInstance().getLoginMember();
		UIHelper.clearFacebookCookie(PPCore.getInstance().getCtx(), member);
		((PPImpl) PPImpl.getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());

		if(PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin) {
			PPImpl.getInstanceIfValid().retryUnfinishedPurchase(null);
		}
	}

	public void callDelegateLoginFail(Throwable e) {
		JSONManager.invokeOnLoginFail(e);
	}

	/**
	 * The delegate is kept here and also installed in the core, which is how the core's status
	 * changes reach the app after construction.
	 */
	public void setMainDelegate(PPDelegate delegate) {

		this.delegate = delegate;

		PPCore.getInstance().setStatusListener(this.delegate);

	}

	/**
	 * The work is posted to the main looper, so the class load happens on the main thread even
	 * when initialize is called from another thread.
	 */
	private void errorHandlingForUnity() {

		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					try {
						Class.forName("android.os.AsyncTask");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Each call builds a new instance, so any delegate or purchase map set on the previous one is
	 * lost. The security-provider update follows: a repairable error shows the Play services
	 * notification, while an unavailable service is ignored and the instance is still returned.
	 */
	public static synchronized PP initialize(Context ctx, Handler handler) {

		UIHelper.resetScreenOrientation();
		instance = new PPImpl(ctx, handler);
		
		try {
			ProviderInstaller.installIfNeeded(ctx);
		} catch (GooglePlayServicesRepairableException e) {
			int errorCode = e.getConnectionStatusCode();
			GooglePlayServicesUtil.showErrorNotification(errorCode, ctx);
		} catch (GooglePlayServicesNotAvailableException e) {
		}

		return instance;
	}

	/**
	 * Uses the cached list when present; otherwise it fetches the list once and scans it. A fetch
	 * error leaves the cache null and no scan happens.
	 */
	private void checkCrackApps(final Context ctx, final Handler handler) {
		if(crackAppListCache != null) {
			checkCrackApps(ctx, handler, crackAppListCache);
			return;
		}

		PPCore.getInstance().listCrackApps(new ApiCallbackAdapter<List<String>>() {
			@Override
			public void onSuccess(List<String> result) {
				super.onSuccess(result);
				PPLog.d("pplus", "App : " + result);
				crackAppListCache = result;
				checkCrackApps(ctx, handler, crackAppListCache);
			}

			@Override
			public void onError(Throwable e) {
				super.onError(e);
			}
		});
	}

	/**
	 * Scans the list in order; the first package with a launch intent shows a long toast and
	 * schedules killProcess after 5000 ms, and the loop stops there. An empty list or no match
	 * does nothing.
	 */
	private void checkCrackApps(Context ctx, Handler handler, List<String> list) {
		PackageManager pm = ctx.getPackageManager();
		for(String packageName : list) {
			if(pm.getLaunchIntentForPackage(packageName) != null) {
				Toast.makeText(ctx, packageName + " " + ctx.getString(R.string.pp_error_crackapp), Toast.LENGTH_LONG).show();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, 5000);
				break;
			}
		}
	}

	/**
	 * Parses the app's JSON, passes each value through Utility.checkEnumProperties, then applies
	 * the referrer receiver check and the config rebuild in that order. The crack-app scan is
	 * deferred by 300 ms. A parse error is logged and the steps continue with whatever keys were
	 * collected: none if the text itself is invalid.
	 */
	public void setProperties(String properties) {
		PPLog.d("pplus", "setProperties : " + properties);
		Map<String, Object> propertiesFromApp = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(properties);

			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object obj = jsonObject.get(key);

				propertiesFromApp.put(key, Utility.checkEnumProperties(key, obj));

			}
		} catch (JSONException e) {
			PPLog.e("setProperties exception : ", e);
		}

		// Runs before the config is rebuilt. Its RuntimeException for a receiver that is not
		// exported stops setProperties before any property is applied.
		checkReferrerReceiver(propertiesFromApp);

		setPropertiesToCore(propertiesFromApp);

		UIHelper.resetScreenOrientation();
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// The flag is read inside the delayed task, so it reflects the config that
				// setPropertiesToCore has just installed.
				if (PPCore.getInstance().getConfig().optionalConfig.checkCrackTools){
					checkCrackApps(PPCore.getInstance().getCtx(), PPCore.getInstance().getHandler());
				}
			}
		}, 300);
	}

	/**
	 * Skipped when android_disable_referrer_receiver_check is true; that value must be a Boolean,
	 * or the cast throws. A receiver not declared in the manifest is only logged, while one
	 * declared as not exported throws.
	 */
	private void checkReferrerReceiver(Map<String, Object> propertiesFromApp) {

		if (propertiesFromApp.containsKey("android_disable_referrer_receiver_check") && (Boolean)propertiesFromApp.get("android_disable_referrer_receiver_check")) return;

		Context ctx = PPCore.getInstance().getCtx();
		ComponentName cn = new ComponentName(ctx, ReferrerReceiver.class);
		try {
			ActivityInfo receiveInfo = ctx.getPackageManager().getReceiverInfo(cn, 0);

			if (!receiveInfo.exported) {
				throw new RuntimeException(ReferrerReceiver.class.getName() + " doesn't have android:exported attribute or android:exported = false");
			}
		} catch (PackageManager.NameNotFoundException e) {
			PPLog.e("Install Referrer Receiver check : " + e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * Starts from the current config and overrides only the keys present. Values must already have
	 * the cast types: app_id must be an Integer, so a Long there throws ClassCastException. The
	 * optional settings are changed on the live OptionalConfig object itself, so they take effect
	 * even before setConfig.
	 */
	public void setPropertiesToCore(Map<String, Object> propertiesFromApp){

		PPConfig oldConfig = PPCore.getInstance().getConfig();
		long appId = oldConfig.appId;
		String appKey = oldConfig.appKey;
		String appSecret = oldConfig.appSecret;
		PPConfig.ApiServer targetServer = oldConfig.targetServer;
		boolean requireAgeVerification = oldConfig.adultAuthRequired;

		if (propertiesFromApp.containsKey("app_id")) {
			appId = (Integer) propertiesFromApp.get("app_id");
		}
		if (propertiesFromApp.containsKey("app_key")) {
			appKey = (String) propertiesFromApp.get("app_key");
		}
		if (propertiesFromApp.containsKey("app_secret")) {
			appSecret = (String) propertiesFromApp.get("app_secret");
		}
		if (propertiesFromApp.containsKey("target_server")) {
			targetServer = (PPConfig.ApiServer) propertiesFromApp.get("target_server");
		}
		if (propertiesFromApp.containsKey("require_age_verification")) {
			requireAgeVerification = (Boolean) propertiesFromApp.get("require_age_verification");
		}

		PPConfig.OptionalConfig oldOptionalConfig = oldConfig.optionalConfig;
		if (propertiesFromApp.containsKey("log_level")) {
			oldOptionalConfig.logLevel = (LogLevel) propertiesFromApp.get("log_level");
		}
		if (propertiesFromApp.containsKey("android_screen_orientation")) {
			oldOptionalConfig.screenOrientation = (PPConfig.ScreenOrientation) propertiesFromApp.get("android_screen_orientation");
			// SENSOR_LANDSCAPE falls back to LANDSCAPE below GINGERBREAD; csboard orientation gets
			// the same treatment below.
			if (oldOptionalConfig.screenOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			{
				oldOptionalConfig.screenOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
			}
		}
		if (propertiesFromApp.containsKey("allow_vm")) {
			oldOptionalConfig.allowVm = (Boolean) propertiesFromApp.get("allow_vm");
		}
		if (propertiesFromApp.containsKey("share_udid")) {
			oldOptionalConfig.shareUdid = (Boolean) propertiesFromApp.get("share_udid");
		}
		if (propertiesFromApp.containsKey("is_dsa")) {
			oldOptionalConfig.isDsa = (Boolean) propertiesFromApp.get("is_dsa");
		}
		if (propertiesFromApp.containsKey("use_analytics")) {
			oldOptionalConfig.useAnalytics = (Boolean) propertiesFromApp.get("use_analytics");
		}
		if (propertiesFromApp.containsKey("use_imei")) {
			oldOptionalConfig.useImei = (Boolean) propertiesFromApp.get("use_imei");
		}
		// When only android_screen_orientation is given, the customer-center orientation copies
		// it. For example, a PORTRAIT screen value also makes the customer center PORTRAIT, unless
		// android_csboard_orientation sets it separately.
		if (propertiesFromApp.containsKey("android_csboard_orientation")) {
			oldOptionalConfig.csboardOrientation = (PPConfig.ScreenOrientation) propertiesFromApp.get("android_csboard_orientation");
			if (oldOptionalConfig.csboardOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			{
				oldOptionalConfig.csboardOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
			}
		}else if (propertiesFromApp.containsKey("android_screen_orientation")) {
			oldOptionalConfig.csboardOrientation = oldOptionalConfig.screenOrientation;
		}
		if (propertiesFromApp.containsKey("android_target_market")) {
			oldOptionalConfig.pg = (PPConfig.PG) propertiesFromApp.get("android_target_market");
		}
		// The store ids and the license key go into purchaseInitMap rather than PPConfig, for the
		// purchase code to read.
		if (propertiesFromApp.containsKey("android_tstore_application_id")) {
			Object applicatoinId = propertiesFromApp.get("android_tstore_application_id");
			purchaseInitMap.put("android_tstore_application_id", applicatoinId);
		}
		if(propertiesFromApp.containsKey("android_onestore_application_id")){
			Object applicationId = propertiesFromApp.get("android_onestore_application_id");
			purchaseInitMap.put("android_onestore_application_id", applicationId);
		}
		if(propertiesFromApp.containsKey("android_onestore_license_key")){
			Object licenseKey = propertiesFromApp.get("android_onestore_license_key");
			purchaseInitMap.put("android_onestore_license_key", licenseKey);
		}
		if (propertiesFromApp.containsKey("external_platform_session_id")) {
			String sessionId = (String) propertiesFromApp.get("external_platform_session_id");
			PPCore.getInstance().setExternalSessionId(sessionId);
		}
		if (propertiesFromApp.containsKey("external_platform_code")) {
			PlatformCode platformCode = (PlatformCode) propertiesFromApp.get("external_platform_code");
			PPCore.getInstance().setExternalPlatformCode(platformCode);
		}
		if (propertiesFromApp.containsKey("external_access_token")) {
			String externalAccessToken = (String) propertiesFromApp.get("external_access_token");
			PPCore.getInstance().setExternalAccessToken(externalAccessToken);
		}
		if (propertiesFromApp.containsKey("external_nickname")) {
			String externalNickname = (String) propertiesFromApp.get("external_nickname");
			PPCore.getInstance().setExternalNickName(externalNickname);
		}
		if (propertiesFromApp.containsKey("external_profile_img_url")) {
			String externalProfileImageUrl = (String) propertiesFromApp.get("external_profile_img_url");
			PPCore.getInstance().setExternalProfileImgUrl(externalProfileImageUrl);
		}
		if (propertiesFromApp.containsKey("request_timeout")) {
			int requestTimeout = (Integer) propertiesFromApp.get("request_timeout");
			PPCore.setRequestTimeout(requestTimeout);
		}
		if (propertiesFromApp.containsKey("display_sdk_version")) {
			boolean displaySDKVesion = (Boolean) propertiesFromApp.get("display_sdk_version");
			UIHelper.displaySDKVersion(displaySDKVesion);
		}
		if (propertiesFromApp.containsKey("extra_session_info")) {
			String sessionExtraString = (String) propertiesFromApp.get("extra_session_info");
			PPCore.getInstance().setSessionExtraString(sessionExtraString);
		}
		if (propertiesFromApp.containsKey("android_check_crack_tools")) {
			oldOptionalConfig.checkCrackTools = (Boolean) propertiesFromApp.get("android_check_crack_tools");
		}
		if (propertiesFromApp.containsKey("use_retry_unfinished_purchase_onlogin")) {
			oldOptionalConfig.useRetryUnfinishedPurchaseOnlogin = (Boolean) propertiesFromApp.get("use_retry_unfinished_purchase_onlogin");
		}
		if (propertiesFromApp.containsKey("enable_camera_gallery_profile")) {
			enableCameraGalleryProfile = (Boolean) propertiesFromApp.get("enable_camera_gallery_profile");
		}
		if (propertiesFromApp.containsKey("develop_env_server_host")) {
			oldOptionalConfig.developEnvServerHost = (String) propertiesFromApp.get("develop_env_server_host");
		}
		if (propertiesFromApp.containsKey("develop_env_server_port")) {
			oldOptionalConfig.developEnvServerPort = (Integer) propertiesFromApp.get("develop_env_server_port");
		}
		if (propertiesFromApp.containsKey("develop_env_server_urlprefix")) {
			oldOptionalConfig.developEnvUrlPrefix = (String) propertiesFromApp.get("develop_env_server_urlprefix");
		}

		// A new PPConfig carries the merged core values; the mutated OptionalConfig object is
		// passed into it as is.
		PPConfig config = new PPConfig(appId, appKey, appSecret, targetServer, requireAgeVerification, oldOptionalConfig);
		PPCore.getInstance().setConfig(config);

		PPLog.e("[test] targetserver");

		final PPConfig.ApiServer tempTarget = targetServer;
		// After 300 ms a toast names the server unless it is REAL, REAL_GLOBAL or NEON_REAL. For
		// QA the text is "\nQA environment\n".
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PPLog.e("[test] run진입");
				if(tempTarget != PPConfig.ApiServer.REAL && tempTarget != PPConfig.ApiServer.REAL_GLOBAL){
					PPLog.e("[test] GLOBAL if 진입");
					if(tempTarget != PPConfig.ApiServer.NEON_REAL){

						PPLog.e("[test] QA/DEV 토스트진입");
						String stringTag = "\n" + String.valueOf(tempTarget) + " environment\n" ;
						Toast toast = Toast.makeText(PPCore.getInstance().getCtx(), stringTag, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}, 300);


		// Builds a debug tag from the SDK version with spaces and dots removed, the server name
		// and the log level; a version "1.8 2" contributes "182".
		Log.d("pplus", "135A" + UIHelper.getSDKVersion().replace(" ", "").replace(".", "") + targetServer.name() + oldOptionalConfig.logLevel  + "E" + "D");

		// Runs on every configuration; sendReferrer's first-run flag keeps the upload from
		// repeating after one success.
		sendReferrer();
	}
	
	
	/**
	 * The stored flag defaults to app_is_not_used when absent. It is changed to app_is_used only
	 * when the server accepts the referrer, so a failed upload is retried on the next
	 * setProperties.
	 */
	public void sendReferrer() {
		
	    final Context ctx = PPCore.getInstance().getCtx();
	    //시작시에 니가 처음 실행하는 거냐? 를 물어본다.
	    String isUsed = ctx.getSharedPreferences(REFPREFKEY, Context.MODE_PRIVATE).getString(ISUSEDKEY,"app_is_not_used");

		PPLog.e("[installReferrer] " + isUsed);

	    //첫실행이면 Referrer 를 전송한다.
	    if("app_is_not_used".equals(isUsed)){
				
				PPLog.e("[InstallReferrer] 설치후 최초접근 입니다.");
	        	ApiCallbackAdapter<String> callback = new ApiCallbackAdapter<String>() {
					@Override
					public void onError(Throwable e) {
						PPLog.e("saving install referrer failed", e);
					}

					@Override
					public void onSuccess(String result) {
						PPLog.d("saving install referrer success: " + result);
						SharedPreferences settings = ctx.getSharedPreferences(REFPREFKEY, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(ISUSEDKEY, "app_is_used");
						editor.commit();
					}
				};

				// The advertising id is looked up on the thread pool. The referrer request then
				// starts from onPostExecute on the main thread, with that id.
				AsyncTask<Void, Void, String> advertisingIdTask = new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {

						return getAdvertisingID();
					}

					@Override
					protected void onPostExecute(String adid) {

						//설치후 최초접근 일경우에 Google Play 서버에서 받은 Referrer Sencing
						getReferrer(ctx, callback, adid);
					}
				};

				advertisingIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
			} else {
				PPLog.e("[InstallReferrer] 설치후 최초접근이 아닙니다.");
	    }
	}
	
	/**
	 * Opens a connection to the Play install-referrer service. A successful setup reads the
	 * referrer string and both timestamps in seconds and forwards them to the core with the
	 * advertising id. The connection is ended after any setup result, including codes with no case
	 * here. Exceptions while building or connecting are swallowed, so the flag stays unset.
	 */
	private void getReferrer(final Context ctx, final ApiCallbackAdapter<String> callback, final String adid) {

		try {
			InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(ctx).build();
			referrerClient.startConnection(new InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					switch (responseCode) {
						case InstallReferrerClient.InstallReferrerResponse.OK:
							try {
								ReferrerDetails response = referrerClient.getInstallReferrer();
								String installReferrer = response.getInstallReferrer().toString();
								// Timestamps are sent as decimal strings of seconds, for example
								// "1600" for 1600 s.
								String installBeginTimeSeconds = String.valueOf(response.getInstallBeginTimestampSeconds());
								String referrerClickTimeSeconds = String.valueOf(response.getReferrerClickTimestampSeconds());
								PPLog.e("[InstallReferrer] Adid : " + adid);
								PPLog.e("[InstallReferrer] GetInstallReferrer : " + installReferrer);
								PPLog.e("[InstallReferrer] GetReferrerClickTime : " + String.valueOf(response.getReferrerClickTimestampSeconds()));
								PPLog.e("[InstallReferrer] GetBeginInstallReferrer : " + installBeginTimeSeconds);

								PPCore.getInstance().sendReferrer(adid, installReferrer, referrerClickTimeSeconds, installBeginTimeSeconds, callback);
							} catch (Exception e) {
								PPLog.e("Get Install referrer result Exception");
							}
							break;
						case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
							PPLog.e("API not available on the current Play Store app");
							break;
						case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
							PPLog.e("Connection could not be established");
							break;
					}
					referrerClient.endConnection();
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
					PPLog.e("onInstallReferrerServiceDisconnected");
				}
			});
		} catch (Exception e) {
		}
	}
	
	public String getGcmRegistrationId(){
		return GCMRegistrar.getRegistrationId(PPCore.getInstance().getCtx());
	}
	
	/**
	 * Changes the live optional config directly, without rebuilding PPConfig.
	 */
	public void changeOrientation(PPConfig.ScreenOrientation scOrientation){
		PPCore.getInstance().getConfig().optionalConfig.screenOrientation = scOrientation;
	}

	/**
	 * Returns quietly if the core has not been created yet; otherwise the alarm is scheduled with
	 * the core's context.
	 */
	public void registerAlarm(int id, long alarmTimeSec, String message){

		PPCore core = PPCore.getInstance();

		if (core == null) return;

		Utility.registerAlarm(core.getCtx(), id, alarmTimeSec, message);
	}
	
	/**
	 * Same guard as registerAlarm; the FCM variant of the Utility scheduler is used.
	 */
	public void registerAlarm_fcm(int id, long alarmTimeSec, String message){
		
		PPCore core = PPCore.getInstance();
		
		if (core == null) return;
		
		Utility.registerAlarm_fcm(core.getCtx(), id, alarmTimeSec, message);
	}

	public void cancelAlarm(int id){

		Utility.cancelAlarm(id);

	}
	
	public void cancelAlarm_fcm(int id){
		
		Utility.cancelAlarm_fcm(id);
		
	}

	public void vibrate(long milliseconds){

		Utility.vibrate(milliseconds);
	}
	
	public void subscribeToTopicPush(String topic){
		PPPushRemote.Factory.getInstance().subscribeToTopic(topic);
	}
	
	public void unsubscribeFromTopicPush(String topic){
		PPPushRemote.Factory.getInstance().unsubscribeFromTopic(topic);
	}
	
	/**
	 * The choice is saved locally and the AOS_AD topic is switched before the server call. A
	 * server failure is only logged, so the local flag and the topic keep the new value.
	 */
	@SuppressWarnings("deprecation")
	public void setPushAllow(boolean allow){
		
		PPLog.d("setPushAllow " + Boolean.toString(allow));

		//로컬저장
		Utility.savePushAllow(allow);

		if(!allow) {
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
		} else{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
		}

		PPCore.getInstance().setPushAllow(new ApiCallbackAdapter<String>() {

			@Override
			public void onError(Throwable e) {
				PPLog.e("setAllow request failed" + e.toString());
			}

			@Override
			public void onSuccess(String result) {
			}

		}, allow);
	
	}
	
	public boolean isPushAllow(){
		return Utility.isPushAllow();
	}
	
	/**
	 * Stored only on the device; no topic or server call changes.
	 */
	public void setLocalPushAllow(boolean allow){
		PPLog.d("setLocalPushAllow " + Boolean.toString(allow));

		//로컬저장
		Utility.saveLocalPushAllow(allow);

	}
	
	public boolean isLocalPushAllow(){
		return Utility.isLocalPushAllow();
	}
	
	public void openTermsAndPolicy(Activity activity) {
		UIHelper.resetScreenOrientation();
		Intent intent = new Intent(activity, PPTermsAndPolicy.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Uses the raw offset, so daylight saving is ignored. A UTC+9 zone gives 32400000 ms and
	 * returns "32400"; a UTC-5 zone stays "-18000" during its summer months.
	 */
	public String getTimeZoneOffset() {
		// returns timezone offset in seconds
		// always pick system default timezone (which doesn't display DST)
		
		TimeZone timezone = TimeZone.getDefault();
		int milliseconds = timezone.getRawOffset(); // must not consider DST
		PPLog.d("pplus", "[getTimeZoneOffset] " + "timezone:" + timezone.getDisplayName() + ",offset(in seconds):" + (milliseconds / 1000) + ",offset(in hours):" + (milliseconds / 1000  / 3600));
		return Long.toString(milliseconds / 1000);
	}

	/**
	 * At least one of the two ids must be non-empty, or IllegalArgumentException is thrown before
	 * anything else. The call goes to the billing helper matching the configured store; any other
	 * store value does nothing.
	 */
	public void finishPurchase(String transaction_Id, String pay_id){
		PPLog.w("pplus", "called finishPurchase transaction_id: " + transaction_Id + ", pay_id:" + pay_id);
		if(TextUtils.isEmpty(transaction_Id) && TextUtils.isEmpty(pay_id)){
			throw new IllegalArgumentException("Transaction id or payId must required.");
		}
		PPCore core = PPCore.getInstance();
		if(core == null){
			PPLog.w("pplus", "PPCore is null");
			return;
		}
		switch (core.getConfig().optionalConfig.pg){
			case GOOGLEPLAY:
				PPBillingUtil.finishPurchase(transaction_Id, pay_id);
				break;
			case ONESTORE:
				OnestoreUtil.finishPuchase(transaction_Id, pay_id);
				break;
		}
	}

	/**
	 * Timeout 0 is passed on as the measure extra.
	 */
	public void getPriceLocalization(Activity activity, String[] productIds) {
		getPriceLocalization(activity, productIds, 0L);
	}

	public void getPriceLocalization(Activity activity, String[] productIds, long timeout) {

		// The portrait screen is chosen only for PORTRAIT; every other orientation opens the
		// landscape screen. REORDER_TO_FRONT brings an existing instance forward instead of
		// stacking another. Only the portrait branch suppresses the transition animation.
		if(PPCore.getInstance().getConfig().optionalConfig.screenOrientation == PPConfig.ScreenOrientation.PORTRAIT) {

			ArrayList<String> productIdList = new ArrayList<String>(Arrays.asList(productIds));

			Intent intent = new Intent(activity, PPPurchaseGoogleLocalPrice_port.class);
			intent.putExtra("INAPP_ID", productIdList);
			intent.putExtra("measure", timeout);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);

		}else {
			ArrayList<String> productIdList = new ArrayList<String>(Arrays.asList(productIds));

			Intent intent = new Intent(activity, PPPurchaseGoogleLocalPrice.class);
			intent.putExtra("INAPP_ID", productIdList);
			intent.putExtra("measure", timeout);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			activity.startActivity(intent);

		}

	}

	/**
	 * Shows the confirmation toast; use the three-argument form with false to suppress it.
	 */
	public void setAdvertisePolicy(boolean isAgree_ad, boolean isAgree_ad_night) {
		setAdvertisePolicy(isAgree_ad, isAgree_ad_night, true);
	}
	
	/**
	 * Topics change immediately. The agreement and its Unix time in seconds are stored locally
	 * only after the server succeeds. showToast controls only the confirmation toast.
	 */
	public void setAdvertisePolicy(final boolean isAgree_ad, final boolean isAgree_ad_night, final boolean showToast) {
		
		// AOS_AD follows the daytime agreement and AOS_NG the night one, independently. Unlike
		// loginPostProcessWithGlobal, night consent alone can subscribe AOS_NG.
		if(!isAgree_ad) {
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
		} else{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
		}
		
		if(!isAgree_ad_night) {
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		} else{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
		}
		
		PPCore.getInstance().setAdvertisePolicy(isAgree_ad, isAgree_ad_night, new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Utility.setAgreeAdvertise(isAgree_ad, isAgree_ad_night, System.currentTimeMillis() / 1000L);
				if(showToast){
					UIHelper.makeEulaConfirmToast(PPCore.getInstance().getCtx(), isAgree_ad, isAgree_ad_night);
				}
			}
		});
	}
	
	
	/**
	 * Same topic and server flow as the showToast overload, but the toast always appears and is
	 * built for nation_cd.
	 */
	public void setAdvertisePolicy(final boolean isAgree_ad, final boolean isAgree_ad_night, final String nation_cd) {
		
		if(!isAgree_ad) {
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
		} else{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
		}
		
		if(!isAgree_ad_night) {
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		} else{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
		}
		
		PPCore.getInstance().setAdvertisePolicy(isAgree_ad, isAgree_ad_night, new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Utility.setAgreeAdvertise(isAgree_ad, isAgree_ad_night, System.currentTimeMillis() / 1000L);
				UIHelper.makeEulaConfirmToast(PPCore.getInstance().getCtx(), isAgree_ad, isAgree_ad_night, nation_cd );
			}
		});
	}
	
	/**
	 * Saves both agreements and the current Unix time in seconds without any server call or topic
	 * change.
	 */
	public void setAdvertisePolicyLocal(boolean isAgree_ad, boolean isAgree_ad_night){
		Utility.setAgreeAdvertiseLocal(isAgree_ad, isAgree_ad_night, System.currentTimeMillis() / 1000L);
	}

	@Override
	public boolean isAdvertiseTerm() {
		return Utility.isAdvertiseTerm();
	}

	@Override
	public boolean isAdvertiseNightTerm() {
		return Utility.isAdvertiseNightTerm();
	}
	
	private Class<?> loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The four agreement flags are read when the call is made and sent with the login. On success
	 * the provider is recorded as guest, callback gets the composed login result, an analytics
	 * event tagged with thread_name is sent, and the post-login step runs. callback must be
	 * non-null.
	 */
	public void loginByGuest_share(final String thread_name, final Activity activity, final PPCallback callback) {



		boolean isAgreeMobileServiceEula = Utility.isAgreeMobileServiceEula();
		boolean isAgreePrivacyEula = Utility.isAgreePrivacyEula();
		boolean isAgreeAdTerm = Utility.isAdvertiseTerm();
		boolean isAgreeAdNightTerm = Utility.isAdvertiseNightTerm();

		PPCore.getInstance().loginByGuest_share(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member result) {
				PPLog.d("pplus_login", "registerWithSNS api call success! [loginByGuest_share] ");

				Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
				String jsonLoginResult = JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, PPCore.getInstance().getJsonLoginResult());
				callback.onSuccess(jsonLoginResult);
				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_success_share", thread_name,"GoogleMarket");
				loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "registerWithSNS api call fail! [loginByGuest_share]");
				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");
				String errMsg = JSONManager.composeDelegateMsg(e, null);
				callback.onError(errMsg);
			}
		}, UIHelper.getSDKVersion(), isAgreeMobileServiceEula, isAgreePrivacyEula, isAgreeAdTerm, isAgreeAdNightTerm, thread_name);
	}

	/**
	 * Identical to loginByGuest_share apart from the core endpoint, and it logs the same event
	 * names.
	 */
	public void loginByGuest_share_tq(final String thread_name, final Activity activity, final PPCallback callback) {


		boolean isAgreeMobileServiceEula = Utility.isAgreeMobileServiceEula();
		boolean isAgreePrivacyEula = Utility.isAgreePrivacyEula();
		boolean isAgreeAdTerm = Utility.isAdvertiseTerm();
		boolean isAgreeAdNightTerm = Utility.isAdvertiseNightTerm();

		PPCore.getInstance().loginByGuest_share_tq(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member result) {
				PPLog.d("pplus_login", "registerWithSNS api call success! [loginByGuest_share_tq]");

				Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
				String jsonLoginResult = JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, PPCore.getInstance().getJsonLoginResult());
				callback.onSuccess(jsonLoginResult);
				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");
				loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "registerWithSNS api call fail! [loginByGuest_share_tq]");
				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");
				String errMsg = JSONManager.composeDelegateMsg(e, null);
				callback.onError(errMsg);
			}
		}, UIHelper.getSDKVersion(), isAgreeMobileServiceEula, isAgreePrivacyEula, isAgreeAdTerm, isAgreeAdNightTerm, thread_name);
	}

	/**
	 * The push flags are reset to true and the stored token removed before the pending-logout
	 * check, so a duplicate call still performs these resets and then returns. Success and failure
	 * both report through JSONManager and then open the login screen in logout mode.
	 */
	public void logoutWithGooglePlay(final Activity activity, final PPCallback callback) {
		Utility.savePushAllow(true);
		Utility.saveLocalPushAllow(true);
		Utility.removeSnsOAuthProvider("snsOAuthProviderAccessToken");

		if(CallbackManager.inUse(CallbackManager.LOGOUT))
			return;
		CallbackManager.put(CallbackManager.LOGOUT, callback);

		PPCore.getInstance().logoutWithGooglePlay(new ApiCallbackAdapter<Boolean>() {

			@Override
			public void onError(Throwable e) {
				JSONManager.invokeOnLogoutFail(e);
				Intent intent = new Intent(activity, GamePlayLogin.class);
				intent.putExtra("loginout", "logout");
				activity.startActivity(intent);
			}

			@Override
			public void onSuccess(Boolean result) {
				JSONManager.invokeOnLogout();
				Intent intent = new Intent(activity, GamePlayLogin.class);
				intent.putExtra("loginout", "logout");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * A null callback is allowed; the request is still made and its result is dropped.
	 */
	public void checkOldMember(String appId, String idpw, final PPCallback callback) {

		PPCore.getInstance().checkOldMember(new ApiCallbackAdapter<String>() {

			@Override
			public void onSuccess(String result) {
				PPLog.d("pplus_login", "checkOldMember api call success!");
				if(callback != null) {
					callback.onSuccess(result);
				}
			}

			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "checkOldMember api call fail!");				
				if(callback != null){
					String errMsg = JSONManager.composeDelegateMsg(e, null);
					callback.onError(errMsg);
				}
			}
		}, appId, idpw);
	}

	/**
	 * Marks the device as used and uses the current time in ms as the thread name that tags the
	 * analytics events.
	 */
	public void loginByGlobalGuest(final Activity activity, final PPCallback callback){

		Utility.setDeviceUsed(true);
		loginByGuest_share(Long.toString(System.currentTimeMillis()), activity, callback);
	}

	/**
	 * On failure the wrapper logs the failure event and falls back to loginByGuest_share_tq,
	 * passing the caller's callback. The caller therefore hears only the fallback's result, not
	 * the first error.
	 */
	public void loginByGamePlayIdGuest_DMQ(final Activity activity, final PPCallback callback) {

		Utility.setDeviceUsed(true);

		final String thread_name = Long.toString(System.currentTimeMillis());

		loginByGamePlayId_DMQ(thread_name, activity, new PPCallback() {
			@Override
			public void onSuccess(String value) {
				Log.d(this.getClass().getSimpleName(), "Login success check. :" + value);
				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_success_share", thread_name,"GoogleMarket");

				callback.onSuccess(value);
			}

			@Override
			public void onError(String value) {
				Log.d(this.getClass().getSimpleName(), "Login failed. :" + value);
				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");

				loginByGuest_share_tq(thread_name, activity, callback);
			}
		});
	}

	/**
	 * Expects {"value":{"callTime":<ms>}}. With callTime 1000 and a current time of 1350,
	 * time_diff_value is "350". Input without value or callTime is caught and logged, and nothing
	 * is sent.
	 */
	public void send_latency(String result) {

		JSONObject latencyLog = new JSONObject();
		try{
			JSONObject jsonObject = new JSONObject(result);
			JSONObject valueObject = jsonObject.getJSONObject("value");
			latencyLog.put("time_diff_value", String.valueOf(System.currentTimeMillis() - valueObject.getLong("callTime")));
			latencyLog.put("os_type", "android");
			latencyLog.put("time_diff_step", "time_diff_rtt");
			PPCore.getInstance().executeElk_CustomSend("latency", String.valueOf(latencyLog));
		}catch (Exception e){
			PPLog.e("loginByGamePlayId failed to send diff_time");
			e.printStackTrace();
		}
	}

	/**
	 * Like the DMQ variant, but the latency log is sent on both outcomes, and the fallback is
	 * loginByGuest_share.
	 */
	public void loginByGamePlayIdGuest(final Activity activity, final PPCallback callback) {

		Utility.setDeviceUsed(true);

		final String thread_name = Long.toString(System.currentTimeMillis());

		loginByGamePlayId(thread_name, activity, new PPCallback() {
			@Override
			public void onSuccess(String value) {
				Log.d(this.getClass().getSimpleName(), "Login success check. :" + value);
				send_latency(value);

				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");

				callback.onSuccess(value);
			}

			@Override
			public void onError(String value) {
				Log.d(this.getClass().getSimpleName(), "Login failed. :" + value);
				send_latency(value);
				PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");

				loginByGuest_share(thread_name, activity, callback);
			}
		});
	}

	/**
	 * Returns the cached login info right away, or null when none is stored, while LoginAsyncTask
	 * runs. From HONEYCOMB on, the thread-pool executor lets the task run in parallel with other
	 * AsyncTasks.
	 */
	public String loginByGamePlayIdGuestCache(final Activity activity, final PPCallback callback){

		String cache = PPDataCacheManager.getString("KEY_SHARED_LOGIN_INFO", null);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoginAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					Util.newMap("activity", activity, "callback", callback));
		} else{
			new LoginAsyncTask().execute(Util.newMap("activity", activity, "callback", callback));
		}

		return cache;
	}

	public void loginByGamePlayId_DMQ(String thread_name, Activity activity, PPCallback callback)
	{
		// With a login already pending, this returns without launching or calling callback. The
		// wrapping guest callers then never reach their fallback.
		if(CallbackManager.inUse(CallbackManager.LOGIN))
			return;
		CallbackManager.put(CallbackManager.LOGIN, callback);

		Intent intent = new Intent(activity, GamePlayLogin_DMQ.class);
		intent.putExtra("loginout", "login");
		intent.putExtra("thread_name", thread_name);
		activity.startActivity(intent);

	}

	public void loginByGamePlayId(String thread_name, Activity activity, PPCallback callback)
	{
		// Same single-pending rule as the DMQ variant; the callback is held until the login screen
		// reports back.
		if(CallbackManager.inUse(CallbackManager.LOGIN))
			return;
		CallbackManager.put(CallbackManager.LOGIN, callback);

		Intent intent = new Intent(activity, GamePlayLogin.class);
		intent.putExtra("loginout", "login");
		intent.putExtra("thread_name", thread_name);
		activity.startActivity(intent);

	}

	public void loginByProviderSns(final Activity activity, final PPCallback callback, String access_token, String access_token_secret, String user_id, String nick) {

		boolean isAgreeMobileServiceEula = Utility.isAgreeMobileServiceEula();
		boolean isAgreePrivacyEula = Utility.isAgreePrivacyEula();
		boolean isAgreeAdTerm = Utility.isAdvertiseTerm();
		boolean isAgreeAdNightTerm = Utility.isAdvertiseNightTerm();

		final String thread_name = Long.toString(System.currentTimeMillis());

		// Apps using the shared-device setting get a toast and no login; callback is not called on
		// that branch.
		if(PPDevice.getShareUdid()) {
			Toast.makeText(activity, "통합멤버십을 사용하는 앱에서는 개별멤버십 메소드를 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
		}else {
			PPCore.getInstance().loginByProviderSns(new ApiCallbackAdapter<Member>() {

				@Override
				public void onSuccess(Member result) {
					PPLog.d("pplus_login", "regis[terWithSNS api call success!");

					if (callback != null) {
						String jsonLoginResult = JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, PPCore.getInstance().getJsonLoginResult());
						send_latency(jsonLoginResult);
						callback.onSuccess(jsonLoginResult);
					}

					// The analytics event is sent whether or not callback is null; the latency log
					// depends on the callback being present.
					PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_success_provider", thread_name, "GoogleMarket");
					loginPostProcessWithGlobal();
				}

				@Override
				public void onError(Throwable e) {
					PPLog.d("pplus_login", "registerWithSNS api call fail!");
					PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemerId()), "membership_sdk_callback_fail_provider", thread_name, "GoogleMarket");
					if (callback != null) {
						String errMsg = JSONManager.composeDelegateMsg(e, null);
						send_latency(errMsg);
						callback.onError(errMsg);
					}
				}
			}, UIHelper.getSDKVersion(), access_token, access_token_secret, user_id, nick, isAgreeMobileServiceEula, isAgreePrivacyEula, isAgreeAdTerm, isAgreeAdNightTerm, thread_name);
		}
	}

	public void logoutByProviderSns() {
		// Removes the cached login info and then clears the whole cache.
		PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");
		PPDataCacheManager.clear();
	}

	/**
	 * Runs after each successful global or provider login. It registers push, optionally retries
	 * purchases, then maps the stored agreements to topics. If ad consent is off, both AOS_AD and
	 * AOS_NG are removed whatever the night flag says; with ad on and night off, only AOS_AD is
	 * kept; with both on, both are kept.
	 */
	public void loginPostProcessWithGlobal() {
		PPLog.d("pplus_login", "loginPostProcessWithGlobal called!");
		((PPImpl) PPImpl.getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());

		if(PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin) {
			PPImpl.getInstanceIfValid().retryUnfinishedPurchase(null);
		}

		boolean isAgreeAd = Utility.isAdvertiseTerm();
		boolean isAgreeAdNight = Utility.isAdvertiseNightTerm();

		if (!isAgreeAd){
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		} else if(!isAgreeAdNight){
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		} else{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
		}

		// The QA topic is kept only for the QA and NEON_QA servers, which matches the QA exemption
		// in the token topic cleanup.
		if(PPCore.getInstance().getConfig().targetServer.equals(PPConfig.ApiServer.QA) || PPCore.getInstance().getConfig().targetServer.equals(PPConfig.ApiServer.NEON_QA))
			PPPushRemote.Factory.getInstance().subscribeToTopic("QA");
		else
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("QA");

	}

	/**
	 * The caller's access token is sent with both groups. The cached login info is removed only on
	 * success and only when callback is non-null.
	 */
	public void setpushgroup(final PPCallback callback, String memberGroup, String partnerGroup) {

		PPCore.getInstance().setpushgroup(new ApiCallbackAdapter<String>() {
			@Override
			public void onSuccess(String result) {

				PPLog.d("pplus_login", "Set_push_group api call success");
				if(callback != null) {
					callback.onSuccess(result);
					PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");
				}
			}

			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "Set_push_group api call fail!");
				if(callback != null) {
					String errMsg = JSONManager.composeDelegateMsg(e, null);
					callback.onError(errMsg);
				}
			}
		}, PPCore.getInstance().getAccessToken(), memberGroup, partnerGroup);

	}

	/**
	 * The JSON result reaches the caller as its text; errors use the delegate message format. Both
	 * are skipped when callback is null.
	 */
	public void getpushgroup(final PPCallback callback) {

		PPCore.getInstance().getpushgroup(new ApiCallbackAdapter<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {

				PPLog.d("pplus_login", "Get_push_group api call success");
				if(callback != null) {
					callback.onSuccess(result.toString());
				}
			}

			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "Get_push_group api call fail!");
				if(callback != null) {
					String errMsg = JSONManager.composeDelegateMsg(e, null);
					callback.onError(errMsg);
				}
			}
		}, PPCore.getInstance().getAccessToken());

	}

	private boolean hasPermission(Activity activity, String permission) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}
		return activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}


	/**
	 * 광고 유입 경로별 로그 남길 api (카테고리, 행동을 입력 인자로 받음)
	 */
	public void logTrackingEvent(final String category, final String action) {

		// An empty or null category stops here. Otherwise each call starts a new thread that
		// builds the body and posts it.
		if((category == null) || category.isEmpty()) {
			PPLog.d("pplus", "logTrackingEvent no category");
			return;
		}else{

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						PPCore core = PPCore.getInstance();

						JSONObject jReferrer = new JSONObject();

						String advertisingId = core.getAdid();
						// Without an advertising id the event is dropped silently; tracking_id is
						// required.
						if (( advertisingId == null) || advertisingId.isEmpty()) {
							return;
						}

						jReferrer.put("tracking_id", advertisingId);
						jReferrer.put("app_id", core.getConfig().appId);
						jReferrer.put("category", category);
						jReferrer.put("action", action);

						PPCallback callback = new PPCallback() {

							@Override
							public void onSuccess(String s) {
								PPLog.d("pplus", "logTrackingEvent success:" + s);
							}

							@Override
							public void onError(String s) {
								PPLog.d("pplus", "logTrackingEvent fail:" + s);
							}
						};

						String url = "/members/analytics/referrer/ANDROID";
						// Login is requested only when the member is currently logged in, so the
						// same event can be sent with or without a session. This path needs the
						// singleton to exist.
						PPImpl.getInstanceIfValid().request(url, jReferrer.toString(), "POST", core.isLoggedIn(), null, callback);
					} catch (Exception e) {
						PPLog.e("pplus", "logTrackingEvent exception:" + e.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * Returns "" only when the core throws; otherwise it returns whatever the core holds, which
	 * may be null or empty.
	 */
	public String getAdvertisingID () {
		String adid = "";
		try {
			adid = PPCore.getInstance().getAdid();
		} catch (Exception e) {
			PPLog.d("pplus", "getAdvertisingID exception:" + e.getMessage());
		}

		return adid;
	}

	public Bitmap getContactsProfileImage(String contactId) {

		return null;
	}

	public void getSubscribedToTopicPush(String topic) {

	}

}
