// Stand-in for Firebase's com.google.firebase.FirebaseApp: the default app, made from the
// google_app_id string resource (as the Firebase build plugin would provide it).
package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
	private static final List<FirebaseApp> apps = new ArrayList<FirebaseApp>();

	private final Context applicationContext;

	private FirebaseApp(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	public static List<FirebaseApp> getApps(Context context) {
		synchronized (apps) {
			return new ArrayList<FirebaseApp>(apps);
		}
	}

	/** Returns the existing default app, or null when google_app_id is missing. */
	public static FirebaseApp initializeApp(Context context) {
		synchronized (apps) {
			if (!apps.isEmpty()) {
				return apps.get(0);
			}
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			int id = app.getResources().getIdentifier("google_app_id", "string", app.getPackageName());
			if (id == 0 || TextUtils.isEmpty(app.getString(id))) {
				return null;
			}
			FirebaseApp firebaseApp = new FirebaseApp(app);
			apps.add(firebaseApp);
			return firebaseApp;
		}
	}

	public static FirebaseApp getInstance() {
		synchronized (apps) {
			if (apps.isEmpty()) {
				throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
			}
			return apps.get(0);
		}
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
