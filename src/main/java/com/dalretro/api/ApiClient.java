/*
 * Requests pass from execute to a shared daemon thread pool, where send builds the URL, adds the
 * query (GET) or a JSON body (other methods), and sets the headers. An HMAC-SHA256 signature
 * covers the method, path with query, timestamp and body. send then writes the body and reads the
 * status and the response text. The outcome is posted back to the main looper, where the status
 * picks the callback; any exception instead goes to onError.
 */
package com.dalretro.api;

import android.os.Handler;
import android.os.Looper;

import com.dalretro.internal.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Sends requests to the feature server off the main thread and answers on the main thread.
 * Every request carries the application key, a signature made with the application secret, and
 * the session's details (session token, device session id, sign-in provider and app details).
 */
public final class ApiClient {

	/**
	 * Result of a request, called on the main thread.
	 */
	public interface Callback {
		/** The server answered with a 2xx status. */
		public void onSuccess(ApiResponse response);

		/** The server answered with any other status. */
		public void onFailure(ApiResponse response);

		/** The server could not be reached or the exchange broke off. */
		public void onError(String message);
	}

	/**
	 * A stalled connect or read ends in a SocketTimeoutException, which execute reports through
	 * onError.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 20000;

	/**
	 * One pool is shared by every client. Its daemon threads do not keep the process's JVM from
	 * exiting while requests are pending.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "DalreTroApiClient");
			t.setDaemon(true);
			return t;
		}
	});

	private final String host;
	private final String apiKey;
	private final String apiSecret;
	private final Session session;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ApiClient(String host, String apiKey, String apiSecret, Session session) {
		this.host = host;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.session = session;
	}

	public final void execute(final ApiRequest request, final Callback callback) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final ApiResponse response;
				try {
					response = send(request);
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Some exceptions have no message; toString still gives at least the
							// class name.
							callback.onError(e.getMessage() != null ? e.getMessage() : e.toString());
						}
					});
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						int status = response.getStatusCode();
						// For example, 204 goes to onSuccess, while 304 or 404 go to onFailure.
						if (status >= 200 && status < 300) {
							callback.onSuccess(response);
						} else {
							callback.onFailure(response);
						}
					}
				});
			}
		});
	}

	private ApiResponse send(ApiRequest request) throws Exception {
		String method = request.getMethod().name();
		// A GET keeps body empty, so its signed text ends with an empty last line.
		String query = "";
		String body = "";
		Map<String, Object> params = request.getParams();
		if (request.getMethod() == ApiRequest.Method.GET) {
			if (params != null && !params.isEmpty()) {
				query = "?" + encodeQuery(params);
			}
		} else {
			// A null params map is sent as "{}", and the signature covers that same text.
			body = params == null ? "{}" : new JSONObject(params).toString();
		}

		String base = host.endsWith("/") ? host : host + "/";
		URL url = new URL(base + request.getPath() + query);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");

			String timestamp = Long.toString(System.currentTimeMillis());
			conn.setRequestProperty("X-Api-Key", apiKey);
			conn.setRequestProperty("X-Api-Timestamp", timestamp);
			conn.setRequestProperty("X-Api-Signature", sign(method + "\n" + url.getFile() + "\n" + timestamp + "\n" + body));
			addSessionHeaders(conn);

			// The body is written only after every header is set, because request properties
			// cannot be changed once the output stream is opened.
			if (request.getMethod() != ApiRequest.Method.GET) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// The length is the UTF-8 byte count, not the character count, so non-ASCII bodies
				// declare the right size.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}

			int status = conn.getResponseCode();
			// getInputStream throws for statuses of 400 and up, so those read the error stream.
			// That stream can be null, which leaves the body null.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new ApiResponse(status, conn.getResponseMessage(), in == null ? null : readAll(in));
		} finally {
			conn.disconnect();
		}
	}

	/** The session's details, each under its own header. */
	private void addSessionHeaders(HttpURLConnection conn) {
		// With no session, the request goes out with only the key, timestamp and signature
		// headers.
		if (session == null) return;
		header(conn, "Authorization", session.getSessionToken() == null ? null : "Bearer " + session.getSessionToken());
		header(conn, "X-Session-Id", session.getSessionId());
		header(conn, "X-Auth-Provider", session.getProvider());
		header(conn, "X-Auth-Provider-Token", session.getProviderToken());
		// The expiry is sent only together with a provider token.
		header(conn, "X-Auth-Provider-Expires", session.getProviderToken() == null ? null : Long.toString(session.getTokenExpiry()));
		header(conn, "X-Package", session.getPackageName());
		header(conn, "X-App-Version", session.getAppVersion());
		header(conn, "X-Sdk-Version", session.getSdkVersion());
		header(conn, "X-Device", session.getDevice());
		header(conn, "X-Os", session.getOs());
		header(conn, "X-Os-Version", session.getOsVersion());
		header(conn, "X-Country", session.getCountry());
	}

	private static void header(HttpURLConnection conn, String name, String value) {
		if (value != null) conn.setRequestProperty(name, value);
	}

	private String sign(String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec((apiSecret == null ? "" : apiSecret).getBytes("UTF-8"), "HmacSHA256"));
		byte[] digest = mac.doFinal(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Masking stops negative bytes from sign-extending, so byte -1 becomes "ff". A 32-byte
			// digest gives 64 hex characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String encodeQuery(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// Pairs follow the map's iteration order. A null value becomes "null", and spaces encode
		// as "+", so {q="a b"} gives "q=a+b".
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The bytes are decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
