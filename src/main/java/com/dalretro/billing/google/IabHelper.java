package com.dalretro.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Client of the platform's in-app billing service (API version 3, in-app products): binds the
 * service, starts purchase flows, checks the purchases it returns against the app's public key,
 * consumes and lists owned products.
 *
 * Every purchase is checked: the service signs each purchase's data (a JSON text) with SHA1withRSA,
 * and a purchase whose signature does not verify with the public key given to the constructor is
 * reported as a failure, IABHELPER_VERIFICATION_FAILED, with the Purchase (purchase flow), or left
 * out (inventory).
 *
 * Threads: startSetup, launchPurchaseFlow and handleActivityResult run and answer on the calling
 * (main) thread; consumeAsync and queryInventoryAsync call the service on a thread of their own and
 * post their answer to the main looper.
 */
public class IabHelper {
	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own result codes
	public static final int IABHELPER_NOT_SET_UP = -1001;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1002;
	public static final int IABHELPER_BAD_RESPONSE = -1003;
	public static final int IABHELPER_VERIFICATION_FAILED = -1004;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1005;
	public static final int IABHELPER_USER_CANCELLED = -1006;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1007;
	public static final int IABHELPER_MISSING_TOKEN = -1008;

	// Keys of the service's Bundles and of the purchase flow's result Intent
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";

	/** What the helper binds: the action the platform's billing service answers to, in the store app. */
	public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private Context mContext;
	private final String mPackageName;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile InAppBillingService mService;
	private ServiceConnection mServiceConn;
	private volatile boolean mSetupDone = false;
	private volatile boolean mDisposed = false;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey the app's public key (X.509, Base64) that the billing service's
	 *        signatures must verify with
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPackageName = mContext.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds the billing service and asks whether it supports in-app products at this API version.
	 * The listener hears the outcome on the main thread; on any failure the binding is released.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mSetupDone || mDisposed) {
			throw new IllegalStateException("IAB helper is already set up or disposed.");
		}
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				logDebug("Billing service connected.");
				InAppBillingService billing = InAppBillingService.InAppBillingServiceStub.asInterface(service);
				IabResult result;
				if (billing == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device.");
				} else {
					try {
						int response = billing.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Error checking for billing v" + API_VERSION + " support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"RemoteException while setting up in-app billing.");
					}
				}
				if (result.isSuccess()) {
					mService = billing;
					mSetupDone = true;
				} else {
					unbind();
				}
				if (listener != null) listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
		serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
		boolean bound;
		try {
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			mServiceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
		}
	}

	/** Unbinds the service. The helper cannot be used afterwards. */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		unbind();
		mDisposed = true;
		mPurchaseListener = null;
	}

	private void unbind() {
		if (mServiceConn != null && mContext != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logWarn("Billing service was not bound: " + e);
			}
		}
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Asks the service for a buy intent for sku and starts it for a result under requestCode. The
	 * outcome arrives through handleActivityResult, which answers the listener; failures to start
	 * the flow answer it at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, String extraData,
			OnIabPurchaseFinishedListener listener) {
		InAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			answer(listener, new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
			return;
		}
		IabResult failure;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = buyIntentBundle == null ? null
					: (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				failure = new IabResult(response, "Unable to buy item " + sku + ".");
			} else if (pendingIntent == null) {
				failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku + ".");
			} else {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		logError(failure.toString());
		answer(listener, failure, null);
	}

	/**
	 * Gives the result of a purchase flow to the helper. Returns false when requestCode is not the
	 * one of the pending purchase flow (the result is not the helper's); otherwise the result is
	 * checked and the flow's listener answered, and true returned.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null || requestCode != mRequestCode) {
			return false;
		}
		mPurchaseListener = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			answer(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			answer(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result."), null);
			return true;
		}
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (resultCode != Activity.RESULT_OK) {
			answer(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response: " + resultCode), null);
		} else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			answer(listener, new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (purchaseData == null || dataSignature == null) {
			answer(listener, new IabResult(IABHELPER_BAD_RESPONSE,
					"IAB returned null purchase data or signature."), null);
		} else {
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				answer(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchase)) {
				logError("Purchase signature verification FAILED for sku " + purchase.getSku());
				answer(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku() + "."), purchase);
			} else {
				logDebug("Purchase signature successfully verified.");
				answer(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		}
		return true;
	}

	private void answer(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
	}

	/** Consumes an owned product (so it can be bought again); answers on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final InAppBillingService service = mService;
		runInBackground("consume", new Runnable() {
			public void run() {
				final IabResult result = consume(service, purchase);
				mMainHandler.post(new Runnable() {
					public void run() {
						if (listener != null) listener.onConsumeFinished(purchase, result);
					}
				});
			}
		});
	}

	private IabResult consume(InAppBillingService service, Purchase purchase) {
		if (!mSetupDone || service == null) {
			return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		}
		String token = purchase.getToken();
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
		}
		try {
			logDebug("Consuming sku " + purchase.getSku());
			int response = service.consumePurchase(API_VERSION, mPackageName, token);
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
					? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
	}

	/**
	 * Lists the owned in-app products whose signatures verify; answers on the main thread with the
	 * result and the inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final InAppBillingService service = mService;
		runInBackground("inventory", new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult r;
				if (!mSetupDone || service == null) {
					r = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
				} else {
					try {
						int response = queryPurchases(service, inv);
						r = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
					} catch (RemoteException e) {
						r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
					} catch (JSONException e) {
						r = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
					}
				}
				final IabResult result = r;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (listener != null) listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		});
	}

	/** Pages through the service's purchases list, adding each purchase that verifies. */
	private int queryPurchases(InAppBillingService service, Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
				logError("Bundle returned from getPurchases() doesn't contain the purchase lists.");
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < dataList.size(); i++) {
				Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
				if (verifyPurchase(purchase)) {
					inv.addPurchase(purchase);
				} else {
					logWarn("Purchase signature verification FAILED, not adding " + purchase.getSku());
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** True only when the purchase's signature verifies over its data with the app's public key. */
	boolean verifyPurchase(Purchase purchase) {
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(purchase.getSignature())) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
			return sig.verify(Base64.decode(purchase.getSignature()));
		} catch (Exception e) {
			logError("Signature check failed: " + e);
			return false;
		}
	}

	/** The Bundle's response code; a missing one is taken as OK. */
	private int getResponseCode(Bundle b) {
		if (b == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		Object o = b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		logError("Unexpected type for response code: " + o.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	private void runInBackground(String name, Runnable r) {
		new Thread(r, "IabHelper-" + name).start();
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	private void logWarn(String msg) {
		Log.w(mDebugTag, "In-app billing warning: " + msg);
	}

	private void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}
}
