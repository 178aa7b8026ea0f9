package com.dalretro.billing;

/**
 * The outcome of a billing call: a response code (0 is success) and a message.
 */
public interface IYResult {
	public String getMessage();
	public int getResponse();
	public boolean isSuccess();
	public boolean isFailure();
}
