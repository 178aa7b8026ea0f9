package com.dalretro.billing;

/**
 * Told of each purchase or sync result. purchase is true for a new purchase, false for a sync.
 */
public interface IYPurchaseListener {
	public void onPurchaseFinished(IYResult result, String sku, boolean purchase);
}
