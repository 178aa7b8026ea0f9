package com.dalretro.billing.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's in-app billing service (the store app's service that IabHelper
 * binds), for tests under Robolectric. It serves InAppBillingService over real binder transactions
 * and signs each purchase's data (SHA1withRSA) with its own RSA key pair, made at run time; the
 * public half, X.509 in Base64, is what a caller passes to IYGoogleInAppPurchaseService as its key.
 *
 * Unpaid by default: a buy flow ends in a cancellation. Only a test's own setPaid call makes a
 * product's buy flow succeed; the product is then owned until consumed. setOwned makes a product
 * owned as if bought earlier.
 */
public class BillingServiceStandIn extends InAppBillingService.InAppBillingServiceStub {
	/** The platform's names for its billing service: only a bind with both finds this stand-in. */
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final String BUY_ACTION = PACKAGE + ".BUY";

	private final Application app;
	private final KeyPair keys;
	/** sku -> developer payload the purchase will carry (null: the buyer's own) */
	private final Map<String, String> paid = new HashMap<String, String>();
	/** sku -> {purchase data, signature, token} */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private int counter;

	/** Makes the key pair and registers this service for a bind with ACTION in PACKAGE. */
	public BillingServiceStandIn(Application app) throws GeneralSecurityException {
		this.app = app;
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE),
				new ComponentName(PACKAGE, PACKAGE + ".BillingService"), this);
	}

	public String publicKeyBase64() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** A test's own call: sku's buy flows are paid; the purchase carries payload, or the buyer's own if null. */
	public synchronized void setPaid(String sku, String payload) {
		paid.put(sku, payload);
	}

	/** A test's own call: sku is owned, bought earlier with the given developer payload. */
	public synchronized void setOwned(String sku, String payload) {
		own(sku, app.getPackageName(), payload);
	}

	public synchronized boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	/**
	 * The user leaves the buy screen that the IntentSender (from this service's buy intent) started:
	 * the result the platform hands back to the activity. Paid: RESULT_OK with the signed purchase
	 * data; otherwise RESULT_CANCELED.
	 */
	public synchronized Instrumentation.ActivityResult finishBuyFlow(IntentSender sender) {
		Intent buy = shadowOf(((RoboIntentSender) sender).getPendingIntent()).getSavedIntent();
		String sku = buy.getStringExtra("sku");
		Intent data = new Intent();
		if (!paid.containsKey(sku) || owned.containsKey(sku)) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String payload = paid.get(sku) != null ? paid.get(sku) : buy.getStringExtra("developerPayload");
		String[] p = own(sku, buy.getStringExtra("packageName"), payload);
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", p[0]);
		data.putExtra("INAPP_DATA_SIGNATURE", p[1]);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private String[] own(String sku, String packageName, String payload) {
		try {
			String token = "token-" + (++counter) + "-" + sku;
			String json = new JSONObject().put("orderId", "order." + counter).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", token).toString();
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(keys.getPrivate());
			sig.update(json.getBytes("UTF-8"));
			String[] p = { json, Base64.getEncoder().encodeToString(sig.sign()), token };
			owned.put(sku, p);
			return p;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean supported(int apiVersion, String type) {
		return apiVersion >= 3 && "inapp".equals(type);
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return supported(apiVersion, type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!supported(apiVersion, type)) return response(3);
		if (owned.containsKey(sku)) return response(7);
		Intent buy = new Intent(BUY_ACTION).setPackage(PACKAGE).putExtra("sku", sku)
				.putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, ++counter, buy,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!supported(apiVersion, type)) return response(3);
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			sigs.add(e.getValue()[1]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion < 3) return 3;
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			if (e.getValue()[2].equals(purchaseToken)) {
				owned.remove(e.getKey());
				return 0;
			}
		}
		return 8;
	}
}
