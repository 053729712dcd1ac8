// Stand-in of the VPN provider's API server for tests and local runs (JDK HttpServer, Gson, in-memory state).
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The provider's API: POST /api/... with form parameters, answering {"code","message","notice","data"}.
 * Locations: us and de (free), jp (VIP, level 1); two gateways each plus one relay gateway, all
 * TCP listeners on 127.0.0.1 (see {@link Gateway}). Products: vip_month (30 days), vip_year (365 days).
 * Public fields and methods below are the hooks tests use to set up and inspect state.
 */
public final class ApiServer {
	/** Product id -> VIP days granted. */
	public static final Map<String, Integer> PRODUCTS = Map.of("vip_month", 30, "vip_year", 365);

	// Config answer (location.json); tests may change these before the app asks.
	public volatile String notice = "", adText = "", adUrl = "";
	public volatile boolean autoConnect, bannerEnabled, nativeEnabled, interstitialEnabled, purchaseEnabled = true;
	/** updateInfo: version code 1 is the app's own, so no update is offered by default. */
	public volatile int updateVersionCode = 1;
	public volatile String updateVersionName = "1.0", updateDescription = "";
	public volatile boolean forceUpdate;

	/** One line per /api/status/* call, e.g. "report gateway=127.0.0.1 status=1 errorCode=0". */
	public final List<String> statusLines = new CopyOnWriteArrayList<>();
	/** Path of every request received, in order. */
	public final List<String> requestPaths = new CopyOnWriteArrayList<>();
	/** The relay gateway every acquire answer carries (set by start). */
	public Gateway relay;

