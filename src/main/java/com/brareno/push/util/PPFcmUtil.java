/*
 * Fetches or deletes the Firebase Cloud Messaging token for the sender id read from the app's
 * string resources. Both public methods run the same gate in the same order: the Play services
 * check, then non-empty google_app_id and gcm_defaultSenderId strings, then FirebaseApp
 * initialisation if needed, and only then a FirebaseInstanceId call with that sender id and the
 * "FCM" scope. Failures are logged and never thrown, and getFcmToken signals them by returning
 * null.
 */
package com.brareno.push.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.ui.PPAppUtil;

public class PPFcmUtil {

	private static PPLogger logger = PPLoggerManager.getLogger(PPFcmUtil.class);


	/**
	 * The token call blocks, hence the worker-thread annotation; callers must treat null as "no
	 * token", since every failed check and any exception end in a null return.
	 */
	@WorkerThread
	public static String getFcmToken(Context context) {
		try {
			if (!checkPlayServices(context)) {
				logger.e("Firebase error, Google Play service is not available.");
				return null;
			}
			// google_app_id is only checked for presence here and not used further; initializeApp
			// reads the Firebase options from resources on its own.
			String google_app_id = PPAppUtil.getString(context, "google_app_id");
			if (TextUtils.isEmpty(google_app_id)) {
				logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
				return null;
			}
			String gcm_defaultSenderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
			if (TextUtils.isEmpty(gcm_defaultSenderId)) {
				logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
				return null;
			}
			// Initialising only when no FirebaseApp exists avoids a second initialisation of the
			// default app, which Firebase rejects; FirebaseInstanceId.getInstance() below needs
			// that default app.
			if (FirebaseApp.getApps(context).isEmpty()) {
				FirebaseApp.initializeApp(context);
			}
			return FirebaseInstanceId.getInstance().getToken(gcm_defaultSenderId, "FCM");

		} catch (Exception e) {
			logger.e("Failed to complete fcm token", e);
		}
		return null;
	}

	/**
	 * Runs the same checks as getFcmToken but returns nothing, so a skipped or failed delete is
	 * visible only in the log.
	 */
	@WorkerThread
	public static void deleteFcmToken(Context context) {
		try {
			if (!checkPlayServices(context)) {
				logger.e("Firebase error, Google Play service is not available.");
				return;
			}
			String google_app_id = PPAppUtil.getString(context, "google_app_id");
			if (TextUtils.isEmpty(google_app_id)) {
				logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
				return;
			}
			String gcm_defaultSenderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
			if (TextUtils.isEmpty(gcm_defaultSenderId)) {
				logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
				return;
			}
			if (FirebaseApp.getApps(context).isEmpty()) {
				FirebaseApp.initializeApp(context);
			}
			// the token was issued for the sender id, so it is deleted for the same entity
			FirebaseInstanceId.getInstance().deleteToken(gcm_defaultSenderId, "FCM");
		} catch (Exception e) {
			logger.e("Failed to delete gcm token", e);
		}
	}

	private static boolean checkPlayServices(Context context) {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int resultCode = api.isGooglePlayServicesAvailable(context);
		// A user-resolvable code, such as Play services needing an update, is only warned about
		// and still returns true, so the token call is attempted and any resulting failure lands
		// in the callers' catch blocks.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (api.isUserResolvableError(resultCode)) {
				logger.w("checkPlayService, resultCode : %d", resultCode);
				return true;
			}
			logger.e("checkPlayService, This device is not supported.");
			return false;
		}
		return true;
	}
}
