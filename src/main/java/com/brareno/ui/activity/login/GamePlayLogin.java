package com.brareno.ui.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.PPException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Google Play games sign-in screen (extras "loginout": "login"/"logout", "thread_name").
 * Login: the signed-in player logs in on the platform and PPImpl.callDelegateLoginSuccess runs the
 * post-login steps and hands the login JSON to the pending LOGIN callback, or to the delegate when
 * none is held; when there is no signed-in player or the platform login fails, callDelegateLoginFail
 * hands on the error JSON the same way, and PPImpl's caller may fall back to guest login.
 * Logout: signs out of Google Play.
 */
public class GamePlayLogin extends Activity {
	static final String PROVIDER = "googleplay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ("logout".equals(getIntent().getStringExtra("loginout"))) {
			GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
			finish();
			return;
		}
		setContentView(new ProgressBar(this));

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account == null) {
			finish();
			((PPImpl) PPImpl.getInstanceIfValid()).callDelegateLoginFail(new PPException("Google Play games sign-in failed"));
			return;
		}
		loginByPlayer(account, getIntent().getStringExtra("thread_name"));
	}

	private void loginByPlayer(final GoogleSignInAccount account, String threadName) {
		PPCore.getInstance().loginByProviderSns(new ApiCallbackAdapter<Member>() {
			@Override
			public void onSuccess(Member result) {
				Utility.setSnsOAuthProvider("snsOAuthProvider", PROVIDER);
				Utility.setSnsOAuthProvider("snsOAuthProviderAccessToken", account.getServerAuthCode());
				finish();
				((PPImpl) PPImpl.getInstanceIfValid()).callDelegateLoginSuccess();
			}

			@Override
			public void onError(Throwable e) {
				finish();
				((PPImpl) PPImpl.getInstanceIfValid()).callDelegateLoginFail(e);
			}
		}, UIHelper.getSDKVersion(), account.getServerAuthCode(), "", account.getId(), account.getDisplayName(),
				Utility.isAgreeMobileServiceEula(), Utility.isAgreePrivacyEula(), Utility.isAdvertiseTerm(), Utility.isAdvertiseNightTerm(), threadName);
	}
}
