package com.brareno.core.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * <p>
 * INSTALL_REFERRER event receiver.
 * You can chain other receiver in order to receive
 * referrer event. Use forward meta-data.
 * 
 * <pre>
 * &lt;manifest ...>
 *   ...
 *   &lt;application ...>
 *     ...
 *     &lt;receiver android:name="com.brareno.core.internal.ReferrerReceiver">
 *       &lt;intent-filter>
 *         &lt;action android:name="com.android.vending.INSTALL_REFERRER" />
 *       &lt;/intent-filter>
 *       &lt;meta-data android:name="forward"
 *         android:value="com.google.appinvite.ReferralServiceReceiver; com.another.receiver" />
 *     &lt;/receiver>
 *   &lt;/application>
 * &lt;/manifest>
 * </pre>
 * 
 * <p>
 * for invitation, you should use separate preference file.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    public static final String PREFKEY = "referrer_shared_preference";
    public static final String PREFKEY_INVITATION = "referrer_shared_preference_for_invitation";
    public static final String REFERRER = "referrer";
    public static final String TIMESTAMP = "timestamp";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // receive referrer data which is string value.
        String referrer = intent.getStringExtra(REFERRER);
        if (referrer == null || TextUtils.isEmpty(referrer)) {
            Log.d("pplus", "install referrer received! no referer data");
            return;
        }

        Log.d("pplus", "install referrer received: " + referrer);

        try {
            // save referrer in shared preference, as other activity can consume
            // this value.
        	SharedPreferences pref = context.getSharedPreferences(PREFKEY, Context.MODE_PRIVATE);  
        	SharedPreferences.Editor editor = pref.edit();
        	editor.putString(REFERRER, referrer);
        	editor.putString(TIMESTAMP, generateTimestamp());
        	editor.commit();

        	// for invitation
        	pref = context.getSharedPreferences(PREFKEY_INVITATION, Context.MODE_PRIVATE);
        	editor = pref.edit();
        	editor.putString(REFERRER, referrer);
        	editor.putString(TIMESTAMP, generateTimestamp());
        	editor.commit();
        }
        catch (RuntimeException e) {
        	// still run the chain, but keep the original error
        	try {
        		executeReceiverChains(context, intent);
        	}
        	catch (RuntimeException e1) {
        		Log.e("pplus", "referrer receiver chain throwed error", e1);
        	}
        	throw e;
        }
        executeReceiverChains(context, intent);
	}

	private static String generateTimestamp() {
		Date now = new Date();
		SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
    	dateForm.setTimeZone(TimeZone.getTimeZone("GMT+9"));
    	return dateForm.format(now);
	}

	public static Date parseTimestamp(String ts) throws ParseException {
    	SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
    	dateForm.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		return dateForm.parse(ts);
	}

	private static void executeReceiverChains(Context context, Intent intent) {
		final ComponentName self = new ComponentName(context, ReferrerReceiver.class);
		final ActivityInfo receiverInfo;
		try {
			receiverInfo = context.getPackageManager().getReceiverInfo(self, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("pplus", self.getClassName()+" is not registered as INSTALL_REFERRER's receiver:"+e.getMessage());
			return;
		}

		final Bundle meta = receiverInfo.metaData;

		if (meta == null) {
			Log.d("pplus", "[ReferrerReceiver] no meta-data");
			return;
		}

		// find forward item and forward event
		final String[] forwards = getForwards(meta);
		if (forwards == null) {
			Log.d("pplus", "[ReferrerReceiver] no forward value");
			return;
		}

		// try receiver chain
		for (int i = 0; i < forwards.length; ++i) {
			final String clsname = forwards[i];
			try {
				executeReceiverChain(clsname, context, intent);
			}
			catch (Exception e) {
				Log.e("pplus", "[ReferrerReceiver] execution of "+clsname+" failed", e);
			}
		}
	}

	private static String[] getForwards(Bundle meta) {
		// find forward item
		final Object value = meta.get("forward");

		if (value == null) {
			return null;
		}

		if (value instanceof String[]) {
			// array item is ok. just return it.
			return (String[]) value;
		}
		else if(value instanceof String) {
			// single item should be split with ;.
			// ex) a.b.C1; a.b.C2
			return ((String)value).split("\\s*;\\s*");
		}
		else {
			// array format needed
			throw new RuntimeException("forward value should be either string or string-array");
		}
	}

	private static void executeReceiverChain(String clsname, Context context, Intent intent) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		if (clsname.length() == 0) {
			return;
		}
		final Class<?> receiverClass = Class.forName(clsname);

		if (receiverClass.equals(ReferrerReceiver.class)) {
			Log.e("pplus", "[ReferrerReceiver] self recursive chain found");
			return;
		}

		final BroadcastReceiver rcvInst = (BroadcastReceiver)receiverClass.newInstance();
		rcvInst.onReceive(context, intent);
	}
}
