package com.dalretro.internal;

/**
 * Handles callbacks for logging in
 */
public interface LoginCallback {
	public void onSuccess(String iToken);
	public void onError(String message);
	public void onCancel();
}
