/*
 * Holds a response code and message for console billing results. Code 0 counts as success and any
 * other code as failure; the service uses 1 for cancels and 6 for errors.
 */
package com.dalretro.billing.ouya;

import com.dalretro.billing.IYResult;

public class OuyaResult implements IYResult {

	private int mResponse;
	private String mMessage;
	
	public OuyaResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}
	
	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYResult#getMessage()
	 */
	@Override
	public String getMessage() {
		return mMessage;
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYResult#getResponse()
	 */
	@Override
	public int getResponse() {
		return mResponse;
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYResult#isFailure()
	 */
	@Override
	public boolean isFailure() {
		return !isSuccess();
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYResult#isSuccess()
	 */
	@Override
	public boolean isSuccess() {
		return mResponse == 0; 
	}

}
