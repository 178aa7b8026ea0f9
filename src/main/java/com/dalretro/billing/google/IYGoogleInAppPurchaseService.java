/*
 * Adapts Google Play in-app billing, through an IabHelper, to the shared IYInAppPurchaseService
 * interface. startSetup creates the helper, and purchaseProduct, syncPurchases and setDebugMode
 * skip their work while mHelper is null; unbind and a failed setup set it back to null. A purchase
 * goes out through launchPurchaseFlow with a fixed developer payload. Its result comes back
 * through handleActivityResult into mIabPurchaseListener, and SKUs listed in mConsumableIds are
 * consumed before the IYPurchaseListener is told. syncPurchases replays owned items the same way,
 * checking each one's payload first.
 */
package com.dalretro.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalretro.billing.IYBillingSetupFinishedListener;
import com.dalretro.billing.IYInAppPurchaseService;
import com.dalretro.billing.IYPurchaseListener;

import java.util.ArrayList;
import java.util.List;

public class IYGoogleInAppPurchaseService implements IYInAppPurchaseService {
	public static String TAG = "DALRETRO";
	static final int RC_REQUEST = 10001; // arbitrary code for use with purchasing & activity lifecycle callbacks
	IabHelper mHelper;
	Activity mActivity;
	/**
	 * SKUs that are consumed after purchase or sync rather than kept; they are matched with
	 * contains and retainAll, so entries must equal the SKU strings.
	 */
	ArrayList mConsumableIds;
	IYPurchaseListener mPurchaseListener;
	/**
	 * Developer payload sent with every purchase and compared against every returned purchase; it
	 * is set once, by setPayload in the constructor.
	 */
	private String mPayload = null;
	private String mKey;

	public IYGoogleInAppPurchaseService(Activity activity, String key, ArrayList consumeableIds) {
		mActivity = activity;
		mConsumableIds = consumeableIds;
		mKey = key;
		setPayload();
	}

	/**
	 * Base64-decodes str, XORs each byte with a password byte picked by i modulo (password length
	 * minus one), then reverses the resulting string; any exception, including a decode failure,
	 * is swallowed and the empty string is returned.
	 */
	public static String dec(String str, String pwd) {
		String str2 = "";
		try {
			byte[] xored = Base64.decode(str);

			int cnt = xored.length;
			byte[] pw = pwd.getBytes();
			int pwcnt = pw.length - 1;

			byte[] xored2 = new byte[cnt];
			int i;
			for (i = 0; i < cnt; i++)
				xored2[i] = (byte) ((int) xored[i] ^ (int) pw[i % pwcnt]);

			// reverse string on output
			StringBuffer sb = new StringBuffer(new String(xored2));
			str2 = sb.reverse().toString();
		} catch (Exception e) {

		}
		return str2;
	}

	private void setPayload() {
		// The payload is a fixed literal reversed, so every purchase and every check uses the same
		// value.
		StringBuilder sb = new StringBuilder("verifypayload");
		mPayload = sb.reverse().toString();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Returns false when setup never ran or failed, so the activity can handle the result
		// itself; otherwise the helper decides whether the request code belongs to it.
		return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Verifies the developer payload of a purchase.
	 * @param p Purchase
	 * @return boolean true if matches otherwise false
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		Log.i(TAG, "verifying mPayload");
		// Exact string comparison; a purchase whose developer payload is null never matches,
		// because mPayload is always set.
		return mPayload.equals(p.getDeveloperPayload());
	}

