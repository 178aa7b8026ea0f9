package com.dalretro.billing;

import android.content.Intent;

/**
 * A store's in-app billing, as the game uses it: set up, buy, sync earlier purchases, unbind.
 */
public interface IYInAppPurchaseService {
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	public boolean isEnabled();
	public void purchaseProduct(String productId);
	public void setDebugMode(boolean debugMode);
	public void setPurchaseListener(IYPurchaseListener purchaseListener);
	public void startSetup(IYBillingSetupFinishedListener listener);
	public void syncPurchases();
	public void unbind();
}
