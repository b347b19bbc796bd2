// Stand-in for the Play Install Referrer library's InstallReferrerClient: the "Play Store" answers
// with the referrer that a run sets (setReferrer; empty by default), or SERVICE_UNAVAILABLE after
// setAvailable(false). The setup result arrives on the main thread, as from the real service.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
	public static final class InstallReferrerResponse {
		public static final int OK = 0;
		public static final int SERVICE_UNAVAILABLE = 1;
		public static final int FEATURE_NOT_SUPPORTED = 2;
	}

	private static volatile ReferrerDetails storeReferrer = new ReferrerDetails("", 0, 0);
	private static volatile boolean available = true;

	/** What the stand-in Play Store reports for this install. */
	public static void setReferrer(String referrer, long clickTimeSeconds, long installBeginSeconds) {
		storeReferrer = new ReferrerDetails(referrer, clickTimeSeconds, installBeginSeconds);
	}

	public static void setAvailable(boolean isAvailable) {
		available = isAvailable;
	}

	private boolean connected;

	private InstallReferrerClient() {
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		public InstallReferrerClient build() {
			return new InstallReferrerClient();
		}
	}

	public void startConnection(final InstallReferrerStateListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = available;
				listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
			}
		});
	}

	public void endConnection() {
		connected = false;
	}

	public ReferrerDetails getInstallReferrer() throws RemoteException {
		if (!connected) {
			throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
		}
		return storeReferrer;
	}
}
