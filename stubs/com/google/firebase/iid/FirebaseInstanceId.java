// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: tokens are made on the
// device (random instance id + random part), one per sender and scope, kept in the app's
// preferences until deleteToken.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private final SharedPreferences prefs;
	private final SecureRandom random = new SecureRandom();

	private FirebaseInstanceId(FirebaseApp app) {
		prefs = app.getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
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
}
