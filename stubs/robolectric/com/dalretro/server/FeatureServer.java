/*
 * Stand-in for the feature server that com.dalretro.core.DalreTroManager talks to: a small HTTP
 * server on 127.0.0.1 (any free port), its data in memory, seeded from feature_server_seed.json
 * (stubs/data). It checks the application's key and request signature, signs users in with a
 * token from the sign-in stand-in, and serves tokens, features, feature unlocks, code redemption
 * and campaigns under /api/v1/. Point the app at it through the "api_host" meta-data = apiHost().
 */
package com.dalretro.server;

import com.dalretro.facebook.FacebookLogin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeatureServer {

	private static final String PREFIX = "/api/v1/";

	private final HttpServer http;
	private final String root;
	private final Map<String, String> appSecrets = new HashMap<String, String>();
	private final Map<String, JSONObject> features = new HashMap<String, JSONObject>();
	private final List<String> featureOrder = new ArrayList<String>();
	private final Map<String, JSONObject> codes = new HashMap<String, JSONObject>();
	private final Set<String> usedCodes = new HashSet<String>();
	private final JSONObject config;
	private final List<JSONObject> seededCampaigns = new ArrayList<JSONObject>();
	private List<JSONObject> campaigns;
	// session token -> email
	private final Map<String, String> sessions = new HashMap<String, String>();
	// owner (user email, or device session id) -> feature id -> unlock count
	private final Map<String, Map<String, Integer>> unlocks = new HashMap<String, Map<String, Integer>>();
	private final List<String> requests = new ArrayList<String>();

	private FeatureServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		InputStream in = FeatureServer.class.getClassLoader().getResourceAsStream("feature_server_seed.json");
		JSONObject seed = new JSONObject(read(in).replace("${server}", root));
		JSONArray apps = seed.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			appSecrets.put(apps.getJSONObject(i).getString("key"), apps.getJSONObject(i).getString("secret"));
		}
		JSONArray fs = seed.getJSONArray("features");
		for (int i = 0; i < fs.length(); i++) {
			features.put(fs.getJSONObject(i).getString("unique_id"), fs.getJSONObject(i));
			featureOrder.add(fs.getJSONObject(i).getString("unique_id"));
		}
		JSONArray cs = seed.getJSONArray("codes");
		for (int i = 0; i < cs.length(); i++) {
			codes.put(cs.getJSONObject(i).getString("code"), cs.getJSONObject(i));
		}
		config = seed.getJSONObject("config");
		JSONArray camps = seed.getJSONArray("campaigns");
		for (int i = 0; i < camps.length(); i++) {
			seededCampaigns.add(camps.getJSONObject(i));
		}
		campaigns = new ArrayList<JSONObject>(seededCampaigns);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				reply(exchange, 500, "{\"message\": " + JSONObject.quote("Server error: " + e) + "}");
			}
		});
	}

	public static FeatureServer start() throws Exception {
		FeatureServer server = new FeatureServer();
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** The value for the app's "api_host" meta-data. */
	public String apiHost() {
		return root + PREFIX.substring(1);
	}

	/** Requests served so far, as "METHOD path" (path relative to the api host, no query). */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** Feature ids unlocked for an owner: a user's email, or a device's session id. */
	public synchronized Set<String> unlocksOf(String owner) {
		Map<String, Integer> m = unlocks.get(owner);
		return m == null ? new HashSet<String>() : new HashSet<String>(m.keySet());
	}

	/** Drops every session token, as a server-side expiry would: later calls with one get 401. */
	public synchronized void forgetSessions() {
		sessions.clear();
	}

	/** Serves only the seeded campaigns with these tokens (none for no tokens). */
	public synchronized void setCampaigns(String... tokens) {
		campaigns = new ArrayList<JSONObject>();
		for (JSONObject c : seededCampaigns) {
			for (String t : tokens) {
				if (t.equals(c.optString("token"))) campaigns.add(c);
			}
		}
	}

	/** Serves this promos_url in the campaigns' config. */
	public synchronized void setPromosUrl(String url) throws Exception {
		config.put("promos_url", url);
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String rawPath = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = read(ex.getRequestBody());
		if (!rawPath.startsWith(PREFIX)) {
			if (rawPath.startsWith("/promos")) {
				reply(ex, 200, "<html><body>Promotions</body></html>");
			} else {
				reply(ex, 404, error("Not found"));
			}
			return;
		}
		String path = rawPath.substring(PREFIX.length());
		requests.add(method + " " + path);

		// application key and signature
		String key = ex.getRequestHeaders().getFirst("X-Api-Key");
		String secret = key == null ? null : appSecrets.get(key);
		String file = rawPath + (query == null ? "" : "?" + query);
		String expected = secret == null ? null
				: sign(secret, method + "\n" + file + "\n" + ex.getRequestHeaders().getFirst("X-Api-Timestamp") + "\n" + body);
		String given = ex.getRequestHeaders().getFirst("X-Api-Signature");
		if (expected == null || given == null
				|| !MessageDigest.isEqual(expected.getBytes("UTF-8"), given.getBytes("UTF-8"))) {
			reply(ex, 403, error("Unknown application or bad signature"));
			return;
		}

		// the signed-in user, if a session token came
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
		String user = token == null ? null : sessions.get(token);
		if (token != null && user == null) {
			reply(ex, 401, error("Session expired"));
			return;
		}
		String device = ex.getRequestHeaders().getFirst("X-Session-Id");
		String[] parts = path.split("/");

		if (method.equals("POST") && path.equals("tokens")) {
			String provider = ex.getRequestHeaders().getFirst("X-Auth-Provider");
			String email = "facebook".equals(provider)
					? FacebookLogin.accountFor(ex.getRequestHeaders().getFirst("X-Auth-Provider-Token")) : null;
			if (email == null) {
				reply(ex, 401, error("Invalid sign-in token"));
				return;
			}
			String sessionToken = UUID.randomUUID().toString();
			sessions.put(sessionToken, email);
			reply(ex, 200, new JSONObject().put("access_token", sessionToken).put("email", email).toString());
		} else if (method.equals("GET") && path.equals("features")) {
			JSONArray arr = new JSONArray();
			for (String id : featureOrder) {
				arr.put(featureJson(id, user, device));
			}
			reply(ex, 200, arr.toString());
		} else if (method.equals("PUT") && parts.length == 3 && parts[0].equals("features") && parts[2].equals("unlock")) {
			if (!features.containsKey(parts[1])) {
				reply(ex, 404, error("Unknown feature"));
				return;
			}
			unlock(user != null ? user : device, parts[1]);
			reply(ex, 200, new JSONObject().put("feature", featureJson(parts[1], user, device)).toString());
		} else if (method.equals("PUT") && parts.length == 2 && parts[0].equals("codes")) {
			if (user == null) {
				reply(ex, 401, error("Sign in required"));
				return;
			}
			JSONObject code = codes.get(parts[1]);
			if (code == null) {
				reply(ex, 404, error("Unknown code"));
			} else if (usedCodes.contains(parts[1])) {
				reply(ex, 409, error("Code already redeemed"));
			} else {
				usedCodes.add(parts[1]);
				unlock(user, code.getString("feature"));
				reply(ex, 200, new JSONObject().put("feature", featureJson(code.getString("feature"), user, device))
						.put("message", code.getString("message")).toString());
			}
		} else if (method.equals("GET") && path.equals("campaigns")) {
			reply(ex, 200, new JSONObject().put("config", config).put("campaigns", new JSONArray(campaigns)).toString());
		} else {
			reply(ex, 404, error("Not found"));
		}
	}

	private void unlock(String owner, String featureId) {
		Map<String, Integer> m = unlocks.get(owner);
		if (m == null) unlocks.put(owner, m = new HashMap<String, Integer>());
		m.put(featureId, m.containsKey(featureId) ? m.get(featureId) + 1 : 1);
	}

	private JSONObject featureJson(String id, String user, String device) throws Exception {
		JSONObject f = new JSONObject(features.get(id).toString());
		int count = 0;
		for (String owner : new String[] { user, device }) {
			Map<String, Integer> m = owner == null ? null : unlocks.get(owner);
			if (m != null && m.containsKey(id)) count += m.get(id);
		}
		return f.put("earned", count > 0).put("usage_count", count);
	}

	private static String error(String message) throws Exception {
		return new JSONObject().put("message", message).toString();
	}

	private static String sign(String secret, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
