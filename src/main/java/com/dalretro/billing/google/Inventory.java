package com.dalretro.billing.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products the user owns, as a query of the billing service found them (only purchases whose
 * signature checked out are added).
 */
public class Inventory {
	private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	/** A new list on each call: callers may change it. */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
