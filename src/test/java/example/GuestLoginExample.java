/*
 * Shows the calls a game makes: initialize PPImpl with a main-looper handler, then send properties
 * pointing at the local PlatformServer's port. It then sets a delegate that prints every event and
 * logs in as a global guest. The callback runs only when the main looper is idled, so the test
 * polls until it answers or 10 s pass.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPCallback;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

/** The game's part: start the SDK against the platform server stand-in and log in as a guest. */
@RunWith(RobolectricTestRunner.class)
public class GuestLoginExample {
	/**
	 * Written by the login callback and read by the polling loop.
	 */
	private volatile String result;

	@Test
	public void run() throws Exception {
		PlatformServer server = new PlatformServer();
		// start() returns the port, which becomes develop_env_server_port with target_server 0.
		int port = server.start();
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

		// The handler is bound to the main looper, so work posted there runs only when the loop
		// below idles it.
		PPImpl pp = (PPImpl) PPImpl.initialize(activity, new Handler(Looper.getMainLooper()));
		pp.setProperties("{\"target_server\":0, \"develop_env_server_host\":\"127.0.0.1\", \"develop_env_server_port\":" + port
				+ ", \"app_id\":1, \"app_key\":\"example_key\", \"app_secret\":\"example_secret\", \"log_level\":1,"
				+ " \"android_target_market\":0, \"android_screen_orientation\":1}");
		pp.setMainDelegate(new PPDelegate() {
			public void onLogin(String json) { System.out.println("delegate onLogin: " + json); }
			public void onLogout(String json) { System.out.println("delegate onLogout: " + json); }
			public void onPurchase(String json) { System.out.println("delegate onPurchase: " + json); }
			public void onRetryPurchase(String json) { System.out.println("delegate onRetryPurchase: " + json); }
			public void onRetryUnfinishedPurchaseEnd(String json) { System.out.println("delegate onRetryUnfinishedPurchaseEnd: " + json); }
			public void onLocalPrice(String json) { System.out.println("delegate onLocalPrice: " + json); }
			public void onInspection(String json) { System.out.println("delegate onInspection: " + json); }
			public void onViewClose(String json) { System.out.println("delegate onViewClose: " + json); }
			public void onProfileChange(String json) { System.out.println("delegate onProfileChange: " + json); }
			public void onReceiveNotification(String payload) { System.out.println("delegate onReceiveNotification: " + payload); }
		});

		pp.loginByGlobalGuest(activity, new PPCallback() {
			public void onSuccess(String value) { result = "login success: " + value; }
			public void onError(String value) { result = "login error: " + value; }
		});
		// At most 400 × 25 ms = 10 s, idling the main looper each round so posted callbacks can
		// run.
		for (int i = 0; i < 400 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		System.out.println(result != null ? result : "no login answer within 10 s");
		// Stopped after printing, whether or not an answer came.
		server.stop();
	}
}
