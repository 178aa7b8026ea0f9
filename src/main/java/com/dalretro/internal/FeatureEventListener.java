package com.dalretro.internal;

import com.dalretro.core.Feature;

/**
 * I listen to the events for feature handling
 *
 */
public interface FeatureEventListener {
	public void onFeatureEarned(Feature feature, String message);
	public void onReset();
	public void onError(String message);
	public void onMessage(String message);
}
