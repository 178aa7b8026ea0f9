package com.dalretro.core;

/**
 * Listener for the promo popup: whether promotions came back from the server, and what the user
 * did with the popup shown.
 */
public interface PromosListener {
	/** Promotions were fetched (from the server or the cache). */
	public void onPromosReceived();

	/** No promotions could be fetched, or none exist. */
	public void onPromosNotReceived();

	/** A promo popup was shown. */
	public void onPromosDisplayed();

	/** The user pressed the popup's view button. */
	public void onPromosClicked();

	/** The user dismissed the popup. */
	public void onPromosDismissed();
}
