/*
 * Base for SDK tests under Robolectric: start brings up a fresh PlatformServer and a launcher
 * activity, points the SDK at the server's port, and installs the Recorder as the main delegate.
 * Tests then drive the main looper with idle or await until callbacks or delegate events arrive,
 * and stopServer shuts the server down after each test.
 */
package com.brareno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

/**
 * Starts the SDK as the game does (launcher activity, initialize, setProperties pointing at the
 * platform server stand-in, setMainDelegate). Tests call start(extraProperties) when they are ready.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected PlatformServer server;
	protected Activity activity;
	protected PPImpl pp;
	protected final Recorder delegate = new Recorder();

	/** extra: more properties, e.g. ",\"share_udid\":true". */
	protected void start(String extra) throws Exception {
		server = new PlatformServer();
		// start returns the port the server listens on, and that port goes into the properties
		// below.
		int port = server.start();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		pp = (PPImpl) PPImpl.initialize(activity, new Handler(Looper.getMainLooper()));
		// extra is spliced in just before the closing brace, so it must be empty or begin with a
		// comma.
		pp.setProperties("{\"target_server\":0,\"develop_env_server_host\":\"127.0.0.1\",\"develop_env_server_port\":" + port
				+ ",\"app_id\":7,\"app_key\":\"k\",\"app_secret\":\"s\",\"log_level\":0" + extra + "}");
		pp.setMainDelegate(delegate);
		// Runs the tasks initialization posted to the main looper before the test goes on.
		idle();
	}

	@After
	public void stopServer() {
		// server is null when a test never called start.
		if (server != null) {
			server.stop();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; fails after 10 s. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 25 ms give the 10 s limit; each round runs queued main-looper work first,
		// since callbacks are posted there.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue("condition reached in time", done.getAsBoolean());
	}

	/** A guest member logged in through the core, for calls that need a token; returns its id. */
	protected long guestLogin() throws Exception {
		// The empty ApiCallbackAdapter ignores the answer; completion is judged by isLoggedIn
		// instead.
		PPCore.getInstance().loginByGuest_share(new ApiCallbackAdapter<Member>(), "1.8", true, true, false, false, "test");
		await(() -> PPCore.getInstance().isLoggedIn());
		return PPCore.getInstance().getMemerId();
	}

	/** Records a PPCallback's answer and every delegate event ("onLogin:" + json). */
	public static class Recorder implements PPCallback, PPDelegate {
		/**
		 * Volatile because the callbacks write these while the test thread polls done.
		 */
		public volatile String success, error;
		/**
		 * Copy-on-write so events can be appended by callbacks while a test reads the list.
		 */
		public final List<String> events = new CopyOnWriteArrayList<>();

		public boolean done() {
			return success != null || error != null;
		}

		/** Waits for the callback's answer. */
		public Recorder await() throws InterruptedException {
			SdkTestBase.await(this::done);
			return this;
		}

		public void onSuccess(String value) { success = value; }
		public void onError(String value) { error = value; }
		public void onLogin(String json) { events.add("onLogin:" + json); }
		public void onLogout(String json) { events.add("onLogout:" + json); }
		public void onPurchase(String json) { events.add("onPurchase:" + json); }
		public void onRetryPurchase(String json) { events.add("onRetryPurchase:" + json); }
		public void onRetryUnfinishedPurchaseEnd(String json) { events.add("onRetryUnfinishedPurchaseEnd:" + json); }
		public void onLocalPrice(String json) { events.add("onLocalPrice:" + json); }
		public void onInspection(String json) { events.add("onInspection:" + json); }
		public void onViewClose(String json) { events.add("onViewClose:" + json); }
		public void onProfileChange(String json) { events.add("onProfileChange:" + json); }
		public void onReceiveNotification(String payload) { events.add("onReceiveNotification:" + payload); }
	}
}
