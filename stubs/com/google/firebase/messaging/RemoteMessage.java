// Stand-in for Firebase's RemoteMessage: one FCM message as delivered in the service's intent extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle != null ? bundle : new Bundle();
	}

	/** The data payload: every string extra except FCM's own (google.*, gcm.*, from, message_type, collapse_key). */
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
					&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}
}