	// Listener that's called for the result of a purchase operation in
	// Google In App Billing
	IabHelper.OnIabPurchaseFinishedListener mIabPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Does nothing if unbind ran in the meantime. A failure reaches the listener with a null
		// SKU. A payload mismatch is only logged, so the listener hears nothing. A consumable SKU
		// is consumed first and reported later from mConsumeFinishedListener, and any other SKU is
		// reported here at once.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper != null) {
				if (result.isFailure()) {
					Log.e("BTWINS", "Error purchasing." + result.getMessage());
					if (mPurchaseListener != null) {
						mPurchaseListener.onPurchaseFinished(result, null, true);
					}
				} else if (!verifyDeveloperPayload(purchase)) {
					Log.d(TAG, "Error purchasing. Authenticity verification failed.");
				} else {
					Log.i(TAG, "Purchase response successful.");
					if (mConsumableIds.contains(purchase.getSku())) {
						Log.d(TAG, "Consuming new purchase: " + purchase.getSku());
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else if (mPurchaseListener != null) {
						Log.d(TAG, "Rewarding new purchase: " + purchase.getSku());
						mPurchaseListener.onPurchaseFinished(result, purchase.getSku(), true);
					}
				}
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Reports every consumption, successful or not, with the consumed SKU, so the listener
		// must read result to tell them apart.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mPurchaseListener != null) {
				result.isSuccess();
				mPurchaseListener.onPurchaseFinished(result, purchase.getSku(), true);
			}
		}
	};

	@Override
	public boolean isEnabled() {
		// True from the moment startSetup creates the helper, so also while setup is still
		// running, until a failed setup or unbind clears it.
		return mHelper != null;
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#purchaseProduct(java.lang.String)
	 */
	@Override
	public void purchaseProduct(final String productId) {
		Log.d(TAG, "Purchasing product : " + productId);
		// Without a listener or a helper the request is dropped without notice; RC_REQUEST lets
		// the helper recognise this flow's result when the activity forwards it through
		// handleActivityResult.
		if (mPurchaseListener != null && mHelper != null) {
			mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPayload, mIabPurchaseListener);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#setDebugMode(boolean)
	 */
	@Override
	public void setDebugMode(boolean debugMode) {
		if (mHelper != null)
			mHelper.enableDebugLogging(debugMode, TAG);
	}

	@Override
	public void setPurchaseListener(IYPurchaseListener purchaseListener) {
		mPurchaseListener = purchaseListener;
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#startSetup(com.dalretro.billing.IYBillingSetupFinishedListener)
	 */
	@Override
	public void startSetup(final IYBillingSetupFinishedListener listener) {
		// The helper is stored before setup completes, which is why isEnabled reports true during
		// setup.
		mHelper = new IabHelper(mActivity, mKey);
		Log.d(TAG, "Starting setup Google In-App Billing.");
		if (mHelper != null) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Finishing Google billing setup.");
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d(TAG, "Problem setting up In-app Billing: " + result);
						// Clearing the helper makes later calls no-ops; the setup listener is not
						// called on failure.
						mHelper = null;
					} else if (mHelper != null) {
						Log.d(TAG, "Google billing setup successful.");
						if (listener != null) {
							listener.onBillingSetupFinished(result);
						}
					}
				}
			});
		} else {
			Log.d(TAG, "Google In-App billing setup failed.");
		}
	}

	@Override
	public void syncPurchases() {
		if (mPurchaseListener != null && mHelper != null) {
			Log.d(TAG, "Syncing previous purchases");
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					Log.d(TAG, "Query inventory finished.");

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper != null) {
						// Is it a failure?
						if (result.isFailure()) {
							// handle error
							Log.e(TAG, "Sync purchases failed." + result.getMessage());
						} else {
							Log.d(TAG, "Sync purchases was successful: " + inv.getAllOwnedSkus().size());
							//Subtract the consumable ids from all purchased ids to get the remaining
							//non-consumable ids
							List tempConIds = inv.getAllOwnedSkus();
							// Splits the owned SKUs: for example, owned [a, b, c] with consumables
							// [b] gives tempConIds [b] and tempActIds [a, c].
							tempConIds.retainAll(mConsumableIds);
							List tempActIds = inv.getAllOwnedSkus();
							tempActIds.removeAll(tempConIds);
							//verify that each non-consumable purchase was listed for the developer
							for (Object itemId : tempActIds) {
								Purchase act = inv.getPurchase((String)itemId);
								if (verifyDeveloperPayload(act)) {
									Log.d(TAG, "Non-consumable unlocked" + (String) itemId);
									// Synced non-consumables pass false as the third argument,
									// while new purchases pass true.
									mPurchaseListener.onPurchaseFinished(result, (String) itemId, false);
								} else {
									Log.d(TAG, "Unauthorized non-consumable purchase" + (String) itemId);
								}
							}
							//verify that each consumable purchase was listed for the developer. If it was
							//consume it right away.
							for (Object itemId : tempConIds) {
								Purchase con = inv.getPurchase((String)itemId);
								if (verifyDeveloperPayload(con)) {
									Log.d(TAG, "Consuming previously owned consumable: " + (String) itemId);
									// Consumed items are reported only later, through
									// mConsumeFinishedListener, which passes true.
									mHelper.consumeAsync(inv.getPurchase((String) itemId), mConsumeFinishedListener);
								} else {
									Log.d(TAG, "Unauthorized consumable purchase" + (String) itemId);
								}
							}
						}
					}
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#unbind()
	 */
	@Override
	public void unbind() {
		if (mHelper != null) {
			// The helper is disposed before nulling; pending callbacks check mHelper and drop
			// their results once it is null.
			mHelper.dispose();
			mHelper = null;
		}
	}
}
