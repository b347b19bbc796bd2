/*
 * Tests PPDevice ids and a few PPImpl device helpers. install adds fake apps whose PPProvider
 * returns a fixed uuid, so shared-udid tests can model no other app, one, or two that disagree;
 * ownSharedUuid reads what this app's provider offers in turn. Most tests go through
 * SdkTestBase.start, while the advertising-id test initializes PPImpl directly and calls it on and
 * off the main thread.
 */
package com.brareno.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.brareno.SdkTestBase;
import com.brareno.core.internal.PPCore;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.ui.PPImpl;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.TimeZone;

/** Device ids, the shared uuid between apps, advertising id, time zone, vibration. */
public class PPDeviceTest extends SdkTestBase {

	/** Another installed app's PPProvider, offering its shared uuid. */
	public static class OtherApp extends ContentProvider {
		private final String uuid;

		/**
		 * Each fake app gets its own instance holding the uuid it reports.
		 */
		OtherApp(String uuid) {
			this.uuid = uuid;
		}

		public boolean onCreate() { return true; }
		/**
		 * Every query, whatever its arguments, returns one row with one uuid column.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"uuid"});
			c.addRow(new Object[] {uuid});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The provider name and the authority pkg + ".ppprovider" give the fake app the same shape as
	 * an app with PPProvider.
	 */
	private static void install(String pkg, String uuid) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ProviderInfo provider = new ProviderInfo();
		provider.name = "com.brareno.ui.internal.PPProvider";
		provider.authority = pkg + ".ppprovider";
		provider.packageName = pkg;
		provider.applicationInfo = info.applicationInfo;
		info.providers = new ProviderInfo[] {provider};
		shadowOf(ctx().getPackageManager()).installPackage(info);
		// Registering under the authority sends resolver queries for that authority to this
		// OtherApp.
		ShadowContentResolver.registerProviderInternal(provider.authority, new OtherApp(uuid));
	}

	/** What this app's own PPProvider offers to other apps. */
	private static String ownSharedUuid() {
		try (Cursor c = ctx().getContentResolver().query(Uri.parse("content://com.prilevik.tapsonic2onstage.ppprovider/uuid"), null, null, null, null)) {
			// Null when the provider's cursor has no row, which the tests treat as no shared uuid
			// offered.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void udidIsStableAndFollowsShareSetting() throws Exception {
		start("");
		PPDevice.setShareUdid(true);
		PPDevice.setShareUdid(false); // drops a udid an earlier test left in memory
		String alone = PPDevice.getUdid();
		// A 40-character udid, and the same one on every call.
		assertEquals(40, alone.length());
		assertEquals(alone, PPDevice.getUdid());

		PPDevice.setShareUdid(true);
		String shared = PPDevice.getUdid();
		// The shared udid differs from the per-app one, and each mode returns its own value again
		// after switching.
		assertNotEquals(alone, shared);
		PPDevice.setShareUdid(false);
		assertEquals(alone, PPDevice.getUdid()); // made again from the stored uuid
		PPDevice.setShareUdid(true);
		assertEquals(shared, PPDevice.getUdid());
	}

	@Test
	public void sharedUdidTakesOtherAppsUuidAndOffersItOn() throws Exception {
		start("");
		install("com.other.game", "uuid-of-other-game");
		// With one other app, the shared udid is derived from that app's uuid, and this app then
		// offers the same uuid itself.
		assertEquals(PPDeviceUtil.getUdid("uuid-of-other-game", "DEFAULT"), PPDevice.getUdid_share());
		assertEquals("uuid-of-other-game", ownSharedUuid());
	}

	@Test
	public void sharedUdidFailsWhenOtherAppsDisagree() throws Exception {
		start("");
		install("com.other.one", "uuid-1");
		install("com.other.two", "uuid-2");
		// Two apps with different uuids give "fail", and this app then offers no uuid.
		assertEquals("fail", PPDevice.getUdid_share());
		assertNull(ownSharedUuid());
	}

	@Test
	public void sharedUdidIsMadeWhenNoAppHasOne() throws Exception {
		start("");
		assertNull(ownSharedUuid());
		String udid = PPDevice.getUdid_share();
		assertEquals(udid, PPDevice.getUdid_share());
		// With no other app, a uuid is made once, offered by this app's provider, and every later
		// udid is derived from it.
		assertEquals(PPDeviceUtil.getUdid(ownSharedUuid(), "DEFAULT"), udid);
	}

	@Test
	public void advertisingIdIsCoresIdOrEmptyOnFailure() throws Exception {
		final PPImpl impl = (PPImpl) PPImpl.initialize(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get(),
				new Handler(Looper.getMainLooper()));
		assertEquals("", impl.getAdvertisingID()); // Play services refuses the main thread
		final String[] id = new String[1];
		// Run on a separate thread, since on the main thread the call returns "".
		Thread t = new Thread(() -> id[0] = impl.getAdvertisingID());
		t.start();
		t.join();
		// Off the main thread the id is 36 characters long and equals the one PPCore holds.
		assertEquals(36, id[0].length());
		assertEquals(PPCore.getInstance().getAdid(), id[0]);
	}

	@Test
	public void timeZoneOffsetAndVibration() throws Exception {
		start("");
		TimeZone old = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			// Asia/Seoul is UTC+9, so the offset is 9 × 3600 = 32400 seconds, returned as a
			// string.
			assertEquals("32400", pp.getTimeZoneOffset());
		} finally {
			TimeZone.setDefault(old);
		}
		pp.vibrate(300);
		// The vibration length reaches the system Vibrator unchanged, in milliseconds.
		assertEquals(300, shadowOf(ctx().getSystemService(Vibrator.class)).getMilliseconds());
	}
}
