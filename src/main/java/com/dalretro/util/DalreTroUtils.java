package com.dalretro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

/**
 * Helpers shared by the library.
 */
public final class DalreTroUtils {

	private static final String INSTALL_STORE = "ab_install_store";
	private static final String INSTALL_ID_KEY = "ab_install_id_key";

	private DalreTroUtils() {
	}

	/**
	 * The id of this install: made once, kept in the app's preferences (apart from the session
	 * store, which sign-out clears) and returned unchanged afterwards.
	 */
	public static synchronized String buildSessionId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(INSTALL_STORE, Context.MODE_PRIVATE);
		String id = prefs.getString(INSTALL_ID_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(INSTALL_ID_KEY, id).commit();
		}
		return id;
	}

	public static URL toUrl(String url) throws MalformedURLException {
		return new URL(url);
	}
}
