/*
 * Fills a Session from the "ai_session_key" preferences: auth provider, provider token, token
 * expiry, email and user id. Missing keys leave null or 0 in the session. The method returns true
 * unless reading throws, in which case the session may be only partly filled.
 */
package com.dalretro.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Handles loading the session details
 *
 */
public final class SessionStore {
	
	/**
	 * I restore the session for the device
	 */
	public static boolean restoreSession(Session session, Context context) {
		boolean wasRestored = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences("ai_session_key", Context.MODE_PRIVATE);
			session.setProvider(prefs.getString("auth_provider", null));
			session.setProviderToken(prefs.getString("auth_provider_token", null));
			// A missing expiry becomes 0, which Session.isSessionValid treats as a token that
			// never expires.
			session.setTokenExpiry(prefs.getLong("auth_provider_token_expires", 0));
			
			// Restore user information from session (login)
			String email = prefs.getString("email", null);
			session.getUserInfo().setEmail(email);
			session.getUserInfo().setUserId(prefs.getString("user_id", null));
			wasRestored = true;
		} catch(Exception ex) {
			// The exception is swallowed after logging, and false is returned.
			Log.e("[DalreTro]","Problem restoring session");
		}
		return wasRestored;
	}
	
}
