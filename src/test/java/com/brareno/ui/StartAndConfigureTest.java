/*
 * Checks that PPImpl.setProperties reaches PPCore's PPConfig: enum keys given as codes, numeric
 * strings or names, absent keys left unchanged, and malformed JSON applying nothing. A toast names
 * any non-real target server. It also checks the crack-app check, which names an installed app
 * listed by the server and then kills the process. after() advances the main looper's clock, so
 * delayed toasts and the kill timer run on demand.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.brareno.SdkTestBase;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** initialize, setProperties (enum keys by code or name), the environment toast, the crack-app check. */
public class StartAndConfigureTest extends SdkTestBase {

	private static PPConfig config() {
		return PPCore.getInstance().getConfig();
	}

	/**
	 * Runs main-looper tasks due within ms of looper time, without real waiting.
	 */
	private static void after(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void propertiesReachTheCoreAndNonRealServerShowsItsToast() throws Exception {
		// The app id 7, "k", "s", DEV and the server host and port come from start(). Market 0
		// gives GOOGLEPLAY, and orientation 1 gives PORTRAIT for the screen and, with no key of
		// its own, for the csboard.
		start(",\"android_target_market\":0,\"android_screen_orientation\":1,\"android_check_crack_tools\":false");
		PPConfig c = config();
		assertEquals(7, c.appId);
		assertEquals("k", c.appKey);
		assertEquals("s", c.appSecret);
		assertEquals(PPConfig.ApiServer.DEV, c.targetServer);
		assertEquals(LogLevel.DEBUG, c.optionalConfig.logLevel);
		assertEquals(PPConfig.PG.GOOGLEPLAY, c.optionalConfig.pg);
		assertEquals(PPConfig.ScreenOrientation.PORTRAIT, c.optionalConfig.screenOrientation);
		assertEquals(PPConfig.ScreenOrientation.PORTRAIT, c.optionalConfig.csboardOrientation);
		assertEquals("127.0.0.1", c.optionalConfig.developEnvServerHost);
		assertEquals(server.getPort(), c.optionalConfig.developEnvServerPort);
		// The environment toast appears only after a delay, hence the 300 ms.
		after(300);
		assertEquals("\nDEV environment\n", ShadowToast.getTextOfLatestToast());

		// Names and numbers in strings are converted too; absent keys keep their values.
		pp.setProperties("{\"target_server\":\"qa\",\"log_level\":\"1\",\"android_target_market\":5,"
				+ "\"android_csboard_orientation\":\"SENSOR_LANDSCAPE\",\"app_id\":\"42\",\"share_udid\":\"true\"}");
		c = config();
		assertEquals(42, c.appId);
		assertEquals("k", c.appKey);
		assertEquals(PPConfig.ApiServer.QA, c.targetServer);
		// "1" as a string maps to ERROR, and market 5 to ONESTORE. The screen orientation key is
		// absent, so it stays PORTRAIT.
		assertEquals(LogLevel.ERROR, c.optionalConfig.logLevel);
		assertEquals(PPConfig.PG.ONESTORE, c.optionalConfig.pg);
		assertEquals(PPConfig.ScreenOrientation.PORTRAIT, c.optionalConfig.screenOrientation);
		assertEquals(PPConfig.ScreenOrientation.SENSOR_LANDSCAPE, c.optionalConfig.csboardOrientation);
		assertTrue(c.optionalConfig.shareUdid);
		after(300);
		assertEquals("\nQA environment\n", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installedCrackAppIsNamedAndTheProcessKilled() throws Exception {
		// Installed without a launch intent: does not count.
		installApp("com.example.nolauncher", false);
		// Only this app gets a launcher activity.
		installApp("com.example.cracktool", true);
		java.lang.reflect.Field cache = PPImpl.class.getDeclaredField("crackAppListCache");
		cache.setAccessible(true);
		cache.set(null, null); // the list is fetched once per process; each test is a new "process"
		start(",\"android_check_crack_tools\":false");
		// The server lists both packages, but the toast below names only the one with a launcher.
		server.setCrackApps("com.example.nolauncher", "com.example.cracktool");

		// Turning the check on through setProperties is enough to start it.
		pp.setProperties("{\"android_check_crack_tools\":true}");
		after(300);
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("cracktool"));
		assertEquals("com.example.cracktool " + activity.getString(R.string.pp_error_crackapp), ShadowToast.getTextOfLatestToast());
		// The kill waits about 5 s after the toast: not yet 4900 ms later, but 100 ms after that.
		after(4900);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		after(100);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void malformedJsonAppliesNothing() throws Exception {
		start("");
		// Truncated JSON: app_id and target_server come before the break but are still not
		// applied.
		pp.setProperties("{\"app_id\":99,\"target_server\":2,\"app_key\":");
		after(300);
		assertEquals(7, config().appId);
		assertEquals("k", config().appKey);
		assertEquals(PPConfig.ApiServer.DEV, config().targetServer);
	}

	/**
	 * Registers a package. With launcher, it also gets a MAIN/LAUNCHER activity, so a
	 * launch-intent lookup finds it.
	 */
	private static void installApp(String pkg, boolean launcher) {
		ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm.installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
	}
}
