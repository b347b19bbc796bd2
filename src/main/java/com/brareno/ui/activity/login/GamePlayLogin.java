package com.brareno.ui.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.PPException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Google Play games sign-in screen (extras "loginout": "login"/"logout", "thread_name").
 * Login: the signed-in player logs in on the platform and the pending LOGIN callback gets the
 * login JSON; when there is no signed-in player or the platform login fails, the callback gets
 * the error JSON and PPImpl's caller falls back to guest login. Logout: signs out of Google Play.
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
			done(false, JSONManager.composeDelegateMsg(new PPException("Google Play games sign-in failed"), null));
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
				done(true, JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult()));
				PPImpl.getInstanceIfValid().loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable e) {
				done(false, JSONManager.composeDelegateMsg(e, null));
			}
		}, UIHelper.getSDKVersion(), account.getServerAuthCode(), "", account.getId(), account.getDisplayName(),
				Utility.isAgreeMobileServiceEula(), Utility.isAgreePrivacyEula(), Utility.isAdvertiseTerm(), Utility.isAdvertiseNightTerm(), threadName);
	}

	private void done(boolean success, String json) {
		finish();
		// freed before the call, so a guest fallback started from onError may register again
		CallbackManager.deliver(CallbackManager.LOGIN, success, json);
	}
}
