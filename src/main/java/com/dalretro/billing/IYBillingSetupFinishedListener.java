/*
 * Receives the outcome of billing setup as an IYResult.
 */
package com.dalretro.billing;

public interface IYBillingSetupFinishedListener {
	public void onBillingSetupFinished(IYResult result);
}
