// Stand-in for Google Play services' signed-in account (see GoogleSignIn): the player's id,
// name and a server auth code made on the device at sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String id, displayName, serverAuthCode;

	GoogleSignInAccount(String id, String displayName, String serverAuthCode) {
		this.id = id;
		this.displayName = displayName;
		this.serverAuthCode = serverAuthCode;
	}

	public String getId() { return id; }

	public String getDisplayName() { return displayName; }

	public String getServerAuthCode() { return serverAuthCode; }
}
