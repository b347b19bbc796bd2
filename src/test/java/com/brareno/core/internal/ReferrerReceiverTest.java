/*
 * Tests ReferrerReceiver by sending an INSTALL_REFERRER broadcast. setUp adds manifest metadata to
 * the receiver entry that names two forward receivers. A non-empty referrer must be stored with a
 * timestamp in both preference files and reach both receivers, while an empty one must be neither
 * stored nor forwarded.
 */
package com.brareno.core.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
	/**
	 * Static so every Forward instance the system creates adds to one list; setUp clears it before
	 * each test.
	 */
	static final List<String> forwarded = new ArrayList<String>();

	public static class Forward extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			forwarded.add(getClass().getSimpleName() + ":" + intent.getStringExtra("referrer"));
		}
	}

	/**
	 * A subclass only so its simple name, and so its record in forwarded, differs from Forward's.
	 */
	public static class Forward2 extends Forward {
	}

	private Context ctx;

	@Before
	public void setUp() {
		forwarded.clear();
		ctx = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		// The forward value lists class names split by ';' with a space after it, so the receiver
		// must cope with that spacing.
		meta.putString("forward", Forward.class.getName() + "; " + Forward2.class.getName());
		// Sets the metadata on ReferrerReceiver's entry in the package info Robolectric holds,
		// since the receiver reads its forward list from there.
		for (ActivityInfo r : shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).receivers) {
			if (r.name.equals(ReferrerReceiver.class.getName())) {
				r.metaData = meta;
			}
		}
	}

	private void deliver(String referrer) {
		ctx.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Delivery runs on the main looper, so it is idled before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storesReferrerAndForwards() {
		deliver("utm_source=test");
		for (String file : new String[] {ReferrerReceiver.PREFKEY, ReferrerReceiver.PREFKEY_INVITATION}) {
			SharedPreferences pref = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
			assertEquals("utm_source=test", pref.getString(ReferrerReceiver.REFERRER, null));
			// The stored timestamp is always 14 characters long.
			assertEquals(14, pref.getString(ReferrerReceiver.TIMESTAMP, "").length());
		}
		// Exactly two entries: each forward class received the broadcast once.
		assertEquals(2, forwarded.size());
		assertTrue(forwarded.contains("Forward:utm_source=test"));
		assertTrue(forwarded.contains("Forward2:utm_source=test"));
	}

	@Test
	public void emptyReferrerStoresNothing() {
		// An empty referrer writes to neither file and is not forwarded.
		deliver("");
		assertFalse(ctx.getSharedPreferences(ReferrerReceiver.PREFKEY, Context.MODE_PRIVATE).contains(ReferrerReceiver.REFERRER));
		assertFalse(ctx.getSharedPreferences(ReferrerReceiver.PREFKEY_INVITATION, Context.MODE_PRIVATE).contains(ReferrerReceiver.REFERRER));
		assertTrue(forwarded.isEmpty());
	}
}
