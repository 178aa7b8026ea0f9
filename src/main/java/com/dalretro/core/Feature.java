package com.dalretro.core;

/**
 * A feature's id is the key it is stored under in the map passed to onFeaturesSynced, so ids must
 * be unique within one sync.
 */
public interface Feature {

	public enum FeatureType {
	   CONSUMABLE,
	   NON_CONSUMABLE
	}
	
	/**
	 * Get feature id
	 * 
	 * @return the unique feature id
	 */
	public String getId();
	
	/**
	 * Get feature name
	 * 
	 * @return feature name
	 */
	public String getName();
	
	/**
	 * Get feature description
	 * 
	 * @return description of the feature
	 */
	public String getDescription();
	
	/**
	 * Get feature type
	 * 
	 * @return the feature type
	 */
	public FeatureType getFeatureType();
	
	/**
	 * Get maximum feature consumption count
	 * 
	 * @return the feature maximum usage count
	 */
	public int getMaxUsage();
	
	/**
	 * Get whether the user has earned the feature
	 * 
	 * @return true if the feature has been earned, false otherwise
	 */
	public boolean isEarned();
	
	/**
	 * Get feature user earned count.
	 * 
	 * @return the feature count of feature earned by user.
	 */
	public int getUsageCount();
}
