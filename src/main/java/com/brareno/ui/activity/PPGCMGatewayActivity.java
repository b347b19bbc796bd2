package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.PPReceiver;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.ui.internal.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content intent of the notifications that UIHelper builds: hands the click to PPReceiver as its
 * click action with the push's info (PPPushImpl.clickPush opens an "ad" push's url in the
 * in-app browser, anything else brings the app forward) and finishes.
 */
public class PPGCMGatewayActivity extends Activity {

	/** kind of push message; its lower-case name is the push's "type" */
	public enum MSGTYPE {
		NORMAL, AD, REWARD
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		MSGTYPE type = (MSGTYPE) in.getSerializableExtra(UIHelper.PP_GCM_ACTION_TYPE);
		JSONObject info = new JSONObject();
		try {
			info.put("from", "remote");
			info.put("id", in.getStringExtra(UIHelper.PP_GCM_ACTION_NOTIFI_ID));
			info.put("type", type.name().toLowerCase());
			info.put("title", in.getStringExtra(UIHelper.PP_GCM_ACTION_TITLE));
			info.put("content", in.getStringExtra(UIHelper.PP_GCM_ACTION_CONTENT));
			info.put("url", in.getStringExtra(UIHelper.PP_GCM_ACTION_URL));
			info.put("extra_info", in.getStringExtra(UIHelper.PP_GCM_ACTION_EXTRAINFO));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent click = new Intent(this, PPReceiver.class);
		click.setAction(PPPushImpl.ACTION_PUSH_CLICK);
		click.putExtra("push_click_info", info.toString());
		sendBroadcast(click);
		finish();
	}
}
