package com.dalretro.internal;

import com.dalretro.core.Feature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows required details about a feature
 */
public final class ServerFeature implements Feature {
	
	/**
	 * The name of the feature
	 */
	private String name;
	
	/**
	 * The unique key for the feature
	 */
	private String id;
	
	/**
	 * Description of the feature
	 */
	private String description;
	
	/**
	 * The type of feature
	 */
	private String featureType;
	
	/**
	 * The usage count for this feature
	 */
	private int usageCount;
	
	/**
	 * The max usage for this feature
	 */
	private int maxUsage;
	
	/**
	 * Indicates whether or not the feature has been earned
	 */
	private boolean earned;

	/**
	 * Returns a new feature specific to it's key
	 * @param key the unique key of the earnable feature
	 */
	public ServerFeature(String key) {
		this.id = key;

		// A feature created from its key alone is treated as earned
		this.earned = true;
	}

	/**
	 * Returns a new feature specific to it's key and json object
	 * @param json the json description of the earnable feature
	 */
	public ServerFeature(JSONObject json) throws JSONException {
		this.earned = json.getBoolean("earned");
		this.usageCount = json.getInt("usage_count");
		this.maxUsage = json.getInt("max_usage");
		this.featureType = json.getString("feature_type");
		this.name = json.getString("name");
		this.id = json.getString("unique_id");
		this.description = json.getString("description");
	}
	
	public final int getMaxUsage() {
		return maxUsage;
	}
	
	public final int getUsageCount() {
		return usageCount;
	}
	
	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getId() {
		return id;
	}

	@Override
	public final boolean isEarned() {
		return earned;
	}

	@Override
	public final String getDescription() {
		return description;
	}
	
	public final Feature.FeatureType getFeatureType() {
		return "consumable".equals(this.featureType) ? Feature.FeatureType.CONSUMABLE : Feature.FeatureType.NON_CONSUMABLE;
	}
}
