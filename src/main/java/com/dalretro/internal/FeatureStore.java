package com.dalretro.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalretro.core.Feature;

/**
 * Handles storing features on the device
 */
public final class FeatureStore {
	
	/**
	 * Abstracts feature store related errors
	 */
	public final static class FeatureStoreException extends Exception {}
	
	/**
	 * Save the feature on the device
	 */
	public static boolean saveFeature(Feature feature, Context context) {
		boolean wasSaved = false;
		SharedPreferences prefs = context.getSharedPreferences("ai_feature_key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(feature.getId(), feature.isEarned());
		wasSaved = editor.commit();
		return wasSaved;
	}
}
