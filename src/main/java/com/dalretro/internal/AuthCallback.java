package com.dalretro.internal;

/**
 * Handles callbacks for authenticating with a provider 
 */
public interface AuthCallback {
	public void onStart();
	public void onSuccess(String iToken);
	public void onFinish();
	public void onError(String message);
}
