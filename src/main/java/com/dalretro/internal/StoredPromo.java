/*
 * Implements Promo by copying values out of a JSON object and writing them back with toJson, so a
 * promo survives a save and load through PromoStore. Every key is required except popup_count, and
 * a missing or mistyped key makes the constructor throw JSONException. Title, image URL and max
 * popup have no getters here and are kept only so they are written back by toJson. The popup count
 * is the only state that changes after construction.
 */
package com.dalretro.internal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoredPromo implements Promo {
	private static String TAG = "PROMO";
    private String token;
    private String publicUrl;
    private String title;
    private String header;
    private String message;
    private String imageUrl;
    private String featureUniqueId;
    private int maxPopup;
    private int popupCount;
    private boolean popup;
    private boolean crossPromotion;
    
    /**
     * Throws on the first missing or mistyped key, so no partly built promo escapes.
     */
    public StoredPromo(JSONObject jsonPromo) throws JSONException {
    	this.token = jsonPromo.getString("token");
        this.publicUrl = jsonPromo.getString("public_url");
        this.title = jsonPromo.getString("title");
    	this.header = jsonPromo.getString("header");
        this.message = jsonPromo.getString("message");
        this.imageUrl = jsonPromo.getString("image_url");
        this.featureUniqueId = jsonPromo.getString("feature_unique_id");
        this.popup = jsonPromo.getBoolean("popup");
        this.maxPopup = jsonPromo.getInt("max_popup");

        // Popup count may be missing
        if (jsonPromo.has("popup_count")) {
        	this.popupCount = jsonPromo.getInt("popup_count");
        } else {
        	this.popupCount = 0;
        }

        this.crossPromotion = jsonPromo.getBoolean("cross_promotion");
    }
		
	@Override
	public final String getToken() {
		return token;
	}

	@Override
	public final void setPopupCount(int popupCount) {
		this.popupCount = popupCount;
	}

	@Override
	public final String getPublicUrl() {
		return publicUrl;
	}

	@Override
	public final String getHeader() {
		return header;
	}

	@Override
	public final String getMessage() {
		return message;
	}

	@Override
	public final String getFeatureUniqueId() {
		return featureUniqueId;
	}

	@Override
	public final boolean isPopup() {
		return popup;
	}

	@Override
	public final boolean isCrossPromotion() {
		return crossPromotion;
	}

	@Override
	public final void incrementPopupCount() {
		// Changes only the in-memory count; it persists only when the caller saves toJson again,
		// as PromoPopup does through storePromo.
		popupCount++;
	}

	@Override
	public final int getPopupCount() {
		return popupCount;
	}

	@Override
	public final JSONObject toJson() {
		// If a put throws, the object filled so far is returned, not null.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("token",this.token);
			json.put("public_url",this.publicUrl);
			json.put("message",this.message);
			json.put("title",this.title);
			json.put("header",this.header);
			json.put("image_url",this.imageUrl);
			json.put("feature_unique_id",this.featureUniqueId);
			json.put("popup",this.popup);
			json.put("max_popup",this.maxPopup);
			// Writing popup_count lets the constructor restore the updated count on the next load.
			json.put("popup_count",this.popupCount);
			json.put("cross_promotion",this.crossPromotion);
			
		} catch(JSONException e) {
			Log.e("[DalreTro]",TAG + " Problem parsing promo: " + e.getMessage());
		}
		return json;
	}

}
