/*
 * Stand-in for the outside sign-in service's error type (the real one comes with that service's
 * SDK): an error reported by the service.
 */
package com.dalretro.facebook;

public class FacebookError extends Exception {
	public FacebookError(String message) {
		super(message);
	}
}
