// Stand-in for the platform server that the SDK (PPCore) talks to: members, guest and SNS logins,
// access tokens, agreements, push settings, purchase tickets and receipt verification, maintenance
// banners, the crack-app list, install referrers and tracking events, and the ELK log posts. It runs
// in-process on 127.0.0.1 at a free port (start() returns it); point the SDK at it with target_server
// DEV, develop_env_server_host "127.0.0.1" and develop_env_server_port. State lives in memory;
// answers are {"code":<ErrorCode code>,"message":...,"data":...}. The banner data, crack-app list
// and a reply delay are what a run sets; log posts and analytics records are kept for a run to read.
package platformserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
	/** One received ELK log post: its type (the path after /log/elk/), body, and fields read as its Content-Type says (none if unreadable). */
	public static class LogPost {
		public final String type;
		public final String body;
		public final Map<String, String> fields;

		LogPost(String type, String body, Map<String, String> fields) {
			this.type = type;
			this.body = body;
			this.fields = fields;
		}
	}

	private static class Member {
		long id;
		long appId;
		String udid;
		String providerId;
		String nickname;
		String regPath;
		boolean pushAllow = true;
		String memberGroup;
		String partnerGroup;
		String fcmToken;
		int contacts;
		final Map<String, String> agreements = new LinkedHashMap<>();
	}

	private static class Pay {
		String payId;
		String store;
		String inappId;
		String payload;
		String userPayload;
		long memberId;
		boolean paid;
		boolean finished;
	}

	private static class ApiError extends Exception {
		final String code;

		ApiError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * A fixed value: every /gcm/…/register/2 answer carries this same key, Base64-encoded, as
	 * fcmheader, whatever the app or member.
	 */
	private static final String FCM_SERVER_KEY = "platform-server-fcm-key";

	private final Map<Long, Member> members = new HashMap<>();
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, Pay> pays = new LinkedHashMap<>();
	private final Set<String> receipts = new HashSet<>();
	private final Map<String, Pay> receiptPays = new HashMap<>();
	private final List<LogPost> logPosts = Collections.synchronizedList(new ArrayList<>());
	private final List<JsonObject> analytics = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> voidIds = new HashSet<>();
	private JsonObject bannerRoutine;
	private JsonObject bannerDetail;
	private JsonObject voidListBanner;
	private JsonArray crackApps = new JsonArray();
	private volatile long delayMs;
	private long nextId = 1000;

	private HttpServer server;
	private ExecutorService pool;

	public PlatformServer() {
		setBannerRoutine("N", "", "Y");
		setBannerDetail("", "");
		setVoidList("", "");
	}

	/** Starts on 127.0.0.1 at a free port and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pool = Executors.newCachedThreadPool();
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** API answers wait this long (ms) before they are sent. */
	public void setDelay(long ms) {
		delayMs = ms;
	}

	/** Maintenance switch: routine "Y" means under inspection; appIds lists the apps it covers. */
	public synchronized void setBannerRoutine(String routine, String type, String neonLive, String... appIds) {
		JsonArray ids = new JsonArray();
		for (String id : appIds) {
			ids.add(id);
		}
		bannerRoutine = obj("routine", routine, "type", type, "neonLive", neonLive, "appIds", ids.toString());
	}

	public synchronized void setBannerDetail(String title, String body) {
		bannerDetail = obj("title", title, "body", body);
	}

	/** Udids or member ids that pass an inspection, and the banner the others get. */
	public synchronized void setVoidList(String title, String body, String... passIds) {
		voidListBanner = obj("title", title, "body", body);
		voidIds.clear();
		Collections.addAll(voidIds, passIds);
	}

	public synchronized void setCrackApps(String... packageNames) {
		crackApps = new JsonArray();
		for (String p : packageNames) {
			crackApps.add(p);
		}
	}

	/** Ends every access token, as a server-side expiry does. */
	public synchronized void expireTokens() {
		tokens.clear();
	}

	public List<LogPost> getLogPosts() {
		return new ArrayList<>(logPosts);
	}

	/** The agreements stored for a member (agree_service, agree_privacy, agree_ad, agree_ad_night: "Y"/"N"). */
	public synchronized Map<String, String> getAgreements(long memberId) {
		Member mb = members.get(memberId);
		return mb == null ? Collections.emptyMap() : new LinkedHashMap<>(mb.agreements);
	}

	/** Whether the member's remote push is allowed, as last stored. */
	public synchronized boolean isPushAllowed(long memberId) {
		Member mb = members.get(memberId);
		return mb != null && mb.pushAllow;
	}

	/** "requested", "paid" or "finished" (the game gave the item), null for an unknown pay id. */
	public synchronized String payState(String payId) {
		Pay pay = pays.get(payId);
		return pay == null ? null : pay.finished ? "finished" : pay.paid ? "paid" : "requested";
	}

	/** Install referrers and tracking events received at /members/analytics/referrer/ANDROID. */
	public List<JsonObject> getAnalytics() {
		return new ArrayList<>(analytics);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = read(ex.getRequestBody());
		String answer = "";
		int elk = path.indexOf("/log/elk/");
		if (elk >= 0) {
			Map<String, String> fields;
			try {
				fields = params(ex, body);
			} catch (RuntimeException e) {
				fields = Collections.emptyMap();
			}
			logPosts.add(new LogPost(path.substring(elk + 9), body, fields));
		} else {
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				return;
			}
			JsonObject reply;
			try {
				reply = obj("code", "000", "message", "OK", "data", route(ex.getRequestMethod(), path, ex.getRequestHeaders(), params(ex, body)));
			} catch (ApiError e) {
				reply = obj("code", e.code, "message", e.getMessage());
			} catch (RuntimeException e) {
				reply = obj("code", "121", "message", "malformed request: " + e);
			}
			answer = reply.toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized Object route(String method, String path, Headers h, Map<String, String> p) throws ApiError {
		Matcher m;
		if (path.endsWith("/members/login/guest")) {
			appAuth(h);
			String udid = need(p, "udid");
			Member mb = find("udid", udid);
			if (mb == null && p.get("udid_old") != null && (mb = find("udid", p.get("udid_old"))) != null) {
				mb.udid = udid; // the device's member moves to its shared udid
			}
			boolean created = mb == null;
			if (created) {
				mb = newMember(h, udid, null, null, "guest");
			}
			return login(mb, p, created);
		} else if (path.endsWith("/members/login/provider")) {
			// The provider_access_token only has to be present and is never checked with the SNS
			// provider, so any provider_user_id not seen before gets a new "sns" member.
			appAuth(h);
			String providerId = need(p, "provider_user_id");
			need(p, "provider_access_token");
			Member mb = find("providerId", providerId);
			boolean created = mb == null;
			if (created) {
				mb = newMember(h, p.get("udid"), providerId, p.get("nickname"), "sns");
			}
			return login(mb, p, created);
		} else if (path.endsWith("/members/logout")) {
			me(h);
			tokens.remove(h.getFirst("access_token"));
			return true;
		} else if (path.endsWith("/members/old/check")) {
			appAuth(h);
			Member mb = find("providerId", need(p, "idpw"));
			boolean old = mb != null && String.valueOf(mb.appId).equals(p.get("app_id"));
			return old ? obj("old_member", "Y", "member_id", mb.id) : obj("old_member", "N");
		} else if (path.endsWith("/members/conflict/check")) {
			appAuth(h);
			Member device = find("udid", need(p, "udid"));
			Member account = find("providerId", need(p, "idpw"));
			boolean conflict = device != null && account != null && device != account;
			return obj("conflict", conflict ? "Y" : "N", "device_member_id", device != null ? device.id : 0,
					"account_member_id", account != null ? account.id : 0);
		} else if ((m = match(path, "/eula/(\\d+)/agree")) != null) {
			agree(me(h), p);
			return true;
		} else if (path.endsWith("/members/push/allow")) {
			me(h).pushAllow = "Y".equals(need(p, "push_allow"));
			return p.get("push_allow");
		} else if (path.endsWith("/members/push/group")) {
			Member mb = me(h);
			if (!"GET".equals(method)) {
				mb.memberGroup = p.get("member_group");
				mb.partnerGroup = p.get("partner_group");
			}
			return obj("member_group", mb.memberGroup, "partner_group", mb.partnerGroup);
		} else if ((m = match(path, "/gcm/(\\d+)/register/2")) != null) {
			Member mb = me(h);
			mb.fcmToken = need(p, "fcm_token");
			JsonArray topics = new JsonArray();
			topics.add("AOS_ALL");
			topics.add("AOS_APP_" + m.group(1));
			if (mb.memberGroup != null) {
				topics.add("AOS_MG_" + mb.memberGroup);
			}
			return obj("fcmheader", Base64.getEncoder().encodeToString(FCM_SERVER_KEY.getBytes(StandardCharsets.UTF_8)),
					"subscription", topics, "unsubscription", new JsonArray(), "c2dmNotificationYn", mb.pushAllow ? "Y" : "N");
		} else if (path.endsWith("/members/contacts")) {
			Member mb = me(h);
			// Only the number of entries in the contacts array is kept, and it is also the answer;
			// the contacts themselves are dropped.
			mb.contacts = JsonParser.parseString(need(p, "contacts")).getAsJsonArray().size();
			return mb.contacts;
		} else if (path.endsWith("/members/profile/image")) {
			Member mb = me(h);
			int size;
			try {
				// The image is decoded only to count its bytes, and nothing is stored. The
				// returned URL is built from the member id alone, so nothing is served at that
				// path.
				size = Base64.getDecoder().decode(need(p, "image")).length;
			} catch (IllegalArgumentException e) {
				throw new ApiError("121", "image is not Base64");
			}
			return obj("profile_image_url", "/members/" + mb.id + "/profile_image", "size", String.valueOf(size));
		} else if (path.endsWith("/apps/crack")) {
			appAuth(h);
			return crackApps;
		} else if (path.endsWith("/banner/routine")) {
			appAuth(h);
			return bannerRoutine;
		} else if (path.endsWith("/banner/detail")) {
			appAuth(h);
			return bannerDetail;
		} else if (path.endsWith("/banner/voidlist")) {
			appAuth(h);
			if (voidIds.contains(p.get("udid")) || voidIds.contains(p.get("member_id"))) {
				return obj("evasion", "Y");
			}
			JsonObject banner = voidListBanner.deepCopy();
			banner.addProperty("evasion", "N");
			return banner;
		} else if (path.endsWith("/members/analytics/referrer/ANDROID")) {
			if (h.getFirst("access_token") != null) {
				me(h);
			} else {
				appAuth(h);
			}
			JsonObject record = new JsonObject();
			p.forEach(record::addProperty);
			analytics.add(record);
			return "OK";
		} else if ((m = match(path, "/purchase/(google|onestore)/request")) != null) {
			Pay pay = new Pay();
			pay.memberId = me(h).id;
			pay.payId = "PAY" + (++nextId);
			pay.store = m.group(1);
			pay.inappId = need(p, "inapp_id");
			pay.payload = UUID.randomUUID().toString();
			pay.userPayload = p.get("user_payload");
			pays.put(pay.payId, pay);
			return obj("inappId", pay.inappId, "payload", pay.payload, "useType", "CONSUMABLE", "payId", pay.payId);
		} else if (path.endsWith("/purchase/google/verify")) {
			return verifyGoogle(me(h), need(p, "orders"), p.get("pay_id"));
		} else if (path.endsWith("/purchase/onestore/verify")) {
			return verifyOnestore(me(h), need(p, "purchase"));
		} else if ((m = match(path, "/purchase/([^/]+)/finish")) != null) {
			Pay pay = pays.get(m.group(1));
			if (pay == null || pay.memberId != me(h).id || !pay.paid) {
				throw new ApiError("2006", "no paid transaction " + m.group(1));
			}
			pay.finished = true;
			return true;
		}
		throw new ApiError("400", "no such path " + path);
	}

	/**
	 * Each receipt is accepted once; a request whose every receipt was accepted before is refused. A request
	 * naming no pay id (a retry) gets a receipt it accepted before again while the game has not finished its pay.
	 */
	private JsonArray verifyGoogle(Member mb, String orders, String payId) throws ApiError {
		// No signature is checked and no store is asked: a receipt counts when it parses, has an
		// orderId and matches a pay of the calling member.
		JsonElement parsed;
		try {
			parsed = JsonParser.parseString(orders);
		} catch (RuntimeException e) {
			throw new ApiError("260", "orders are not JSON");
		}
		JsonArray list = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
		if (parsed.isJsonObject() && parsed.getAsJsonObject().has("orders")) {
			list = parsed.getAsJsonObject().getAsJsonArray("orders");
		} else if (parsed.isJsonObject()) {
			list.add(parsed);
		}
		JsonArray results = new JsonArray();
		boolean anyNew = false;
		for (JsonElement order : list) {
			JsonObject receipt = receipt(order);
			if (receipt == null) {
				throw new ApiError("260", "no receipt in " + order);
			}
			String orderId = receipt.get("orderId").getAsString();
			String payload = order.isJsonObject() ? str(order.getAsJsonObject(), "developer_payload") : null;
			if (payload == null) {
				payload = str(receipt, "developerPayload");
			}
			if (payload == null || payload.isEmpty()) {
				payload = str(receipt, "obfuscatedProfileId"); // where Billing 3.x keeps the app's payload
			}
			Pay pay = payId != null && !payId.isEmpty() ? pays.get(payId) : null;
			for (Pay each : pays.values()) {
				if (pay == null && each.payload.equals(payload)) {
					pay = each;
				}
			}
			boolean isNew = receipts.add(orderId);
			Pay before = receiptPays.get(orderId);
			boolean again = before != null && !before.finished && (payId == null || payId.isEmpty());
			if (again) {
				pay = before;
			}
			anyNew |= isNew || again;
			boolean ok = (isNew || again) && pay != null && pay.memberId == mb.id;
			if (ok) {
				pay.paid = true;
				receiptPays.put(orderId, pay);
			}
			results.add(obj("orderId", orderId, "productId", str(receipt, "productId"), "payId", pay != null ? pay.payId : null,
					"productType", "inapp", "developerPayload", payload, "userPayload", pay != null ? pay.userPayload : null,
					"googlePurchaseToken", str(receipt, "purchaseToken"), "purchaseToken", ok ? UUID.randomUUID().toString() : null,
					"wrongMember", pay != null && pay.memberId != mb.id ? pay.memberId : 0,
					"time", receipt.has("purchaseTime") ? receipt.get("purchaseTime").getAsLong() : System.currentTimeMillis(),
					"result", ok, "isEffected", !isNew && !again));
		}
		if (!anyNew && list.size() > 0) {
			throw new ApiError("261", "receipts already registered");
		}
		return results;
	}

	/**
	 * The purchase JSON is taken as sent, with no signature check and no store lookup. The pay it
	 * marks paid is the caller's most recently requested unpaid onestore pay whose inappId equals
	 * storeId, because the loop below keeps the last match in request order.
	 */
	private JsonArray verifyOnestore(Member mb, String purchase) throws ApiError {
		JsonObject data;
		try {
			data = JsonParser.parseString(purchase).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiError("260", "purchase is not a JSON object");
		}
		String purchaseId = str(data, "purchaseId");
		if (purchaseId == null) {
			throw new ApiError("260", "no purchaseId");
		}
		if (!receipts.add("onestore:" + purchaseId)) {
			throw new ApiError("261", "purchase " + purchaseId + " already registered");
		}
		String productId = str(data, "storeId");
		Pay pay = null;
		for (Pay each : pays.values()) {
			if (!each.paid && each.memberId == mb.id && "onestore".equals(each.store) && each.inappId.equals(productId)) {
				pay = each;
			}
		}
		if (pay != null) {
			pay.paid = true;
		}
		JsonArray results = new JsonArray();
		results.add(obj("orderId", str(data, "orderId"), "productId", productId, "inappId", productId, "productType", "inapp",
				"payId", pay != null ? pay.payId : null, "purchaseId", purchaseId,
				"developerPayload", pay != null ? pay.payload : null, "userPayload", pay != null ? pay.userPayload : null,
				"purchaseToken", pay != null ? UUID.randomUUID().toString() : null, "time", System.currentTimeMillis(), "result", pay != null));
		return results;
	}

	/** The Google receipt (object with orderId): the order itself or one of its values, also as JSON text. */
	private static JsonObject receipt(JsonElement order) {
		if (order.isJsonPrimitive()) {
			try {
				order = JsonParser.parseString(order.getAsString());
			} catch (RuntimeException e) {
				return null;
			}
		}
		if (!order.isJsonObject()) {
			return null;
		}
		if (order.getAsJsonObject().has("orderId")) {
			return order.getAsJsonObject();
		}
		for (Map.Entry<String, JsonElement> e : order.getAsJsonObject().entrySet()) {
			JsonObject r = e.getValue().isJsonObject() || e.getValue().isJsonPrimitive() ? receipt(e.getValue()) : null;
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	private JsonObject login(Member mb, Map<String, String> p, boolean created) {
		agree(mb, p);
		String token = UUID.randomUUID().toString();
		tokens.put(token, mb.id);
		JsonObject agreements = new JsonObject();
		mb.agreements.forEach(agreements::addProperty);
		return obj("member", obj("memberId", mb.id, "nickname", mb.nickname, "regPath", mb.regPath,
				"anonymousYn", mb.providerId == null ? "Y" : "N", "email", ""),
				"access_token", token, "agreements", agreements, "new_member", created);
	}

	private static void agree(Member mb, Map<String, String> p) {
		for (String key : new String[] {"agree_service", "agree_privacy", "agree_ad", "agree_ad_night"}) {
			if (p.get(key) != null) {
				mb.agreements.put(key, p.get(key));
			}
		}
	}

	private Member newMember(Headers h, String udid, String providerId, String nickname, String regPath) {
		Member mb = new Member();
		mb.id = ++nextId;
		mb.appId = Long.parseLong(h.getFirst("app_id"));
		mb.udid = udid;
		mb.providerId = providerId;
		mb.nickname = nickname != null ? nickname : regPath + mb.id;
		mb.regPath = regPath;
		members.put(mb.id, mb);
		return mb;
	}

	private Member find(String field, String value) {
		for (Member mb : members.values()) {
			if (value != null && value.equals("udid".equals(field) ? mb.udid : mb.providerId)) {
				return mb;
			}
		}
		return null;
	}

	/** The member whose access token the request carries. */
	private Member me(Headers h) throws ApiError {
		Long id = tokens.get(h.getFirst("access_token"));
		if (id == null) {
			throw new ApiError("120", "access token missing, unknown or expired");
		}
		return members.get(id);
	}

	/** App authentication: the app_id and app_secret headers of the SDK's config. */
	private static void appAuth(Headers h) throws ApiError {
		String appId = h.getFirst("app_id");
		String secret = h.getFirst("app_secret");
		if (appId == null || !appId.matches("\\d+") || secret == null || secret.isEmpty()) {
			throw new ApiError("100", "app authentication failed");
		}
	}

	private static String need(Map<String, String> p, String key) throws ApiError {
		String v = p.get(key);
		if (v == null || v.isEmpty()) {
			throw new ApiError("121", key + " is required");
		}
		return v;
	}

	private static Matcher match(String path, String regex) {
		Matcher m = Pattern.compile(".*" + regex + "$").matcher(path);
		return m.matches() ? m : null;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/** JsonObject from key/value pairs; null values are left out. */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) kv[i], (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty((String) kv[i], (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty((String) kv[i], (Boolean) v);
			} else if (v != null) {
				o.addProperty((String) kv[i], v.toString());
			}
		}
		return o;
	}

	/** The query's parameters and the body's, read as JSON or as a form by the request's Content-Type. */
	private static Map<String, String> params(HttpExchange ex, String body) {
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("json") && !body.isEmpty()) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
				p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			}
		} else {
			p.putAll(form(body));
		}
		return p;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> p = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
