/*
 * Adapts the console PurchaseClient billing to IYInAppPurchaseService. The constructor binds the
 * client and loads an RSA public key from a raw resource, and startSetup only reports whether that
 * key loaded. purchaseProduct strips the product prefix and AES-encrypts the request, sending it
 * with its RSA-encrypted AES key in a Purchasable. It records the request in a static map under a
 * random request id, and the decrypted receipt is matched back by its uuid. syncPurchases decrypts
 * the receipt list and reports each item with the prefix added back. setPurchaseListener must be
 * called before a purchase, since the purchase callbacks use the listener without a null check.
 */
package com.dalretro.billing.ouya;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.galravan.babyloniantwins.R;
import com.dalretro.billing.IYBillingSetupFinishedListener;
import com.dalretro.billing.IYInAppPurchaseService;
import com.dalretro.billing.IYPurchaseListener;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.Product;
import tv.zalvetra.console.api.Purchasable;
import tv.zalvetra.console.api.PurchaseClient;
import tv.zalvetra.console.api.Receipt;
import tv.zalvetra.console.api.ReceiptParser;
import tv.zalvetra.console.api.ResponseListener;

public class IYOuyaInAppPurchaseService implements IYInAppPurchaseService {

	public static String TAG = "DALRETRO";
	/**
	 * Static, so pending requests are shared across instances; it maps a request id to a
	 * placeholder Product, and each entry is removed when its receipt arrives. Access is
	 * synchronized on the map itself.
	 */
	private static final Map mOutstandingPurchaseRequests = new HashMap();
	private String mProductIdPrefix;
	IYPurchaseListener mPurchaseListener;
	private PublicKey mPublicKey;
	private Activity mActivity;

	/**
	 * @param activity
	 * @param devId
	 *            OUYA UUID for this game
	 * @param productIdPrefix
	 *            stripped from outgoing product IDs and prepended to synced ones
	 */
	public IYOuyaInAppPurchaseService(Activity activity, String devId, String productIdPrefix) {
		mActivity = activity;
		mProductIdPrefix = productIdPrefix;
		PurchaseClient.getInstance().bind(activity, devId);
		calculatePublicKey(activity);
	}

