/*
 * Stand-in for the outside sign-in service's dialog error type (the real one comes with that
 * service's SDK): an error raised by the sign-in dialog.
 */
package com.dalretro.facebook;

public class FacebookDialogError extends Exception {
	public FacebookDialogError(String message) {
		super(message);
	}
}
