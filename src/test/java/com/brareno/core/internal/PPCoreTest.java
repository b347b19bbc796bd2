/*
 * Tests PPCore against a local PlatformServer: guest login and token expiry, duplicate receipts,
 * request timeout, how RequestProcessor builds URLs and headers, and that Cache keeps only files
 * saved in full. Each test gets a fresh server and a PPCore initialized for the DEV server at that
 * server's port, and Result waits for one async callback by pumping the main looper.
 */
package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.brareno.core.ApiCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.UrlRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.Member;
import com.brareno.core.model.purchase.IAPResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PPCoreTest {
	private PlatformServer server;
	private PPCore core;

	/** Collects one callback, letting the main looper run until it arrives. */
	static class Result<T> implements ApiCallback<T> {
		volatile T value;
		volatile Throwable error;
		volatile boolean done;

		public void onSuccess(T result) {
			value = result;
			done = true;
		}

		public void onError(Throwable e) {
			error = e;
			done = true;
		}

		Result<T> await() throws InterruptedException {
			// Up to 400 × 25 ms, about 10 s, running main-looper work each round so posted
			// callbacks can fire.
			for (int i = 0; i < 400 && !done; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertTrue("callback called", done);
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new PlatformServer();
		PPConfig.OptionalConfig o = new PPConfig.OptionalConfig();
		o.developEnvServerHost = "127.0.0.1";
		o.developEnvServerPort = server.start();
		// The DEV server with developEnvServerHost and port sends every request to the local
		// PlatformServer.
		PPCore.init(RuntimeEnvironment.getApplication(), new PPConfig(7, "key", "secret", PPConfig.ApiServer.DEV, false, o), null, null);
		core = PPCore.getInstance();
	}

	@After
	public void tearDown() {
		// The timeout is static, so the 300 ms set in the timeout test is reset here for later
		// tests.
		PPCore.setRequestTimeout(10000);
		server.stop();
	}

	private Member guestLogin() throws Exception {
		Result<Member> login = new Result<>();
		core.loginByGuest_share(login, "1.8", true, true, false, false, "t1");
		return login.await().value;
	}

	@Test
	public void guestLoginGivesTokenThatTokenCallsNeedUntilItExpires() throws Exception {
		assertFalse(core.isLoggedIn());
		Member member = guestLogin();
		assertNotNull(member);
		assertTrue(member.getMemberId() > 0);
		assertTrue(core.isLoggedIn());
		assertFalse(core.getAccessToken().isEmpty());
		assertTrue(core.getJsonLoginResult().contains("callTime"));
		// Two reads give the same uuid, so the first read stored it.
		assertEquals(UuidManager.getUuid(core.getCtx()), UuidManager.getUuid(core.getCtx())); // stored, not made anew

		Result<String> allow = new Result<>();
		core.setPushAllow(allow, false);
		assertNull(allow.await().error);

		// After the server expires tokens, the same token call that succeeded above must fail with
		// TokenExpiredException.
		server.expireTokens();
		Result<String> again = new Result<>();
		core.setPushAllow(again, true);
		assertTrue(again.await().error instanceof TokenExpiredException);
	}

	@Test
	public void receiptIsAcceptedOnceThenDuplicateCodeReachesOnError() throws Exception {
		guestLogin();
		// The same purchase JSON is sent twice; the server accepts the first and answers the
		// second as a duplicate receipt.
		String purchase = "{\"storeId\":\"gem10\",\"orderId\":\"O-1\",\"purchaseId\":\"P-1\"}";
		Result<List<IAPResult>> first = new Result<>();
		core.requestOnestoreVerifyAfterPaymentV5(purchase, first);
		assertEquals("gem10", first.await().value.get(0).getProductId());

		Result<List<IAPResult>> second = new Result<>();
		core.requestOnestoreVerifyAfterPaymentV5(purchase, second);
		MarketFailException e = (MarketFailException) second.await().error;
		assertEquals(ErrorCode.API_ERR_DUP_RECEIPT, e.getErrorCode());
	}

	@Test
	public void serverThatDoesNotAnswerInTimeIsTimeout() throws Exception {
		// A 3000 ms server delay against a 300 ms client timeout makes the call fail with
		// TimeoutException.
		server.setDelay(3000);
		PPCore.setRequestTimeout(300);
		Result<List<String>> apps = new Result<>();
		core.listCrackApps(apps);
		assertTrue(apps.await().error instanceof TimeoutException);
	}

	@Test
	public void devUrlCarriesHostPortPrefixPathVariablesQueryAndAppAuthHeaders() throws Throwable {
		final AtomicReference<String> seen = new AtomicReference<>();
		// Port 0 lets the OS pick a free loopback port, read back through getAddress().getPort().
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			// Records the request URI followed by the app_id header, the app_secret header and
			// whether an app_key header exists, all space-separated.
			seen.set(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("app_id") + " "
					+ ex.getRequestHeaders().getFirst("app_secret") + " " + ex.getRequestHeaders().containsKey("app_key"));
			byte[] b = "{\"code\":\"000\",\"data\":\"ok\"}".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			RequestProcessor rp = new RequestProcessor("127.0.0.1", "/api", http.getAddress().getPort());
			// {app_id} in the path is filled from the app id; with APP_AUTH the request carries
			// app auth headers.
			UrlRequest<String, String> req = new UrlRequest<String, String>(HttpMethod.GET, "/gcm/{app_id}/register/2", ApiAuthType.APP_AUTH) {
				public String handleResponse(String body) throws Exception {
					return data(body).getAsString();
				}
			};
			// The space in "a b" must be encoded in the URI and decode back to "a b".
			Map<String, Object> params = Util.newMap("q", "a b");
			assertEquals("ok", rp.execV2(req, params));
			Uri uri = Uri.parse(seen.get().split(" ")[0]);
			assertEquals("/api/gcm/7/register/2", uri.getPath());
			assertEquals("a b", uri.getQueryParameter("q"));
			assertEquals("ANDROID", uri.getQueryParameter("device_cd"));
			// app_id fills the path variable and is not repeated as a query parameter; device_cd
			// is always added.
			assertNull(uri.getQueryParameter("app_id"));
			// Headers carry app_id 7 and app_secret "secret", while no app_key header is sent.
			assertTrue(seen.get().endsWith(" 7 secret false"));
			// For ApiHost.DEV the URI is built from the given host and port with the "/api" prefix
			// and an upper-case scheme.
			assertTrue(rp.generateApiUri(RequestProcessor.ApiHost.DEV, req, Util.newMap("app_id", 7)).toString()
					.startsWith("HTTP://127.0.0.1:" + http.getAddress().getPort() + "/api/gcm/7/register/2"));
		} finally {
			http.stop(0);
		}
		UrlRequest<String, String> detail = new UrlRequest<String, String>(HttpMethod.GET, "/banner/detail", ApiAuthType.APP_AUTH) {
			public String handleResponse(String body) {
				return body;
			}
		};
		// With NEON_QA, the banner detail path is sent to a different host and base path, and no
		// query is added for an empty parameter map.
		assertEquals("https://qa-files.cdn.example/routine/detail", new RequestProcessor(PPConfig.ApiServer.NEON_QA)
				.generateApiUri(RequestProcessor.ApiHost.NEON_QA, detail, Util.newMap()).toString());
	}

	@Test
	public void cacheKeepsOnlyWholeFiles() throws Exception {
		Cache.saveFile("page", new ByteArrayInputStream("abc".getBytes()));
		try (InputStream in = Cache.checkAndGetFileStream("page")) {
			assertEquals("abc", new String(in.readAllBytes()));
		}
		// Yields three bytes and then throws, acting like a connection cut mid-download.
		InputStream cut = new InputStream() {
			int sent;

			public int read() throws IOException {
				if (sent++ < 3) return 'x';
				throw new IOException("connection reset");
			}
		};
		// A failed save returns null and leaves no partial file, so the later lookup finds
		// nothing.
		assertNull(Cache.saveFile("cut", cut));
		assertNull(Cache.checkAndGetFileStream("cut"));
	}
}
