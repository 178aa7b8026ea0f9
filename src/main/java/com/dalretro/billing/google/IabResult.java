package com.dalretro.billing.google;

import com.dalretro.billing.IYResult;

/**
 * The outcome of an in-app billing operation: the billing service's response code (or one of
 * IabHelper's own negative codes) and a message. Code 0 is success.
 */
public class IabResult implements IYResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	@Override
	public String getMessage() {
		return mMessage;
	}

	@Override
	public int getResponse() {
		return mResponse;
	}

	@Override
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
