package com.dalretro.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer: its status and its body, read as a JSON object or array.
 */
public final class ApiResponse {

	private final int statusCode;
	private final String body;
	private final String statusMessage;

	public ApiResponse(int statusCode, String statusMessage, String body) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.body = body;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the body as a JSON object, or null when it is not one
	 */
	public final JSONObject getJsonObject() {
		try {
			return body == null ? null : new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * @return the body as a JSON array, or null when it is not one
	 */
	public final JSONArray getJsonArray() {
		try {
			return body == null ? null : new JSONArray(body);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * @return the body's "message" when it has one, else the status and its reason
	 */
	public final String getErrorMessage() {
		JSONObject object = getJsonObject();
		if (object != null && object.optString("message", null) != null) {
			return object.optString("message");
		}
		return statusCode + (statusMessage != null ? " " + statusMessage : "");
	}
}
