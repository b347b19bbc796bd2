// Stand-in for Google Play services' sign-in client (see GoogleSignIn); signing out forgets the
// signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
	GoogleSignInClient() {}

	public void signOut() {
		GoogleSignIn.account = null;
	}
}
