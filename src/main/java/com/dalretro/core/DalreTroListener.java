package com.dalretro.core;

import java.util.Map;

/**
 * Listener for server feature events
 *
 */
public interface DalreTroListener {
	/**
	* Called when features are synced with the server.
	* 
	* @param features - map of feature ids to features
	* 
	*/
	public void onFeaturesSynced(Map<String, Feature> features);
	
	/**
	 * Called when a feature is unlocked.
	 * 
	 * @param feature - Feature details
	 */
	public void onFeatureUnlocked(Feature feature);
}