	/**
	 * Calculates the public key for the purchasing service
	 */
	private void calculatePublicKey(Activity context) {
		try {
			// Reads the whole resource in one read sized by available(); any failure leaves
			// mPublicKey null, which startSetup then reports as a failure.
			InputStream inputStream = context.getResources().openRawResource(R.raw.key);
			byte[] applicationKey = new byte[inputStream.available()];
			inputStream.read(applicationKey);
			inputStream.close();
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(applicationKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			mPublicKey = keyFactory.generatePublic(keySpec);
		} catch (Exception e) {
			Log.e(TAG, "Unable to create encryption key", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#handleActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchases here finish through ResponseListener callbacks, so no activity result is ever
		// claimed.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return PurchaseClient.getInstance().isBound();
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#purchaseProduct(java.lang.String)
	 */
	@Override
	public void purchaseProduct(final String productId) {
		Log.d(TAG, "Purchasing ouya product: " + productId);
		// replace removes every occurrence of the prefix; for example, prefix "com.game." turns
		// "com.game.gold" into "gold".
		String generatedIdentifier = productId.replace(mProductIdPrefix, "");
		Purchasable pur = null;
		// Stays empty if the random source cannot be created, so the pending entry is then stored
		// under the empty string.
		String reqId = "";
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			reqId = Long.toHexString(random.nextLong());
			JSONObject requestJsonObj = new JSONObject();
			requestJsonObj.put("uuid", reqId);
			requestJsonObj.put("identifier", generatedIdentifier);
			// Every request carries a testing field set to the string "true".
			requestJsonObj.put("testing", "true");
			String requestJson = requestJsonObj.toString();

			// A fresh 16-byte AES key and IV are made for each request; the key leaves the device
			// only in RSA-encrypted form.
			byte[] keyBytes = new byte[16];
			random.nextBytes(keyBytes);
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

			byte[] ivBytes = new byte[16];
			random.nextBytes(ivBytes);
			IvParameterSpec iv = new IvParameterSpec(ivBytes);

			// Requires the "BC" provider by name; if it is missing, the GeneralSecurityException
			// is swallowed and the plain Purchasable is used.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] payload = cipher.doFinal(requestJson.getBytes("UTF-8"));

			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
			byte[] encryptedKey = cipher.doFinal(keyBytes);

			pur = new Purchasable(generatedIdentifier, Base64.encodeToString(encryptedKey, Base64.NO_WRAP), Base64.encodeToString(
					ivBytes, Base64.NO_WRAP), Base64.encodeToString(payload, Base64.NO_WRAP));
		} catch (GeneralSecurityException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (JSONException e) {
		}
		// Any caught exception leaves pur null, so the product is requested without the encrypted
		// payload.
		if (pur == null) {
			pur = new Purchasable(generatedIdentifier);
		}
		// Stash the outstanding purchase request
		synchronized (mOutstandingPurchaseRequests) {
			// Placeholder Product with empty and zero fields; only getIdentifier is read when a
			// receipt matches it.
			mOutstandingPurchaseRequests.put(reqId, new Product(generatedIdentifier, "", 0, 0d, ""));
		}
		Log.d(TAG, "Requesting ouya purchase: " + pur.getId());
		PurchaseClient.getInstance().requestPurchase(pur, new ResponseListener() {
			@Override
			public void onSuccess(Object result) {
				// Delegates to the String overload; this cast sits outside any try block.
				onSuccess((String) result);
			}

			public void onSuccess(String result) {
				try {
					// Parse the response
					JSONObject responseJsonObj = new JSONObject(result);

					// Verify that the receipt was encrypted with our private key
					PublicKey publicKey = mPublicKey;
					if (!responseJsonObj.has("key") || !responseJsonObj.has("iv") || !responseJsonObj.has("blob")) {
						throw new RuntimeException("Invalid response from server");
					}

					// The receipt's AES key arrives RSA-wrapped and is unwrapped with the public
					// key loaded at construction, then used with the returned IV to decrypt the
					// blob.
					byte[] keyBytes = Base64.decode(responseJsonObj.getString("key"), Base64.DEFAULT);
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
					cipher.init(Cipher.DECRYPT_MODE, publicKey);
					byte[] key = cipher.doFinal(keyBytes);
					SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

					byte[] ivBytes = Base64.decode(responseJsonObj.getString("iv"), Base64.DEFAULT);
					IvParameterSpec iv = new IvParameterSpec(ivBytes);

					byte[] data = Base64.decode(responseJsonObj.getString("blob"), Base64.DEFAULT);
					Cipher dataCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					dataCipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
					String decryptedData = new String(dataCipher.doFinal(data), "UTF-8");
					JSONObject receiptJsonObj = new JSONObject(decryptedData);

					// A receipt without a uuid looks up null, which no request stores, so it falls
					// to the 3004 failure.
					String uuid = null;
					if (receiptJsonObj.has("uuid")) {
						uuid = receiptJsonObj.getString("uuid");
					}

					// Look up the cached purchase request
					Product pendingPurchaseRequest = null;
					synchronized (mOutstandingPurchaseRequests) {
						// remove lets each request id match at most once; a second receipt for the
						// same id fails with 3004.
						pendingPurchaseRequest = (Product) mOutstandingPurchaseRequests.remove(uuid);
					}

					if (pendingPurchaseRequest == null) {
						// If it's null, several possibilities arise. The uuid does not match any
						// known uuid. The purchase request was already made and is being handled. The app
						// has restarted and this purchase request happened in a previous session.
						onFailure(3004, "No purchase outstanding for the given purchase request", Bundle.EMPTY);
					} else {
						// The uuid matched a known uuid
						Log.d(TAG, "Congrats you bought: " + pendingPurchaseRequest.getIdentifier());
						// Success code 0, reporting the caller's original productId with the
						// prefix still in it.
						mPurchaseListener.onPurchaseFinished(new OuyaResult(0, "Congrats you bought: "
								+ pendingPurchaseRequest.getIdentifier()), productId, false);
					}
				} catch (Exception e) {
					Log.e(TAG, "Purchase failed.", e);
					// Any parse or decryption error reports code 6 for this product.
					mPurchaseListener.onPurchaseFinished(new OuyaResult(6, "Purchase failed"),
							productId, false);

				}
			}

			@Override
			public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
				Log.d(TAG, "Purchase Error: " + errorMessage);
				// Service failures, including the 3004 raised above, report code 6 with the given
				// message.
				mPurchaseListener.onPurchaseFinished(new OuyaResult(6, errorMessage), productId,
						false);
			}
			
			@Override
			public void onCancel() {
				Log.d(TAG, "Purchase canceled");
				// A cancel reports code 1 with a null product id.
				mPurchaseListener.onPurchaseFinished(new OuyaResult(1, "Purchase Canceled"), null, false);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#setDebugMode(boolean)
	 */
	@Override
	public void setDebugMode(boolean debugMode) {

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
		if (mPublicKey != null) {
			// listener must not be null; it is called synchronously, and the result depends only
			// on whether the key loaded.
			listener.onBillingSetupFinished(new OuyaResult(0, "Ouya billing setup Success"));
		} else {
			listener.onBillingSetupFinished(new OuyaResult(6,
					"Ouya billing setup failed: No public key found"));
		}
	}

	@Override
	public void syncPurchases() {
		if (mPurchaseListener != null) {
			Log.d(TAG, "Syncing Ouya purchases");
			ResponseListener getReceiptRequestCallback = new ResponseListener() {
				@Override
				public void onSuccess(Object result) {
					onSuccess((String) result);
				}

				public void onSuccess(String result) {
					List<Receipt> receipts;

					try {
						JSONObject responseJsonObj = new JSONObject(result);
						// Verify that the receipt was encrypted with our private key
						PublicKey publicKey = mPublicKey;
						if (!responseJsonObj.has("key") || !responseJsonObj.has("iv") || !responseJsonObj.has("blob")) {
							throw new RuntimeException("Invalid response from server");
						}

						// Unlike purchase responses, these fields are trimmed before Base64
						// decoding.
						byte[] keyBytes = Base64.decode(responseJsonObj.getString("key").trim(), Base64.DEFAULT);
						Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
						cipher.init(Cipher.DECRYPT_MODE, publicKey);
						byte[] key = cipher.doFinal(keyBytes);
						SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

						byte[] ivBytes = Base64.decode(responseJsonObj.getString("iv").trim(), Base64.DEFAULT);
						IvParameterSpec iv = new IvParameterSpec(ivBytes);

						byte[] data = Base64.decode(responseJsonObj.getString("blob").trim(), Base64.DEFAULT);
						Cipher dataCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						dataCipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

						String decryptedData = new String(dataCipher.doFinal(data), "UTF-8");
						JSONObject receiptsJsonObj = new JSONObject(decryptedData);
						JSONArray purchasesJson = receiptsJsonObj.getJSONArray("purchases");

						receipts = ReceiptParser.parse(purchasesJson);
					} catch (Exception e) {
						// Failures here are rethrown as unchecked exceptions instead of reaching
						// the listener.
						throw new RuntimeException(e);
					}

					// Each receipt is reported as a success with the prefix added back; prefix
					// "com.game." and identifier "gold" give "com.game.gold", undoing the strip in
					// purchaseProduct.
					for (Receipt receipt : receipts) {
						Log.d(TAG, "Purchase synced: " + mProductIdPrefix + receipt.getIdentifier() + " for " + receipt.getPriceInCents());
						mPurchaseListener.onPurchaseFinished(new OuyaResult(0, "Product "+ mProductIdPrefix
								+ receipt.getIdentifier() + "Synced"), mProductIdPrefix + receipt.getIdentifier(), false);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
					Log.d(TAG, errorMessage);
					// The service error message is appended directly after "Sync Error", with no
					// separator, and the product id is null.
					mPurchaseListener.onPurchaseFinished(new OuyaResult(6, "Sync Error" + errorMessage), null, false);
				}
				
				@Override
				public void onCancel() {
					Log.d(TAG, "Sync canceled");
					mPurchaseListener.onPurchaseFinished(new OuyaResult(1, "Sync canceled"), null, false);
				}
			};
			PurchaseClient.getInstance().requestReceipts(getReceiptRequestCallback);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalretro.billing.IYInAppPurchaseService#unbind()
	 */
	@Override
	public void unbind() {
		PurchaseClient.getInstance().unbind();
	}
}
