/*
 * Persists promos as JSON strings in the "ab_promo_store" preferences, keyed by promo id. The same
 * file also holds settings whose keys contain the popup-interval, last-synced or URL key names,
 * and the listing methods skip those. loadPromo parses one entry and deletes it if the JSON is
 * broken. loadAllPromos parses every promo entry and only skips the broken ones. getPromoUrl reads
 * the stored URL setting.
 */
package com.dalretro.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromoStore {
	
	/**
	 * Save the promo on the device
	 */
	public static boolean savePromo(String promoId, String promoJson, Context context) {
		boolean wasSavePromo = false;
		SharedPreferences prefs = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(promoId,promoJson);
		// commit writes synchronously and returns whether the write succeeded.
		wasSavePromo = editor.commit();
		return wasSavePromo;
	}
	
	/**
	 * Load a saved promo
	 */
	public static Promo loadPromo(String promoId, Context context) {
		StoredPromo returnPromo = null;
		String promoJson;
		
		SharedPreferences prefs = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
		try {
			// A missing id yields null, so the method returns null without touching the store.
			promoJson = prefs.getString(promoId, null);
			if (promoJson != null) {
				JSONObject json = new JSONObject(promoJson);
				returnPromo = new StoredPromo(json);
			}
		} catch(JSONException e) {
			Log.e("[DalreTro]","error getting promo from store: " + e.getMessage());
			// A broken entry is deleted so later loads stop failing on it; null is still returned.
			removePromo(promoId,context); // remove possibly broken entry
		}
		return returnPromo;
	}
	
	/**
	 * load the stored promos
	 */
	@SuppressWarnings("unchecked")
	public static List loadAllPromos(Context context) {
		ArrayList<StoredPromo> storedPromos = new ArrayList<StoredPromo>();
		SharedPreferences prefs = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
		Map<String,?> keys = prefs.getAll();
		for(String key : keys.keySet() ) {
			// Setting keys are excluded by substring match, so any key containing one of these
			// names is left out, not just exact matches.
			if(!key.contains("ab_promos_popup_interval_key") && !key.contains("ab_promos_last_synced_key") && !key.contains("ab_promos_url_key") ) {
				try {
					// Values are read through toString; an entry that is not valid JSON is logged
					// and skipped but, unlike in loadPromo, not removed.
					String promo = keys.get(key).toString();
					JSONObject promoObject = new JSONObject(promo);
					storedPromos.add(new StoredPromo(promoObject));
				} catch(JSONException e) {
					Log.e("[DalreTro]","error getting promos from store + " + e.getMessage());
				}
			}
		}
		return storedPromos;
	}
	
	/**
	 * list all the keys for the promos, excluding internal
	 */
	@SuppressWarnings("unchecked")
	public static List listPromoKeys(Context context) {
		ArrayList<String> promoKeys = new ArrayList<String>();
		
		SharedPreferences prefs = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
		Map<String,?> keys = prefs.getAll();
		for(String key : keys.keySet() ) {
			// Uses the same exclusion test as loadAllPromos, so both methods see the same set of
			// promo keys.
			if(!key.contains("ab_promos_popup_interval_key") && !key.contains("ab_promos_last_synced_key") && !key.contains("ab_promos_url_key") ) {
				promoKeys.add(key);
			}
		}
		
		return promoKeys;
	}
	
	/**
	 * Removes a promo from the store
	 */
	public static boolean removePromo(String promoId, Context context) {
		boolean wasRemoved = false;
		SharedPreferences prefs = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(promoId);
		wasRemoved = editor.commit();
		return wasRemoved;
	}
	
	public static String getPromoUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
		// Returns an empty string when no URL has been stored.
		String promoUrl = prefs.getString("ab_promos_url_key", "");
		return promoUrl;
	}
}
