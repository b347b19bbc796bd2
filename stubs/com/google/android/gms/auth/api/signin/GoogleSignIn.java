// Stand-in for Google Play services' Google sign-in entry point (games sign-in), used by the
// SDK's game-play login screen. The device is signed in only while a run has set a player
// (setSignedInPlayer); otherwise there is no signed-in account and sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public final class GoogleSignIn {
	static volatile GoogleSignInAccount account;

	private GoogleSignIn() {}

	/** Stand-in switch for tests and runs: signs the device in as this player, or out with null. */
	public static void setSignedInPlayer(String playerId, String displayName) {
		account = playerId == null ? null : new GoogleSignInAccount(playerId, displayName, UUID.randomUUID().toString());
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return account;
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}
}
