// Stand-in for Google Play services' ProviderInstaller, which makes sure an up-to-date TLS
// provider is installed. Here the platform's own provider serves; this checks that Play services
// and a TLS implementation are usable.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class ProviderInstaller {

	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int code = api.isGooglePlayServicesAvailable(context);
		if (code != ConnectionResult.SUCCESS) {
			if (api.isUserResolvableError(code)) {
				throw new GooglePlayServicesRepairableException(code, "Google Play services not available");
			}
			throw new GooglePlayServicesNotAvailableException(code);
		}
		try {
			SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
		}
	}
}
