/*
 * Describes one promotion as the popup code uses it: display text, target link, popup and
 * cross-promotion flags, and a popup count that can be serialized to JSON.
 */
package com.dalretro.internal;

import org.json.JSONObject;

public interface Promo {
	public String getToken();
	public String getPublicUrl();
	public String getHeader();
	public String getMessage();
	public String getFeatureUniqueId();
	public boolean isPopup();
	public boolean isCrossPromotion();
	public void incrementPopupCount();
	public int getPopupCount();
	public JSONObject toJson();
	public void setPopupCount(int popupCount);
}
