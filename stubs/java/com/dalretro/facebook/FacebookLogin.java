/*
 * Stand-in for the outside sign-in service (a social network's login SDK and its servers).
 * authorize signs the local test account in at once, issuing a random access token and an expiry
 * that this stand-in remembers; logout forgets them. accountFor is how the feature server
 * stand-in checks a token it is shown, as the real server would ask the sign-in service.
 */
package com.dalretro.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FacebookLogin {

	public interface Listener {
		public void onSuccess(Bundle values);
		public void onCancel();
		public void onError(FacebookError error);
		public void onError(FacebookDialogError error);
	}

	/** The account that the stand-in signs in. */
	public static final String ACCOUNT = "player@example.com";

	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
	private static final String STORE = "fb_login_store";
	private static final SecureRandom RANDOM = new SecureRandom();
	// issued token -> {account, expiry}
	private static final Map<String, Object[]> ISSUED = new HashMap<String, Object[]>();

	private final String appId;
	private String accessToken;
	private long expiresAt;

	public FacebookLogin(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs the account in and reports it on the main thread, as the sign-in dialog would once
	 * closed. The values carry access_token and expires_in (seconds).
	 */
	public void authorize(final Activity activity, String[] permissions, final Listener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (appId == null || appId.length() == 0) {
					listener.onError(new FacebookError("No application id"));
					return;
				}
				byte[] raw = new byte[24];
				RANDOM.nextBytes(raw);
				StringBuilder token = new StringBuilder();
				for (byte b : raw) token.append(String.format("%02x", b & 0xff));
				accessToken = token.toString();
				expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
				synchronized (ISSUED) {
					ISSUED.put(accessToken, new Object[] { ACCOUNT, expiresAt });
				}
				activity.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
					.putString("access_token", accessToken).commit();
				Bundle values = new Bundle();
				values.putString("access_token", accessToken);
				values.putString("expires_in", Long.toString(TOKEN_LIFETIME_MS / 1000));
				listener.onSuccess(values);
			}
		});
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Expiry of the access token, in milliseconds since the epoch. */
	public long getExpiresAt() {
		return expiresAt;
	}

	/** Forgets the signed-in token of this device: it is no longer valid anywhere. */
	public void logout(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
		String token = prefs.getString("access_token", null);
		if (token != null) {
			synchronized (ISSUED) {
				ISSUED.remove(token);
			}
		}
		prefs.edit().clear().commit();
		accessToken = null;
		expiresAt = 0;
	}

	/**
	 * @return the account a token was issued to, or null for a token never issued, logged out
	 *         or expired
	 */
	public static String accountFor(String token) {
		synchronized (ISSUED) {
			Object[] entry = token == null ? null : ISSUED.get(token);
			if (entry == null || System.currentTimeMillis() >= (Long) entry[1]) return null;
			return (String) entry[0];
		}
	}
}
