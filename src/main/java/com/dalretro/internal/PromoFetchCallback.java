/*
 * Reports a promo fetch result: the promos and popup interval, or a failure.
 */
package com.dalretro.internal;

import java.util.List;

public interface PromoFetchCallback {
	@SuppressWarnings("unchecked")
	public void onFetchSucceeded(List promos, float popupInterval);
	public void onFetchFailed();
}
