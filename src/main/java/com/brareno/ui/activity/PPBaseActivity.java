package com.brareno.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.brareno.ui.internal.UIHelper;

/**
 * Base of the SDK's full-screen activities: no title bar, and the screen orientation that the
 * config asks for (subclasses may turn it again, e.g. the customer center).
 */
public class PPBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// does nothing when the SDK is not initialized (Utility's validity check)
		UIHelper.doRotateScreenIncludingSensorLandscape(this);
	}
}