	private static final Gson GSON = new GsonBuilder().serializeNulls().create();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, JsonObject> locations = new LinkedHashMap<>();
	private final Map<String, List<Gateway>> gateways = new HashMap<>();
	private final List<Gateway> allGateways = new ArrayList<>();
	private long nextAccountId = 1;
	private int nextTicketId = 1;
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		ApiServer server = new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.getBaseUrl());
	}

	/** Starts on the given port (0 = a free one) on 127.0.0.1 and opens the gateways. */
	public synchronized ApiServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		addLocation("us", "United States", 0);
		addLocation("de", "Germany", 0);
		addLocation("jp", "Japan", 1);
		relay = new Gateway(this, "relay");
		allGateways.add(relay);
		return this;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
		}
		allGateways.forEach(Gateway::kill);
	}

	// ---- hooks ----

	/** Creates an account as register does; null if the username is empty or taken. */
	public synchronized Account createAccount(String username) {
		if (username == null || username.isEmpty() || accounts.containsKey(username)) {
			return null;
		}
		Account a = new Account(nextAccountId++, username, token(10), "fb" + token(8), token(10));
		accounts.put(username, a);
		return a;
	}

	public synchronized Account account(String username) {
		return accounts.get(username);
	}

	/** The gateways of a location ("us", "de", "jp"), alive or killed. */
	public synchronized List<Gateway> gateways(String locationId) {
		return gateways.get(locationId);
	}

	/** Closes the gateway listening on the port (connecting is refused from then on). */
	public synchronized boolean killGateway(int port) {
		allGateways.stream().filter(g -> g.port == port).forEach(Gateway::kill);
		return allGateways.stream().anyMatch(g -> g.port == port);
	}

	synchronized boolean gatewayAccepts(String username, String password) {
		return accounts.values().stream().anyMatch(a -> (a.signedIn && a.signInUsername.equals(username) && a.signInPassword.equals(password))
				|| (a.fallbackUsername.equals(username) && a.fallbackPassword.equals(password)));
	}

	// ---- HTTP ----

	@SuppressWarnings("serial")
	private static final class ApiError extends Exception {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A JSON object from key, value, key, value, ... (values: JsonElement, String, Number, Boolean or null). */
	static JsonObject json(Object... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object v = keysAndValues[i + 1];
			o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
		}
		return o;
	}

	private void addLocation(String id, String name, int level) throws IOException {
		locations.put(id, json("id", id, "name", name, "countryCode", id, "host", "127.0.0.1", "level", level));
		gateways.put(id, List.of(new Gateway(this, id), new Gateway(this, id)));
		allGateways.addAll(gateways.get(id));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			requestPaths.add(path);
			if (path.equals("/faq.html")) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>FAQ</title></head><body><h1>FAQ</h1>"
						+ "<p><b>How do I connect?</b> Pick a location and tap the connect button.</p>"
						+ "<p><b>What does VIP give?</b> All locations, including VIP ones.</p></body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/download/[A-Za-z0-9._-]+\\.apk")) {
				byte[] apk = new byte[64 * 1024];
				for (int i = 0; i < apk.length; i++) {
					apk[i] = (byte) (i % 251);
				}
				send(ex, 200, "application/vnd.android.package-archive", apk);
			} else if (path.startsWith("/api/")) {
				JsonObject body;
				try {
					body = json("code", 0, "message", "", "notice", "", "data", api(path.substring(4), params(ex), ex));
				} catch (ApiError e) {
					body = json("code", e.code, "message", e.getMessage(), "notice", "", "data", null);
				}
				send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonElement api(String path, Map<String, String> p, HttpExchange ex) throws ApiError, IOException {
		switch (path) {
			case "/register.json": {
				Account a = createAccount(p.get("username"));
				if (a == null) {
					throw new ApiError(-1, p.get("username").isEmpty() ? "Username is required" : "Username already registered");
				}
				a.token = token(16);
				return json("account", a.toJson(), "token", a.token, "alias", p.get("alias"), "channel", p.get("channel"),
						"region", "us", "platform", p.get("platform"), "deviceId", p.get("deviceId"), "sessionKey", token(16));
			}
			case "/location.json":
				return config();
			case "/acquire.json":
				return acquire(auth(p), p.get("location"), ex);
			case "/googleSignIn.json": {
				Account a = auth(p);
				String idToken = p.get("idToken");
				if (idToken.isEmpty()) {
					throw new ApiError(-1, "Google sign-in failed");
				}
				int bar = idToken.indexOf('|');
				a.displayName = bar >= 0 ? idToken.substring(0, bar) : idToken;
				a.signedIn = true;
				a.loginType = 1;
				if (a.signInUsername.isEmpty()) {
					a.signInUsername = "g" + token(8);
					a.signInPassword = token(10);
				}
				return a.toJson();
			}
			case "/payment/applyGooglePayment.json": {
				Account a = signedIn(auth(p));
				if (!PRODUCTS.containsKey(p.get("productId"))) {
					throw new ApiError(-1, "Unknown product");
				}
				grant(a, p.get("productId"), p.get("token"));
				return a.toJson();
			}
			case "/payment/applyRecoverPayment.json":
				return recover(signedIn(auth(p)), p.get("purchaseList"));
			case "/ticket/listTicket.json": {
				JsonArray items = new JsonArray();
				auth(p).tickets.forEach(t -> items.add(t.listItem()));
				return json("tickets", items);
			}
			case "/ticket/new.json": {
				Account a = auth(p);
				Ticket t = new Ticket(nextTicketId++, p.get("log"));
				t.messages.add(message(p));
				a.tickets.add(t);
				return t.thread();
			}
			case "/ticket/ticketDetail.json":
				return ticket(auth(p), p).thread();
			case "/ticket/reply.json": {
				Ticket t = ticket(auth(p), p);
				t.messages.add(message(p));
				return t.thread();
			}
			case "/ticket/setViewed.json": {
				Account a = auth(p);
				ticket(a, p).viewed = true;
				return a.toJson();
			}
			case "/status/report.json":
				return status("report", p, "gateway", "status", "errorCode");
			case "/status/errorDetail.json":
				return status("errorDetail", p, "gateway", "status", "errorCode", "type", "reconnect");
			case "/status/gatewaySpeed.json":
				return status("gatewaySpeed", p, "speeds");
			default:
				throw new ApiError(-1, "Unknown request " + path);
		}
	}

	private JsonObject config() {
		JsonArray list = new JsonArray();
		locations.values().forEach(list::add);
		JsonObject update = json("versionCode", updateVersionCode, "versionName", updateVersionName, "description", updateDescription,
				"downloadUrl", getBaseUrl() + "/download/update.apk", "forceUpdate", forceUpdate);
		return json("locations", list, "bannerEnabled", bannerEnabled, "nativeEnabled", nativeEnabled,
				"interstitialEnabled", interstitialEnabled, "baseUrl", getBaseUrl(),
				"adUrl", adUrl, "adText", adText, "purchaseEnabled", purchaseEnabled, "freePingMs", 1500, "freePingLimit", 10,
				"updateInfo", update, "autoConnect", autoConnect, "routeConfig", "", "serverConfig", "", "notice", notice);
	}

	private JsonObject acquire(Account a, String location, HttpExchange ex) throws ApiError {
		JsonObject loc = locations.get(location);
		if (loc == null) {
			throw new ApiError(-1, "Unknown location");
		}
		if (a.isVipExpired()) {
			throw new ApiError(-11, "Your VIP has expired");
		}
		if (loc.get("level").getAsInt() > 0 && a.vipType == 0) {
			throw new ApiError(-15, "This location is for VIP users");
		}
		JsonArray main = new JsonArray();
		gateways.get(location).forEach(g -> main.add(gatewayVo(g)));
		JsonArray relays = new JsonArray();
		relays.add(gatewayVo(relay));
		return json("userAccount", a.toJson(), "geo", "us", "userIp", ex.getRemoteAddress().getAddress().getHostAddress(),
				"gateways", main, "relayGateways", relays);
	}

	private static JsonObject gatewayVo(Gateway g) {
		return json("server", "127.0.0.1", "port", g.port, "certificateAlias", "");
	}

	private JsonObject recover(Account a, String purchaseList) throws ApiError {
		int valid = 0;
		try {
			for (JsonElement e : JsonParser.parseString(purchaseList).getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				String productId = o.has("productId") ? o.get("productId").getAsString() : "";
				if (PRODUCTS.containsKey(productId)) {
					grant(a, productId, o.has("purchaseToken") ? o.get("purchaseToken").getAsString() : "");
					valid++;
				}
			}
		} catch (RuntimeException e) {
			throw new ApiError(-1, "Bad purchase list");
		}
		if (valid == 0) {
			throw new ApiError(-1, "No valid purchase");
		}
		return a.toJson();
	}

	/** Grants the product's days once per purchase token; an empty or missing token grants nothing. */
	private static void grant(Account a, String productId, String purchaseToken) {
		if (purchaseToken != null && !purchaseToken.isEmpty() && a.purchaseTokens.add(purchaseToken)) {
			a.addVipDays(PRODUCTS.get(productId));
		}
	}

	private JsonElement status(String name, Map<String, String> p, String... keys) {
		StringBuilder line = new StringBuilder(name);
		for (String k : keys) {
			line.append(' ').append(k).append('=').append(p.get(k));
		}
		statusLines.add(line.toString());
		return null;
	}

	private Account auth(Map<String, String> p) throws ApiError {
		Account a = accounts.get(p.get("username"));
		if (a != null && a.password.equals(p.get("password"))) {
			return a;
		}
		String su = p.get("signInUsername");
		return accounts.values().stream()
				.filter(b -> b.signedIn && !su.isEmpty() && su.equals(b.signInUsername) && b.signInPassword.equals(p.get("signInPassword")))
				.findFirst().orElseThrow(() -> new ApiError(-1, "Invalid account"));
	}

	private static Account signedIn(Account a) throws ApiError {
		if (!a.signedIn) {
			throw new ApiError(-1, "Please sign in first");
		}
		return a;
	}

	private static Ticket ticket(Account a, Map<String, String> p) throws ApiError {
		String id = p.get("ticketId");
		Ticket t = id.matches("\\d{1,9}") ? a.ticket(Integer.parseInt(id)) : null;
		if (t == null) {
			throw new ApiError(-1, "Ticket not found");
		}
		return t;
	}

	private static Ticket.Message message(Map<String, String> p) throws ApiError {
		String content = p.get("content").trim();
		if (content.isEmpty()) {
			throw new ApiError(-1, "Content is empty");
		}
		return new Ticket.Message(content, !"false".equals(p.get("fromUser")));
	}

	/** Query and form-body parameters; a missing one reads as "". */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				String v = super.get(key);
				return v != null ? v : "";
			}
		};
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq >= 0 ? pair.substring(0, eq) : pair;
			String v = eq >= 0 ? pair.substring(eq + 1) : "";
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A random hex string of the given length (at most 16). */
	private String token(int length) {
		return String.format("%016x", random.nextLong()).substring(0, length);
	}
}
