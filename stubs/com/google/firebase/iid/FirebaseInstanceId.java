// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: tokens are made on the
// device (random instance id + random part), one per sender and scope, kept in the app's
// preferences until deleteToken. A new token is handed to the app's messaging service
// (onNewToken), as FCM does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private final Context context;
	private final SharedPreferences prefs;
	private final SecureRandom random = new SecureRandom();

	private FirebaseInstanceId(FirebaseApp app) {
		context = app.getApplicationContext();
		prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
	}

	/** Needs the default FirebaseApp (IllegalStateException otherwise). */
	public static synchronized FirebaseInstanceId getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null) {
			instance = new FirebaseInstanceId(app);
		}
		return instance;
	}

	/** Blocking, so not allowed on the main thread. */
	public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
		checkThread();
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = instanceId() + ":APA91b" + randomString(100);
			prefs.edit().putString(key, token).commit();
			deliverNewToken(token);
		}
		return token;
	}

	public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
		checkThread();
		prefs.edit().remove("token|" + authorizedEntity + "|" + scope).commit();
	}

	private String instanceId() {
		String id = prefs.getString("iid", null);
		if (id == null) {
			id = randomString(11);
			prefs.edit().putString("iid", id).commit();
		}
		return id;
	}

	private String randomString(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, length);
	}

	private static void checkThread() throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException("MAIN_THREAD");
		}
	}

	private void deliverNewToken(String token) {
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			return;
		}
		intent.setAction(FirebaseMessagingService.ACTION_NEW_TOKEN)
				.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name)
				.putExtra("token", token);
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// background start not allowed: the token is still returned to the caller
		}
	}
}
