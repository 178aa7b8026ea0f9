/*
 * Tests for IYGoogleInAppPurchaseService wired to a BillingServiceStandIn that Robolectric binds
 * for the billing action, which signs purchase data with its own key. start builds a fresh service
 * with "coins" in its SKU list, records purchase results in calls as "success sku flag" and setup
 * results in setups. Work runs on threads whose names start with "IabHelper" and posts back to the
 * main looper, so every step is followed by settle. The tests cover paid and unpaid buys, payload
 * and signature checks, restoring owned items and request-code matching.
 */
package com.dalretro.billing.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Looper;

import com.dalretro.billing.IYResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IYGoogleInAppPurchaseServiceTest {
	/**
	 * NC is left out of the SKU list given to the service; PAYLOAD is the payload put on items
	 * that should be restored.
	 */
	static final String C = "coins", NC = "level", PAYLOAD = "daolyapyfirev"; // the payload the library sends
	Application app = RuntimeEnvironment.getApplication();
	Activity act;
	BillingServiceStandIn store;
	IYGoogleInAppPurchaseService svc;
	/**
	 * Thread-safe lists, since the listeners may be called from worker threads while the test
	 * reads them.
	 */
	List<String> calls = new CopyOnWriteArrayList<>(), setups = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		store = new BillingServiceStandIn(app);
	}

	private void start(String key) throws Exception {
		// Each call replaces svc, while setups keeps adding across calls.
		svc = new IYGoogleInAppPurchaseService(act, key, new ArrayList<>(List.of(C)));
		svc.setPurchaseListener((r, sku, p) -> calls.add(r.isSuccess() + " " + sku + " " + p));
		svc.startSetup((IYResult r) -> setups.add(r.isSuccess() + " " + r.getResponse()));
		settle();
	}

	/** Waits for the helper's worker threads and runs what they posted to the main looper. */
	private void settle() throws Exception {
		// Four rounds let work that passes from a worker to the main looper and back several times
		// finish before the test asserts.
		for (int i = 0; i < 4; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("IabHelper")) t.join(5000);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Buys sku; the buy screen's result comes back to the activity with the started request's code. */
	private void buy(String sku) throws Exception {
		svc.purchaseProduct(sku);
		IntentSenderRequest q = shadowOf(act).getLastIntentSenderRequest();
		ActivityResult r = store.finishBuyFlow(q.intentSender);
		assertTrue(svc.handleActivityResult(q.requestCode, r.getResultCode(), r.getResultData()));
		settle();
	}

	@Test
	public void setupSucceedsWithTheBillingServiceOnly() throws Exception {
		start(store.publicKeyBase64());
		assertEquals(List.of("true 0"), setups);
		assertTrue(svc.isEnabled());

		// With no service bound for the intent, and later with the bind refused, neither setup
		// calls the listener again, so setups still holds one entry.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent( // nothing to bind
				new Intent(BillingServiceStandIn.ACTION).setPackage(BillingServiceStandIn.PACKAGE), null, null);
		start(store.publicKeyBase64());
		shadowOf(app).declareActionUnbindable(IabHelper.BILLING_SERVICE_ACTION); // bind refused
		IYGoogleInAppPurchaseService first = svc;
		start(store.publicKeyBase64());
		assertEquals(List.of("true 0"), setups);
		assertFalse(first.isEnabled());
		assertFalse(svc.isEnabled());
	}

	@Test
	public void paidConsumableIsConsumedUnpaidFails() throws Exception {
		start(store.publicKeyBase64());
		buy(C);
		// An unpaid buy reports failure with a null SKU; after setPaid the same buy succeeds, and
		// the coins are then consumed.
		assertEquals(List.of("false null true"), calls);
		store.setPaid(C, null);
		buy(C);
		assertEquals(List.of("false null true", "true coins true"), calls);
		assertFalse(store.owns(C));
	}

	@Test
	public void paidNonConsumableIsRewardedAndKept() throws Exception {
		start(store.publicKeyBase64());
		store.setPaid(NC, null);
		buy(NC);
		assertEquals(List.of("true level true"), calls);
		// A non-consumable SKU is rewarded and stays owned.
		assertTrue(store.owns(NC));
	}

	@Test
	public void otherPayloadOrBadSignatureIsNotRewarded() throws Exception {
		start(store.publicKeyBase64());
		// A payload other than the library's own means neither buy reaches the listener, and coins
		// stays owned.
		store.setPaid(NC, "other");
		store.setPaid(C, "other");
		buy(NC);
		buy(C);
		assertEquals(List.of(), calls);
		assertTrue(store.owns(C));

		svc.purchaseProduct(NC + "2");
		IntentSenderRequest q = shadowOf(act).getLastIntentSenderRequest();
		store.setPaid(NC + "2", null);
		Intent data = store.finishBuyFlow(q.intentSender).getResultData(); // altered after signing:
		// Changing the SKU text after signing breaks the signature, so the result is a failure.
		data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("level2\"", "level\""));
		svc.handleActivityResult(q.requestCode, Activity.RESULT_OK, data);
		settle();
		assertEquals(List.of("false null true"), calls);

		calls.clear(); // a key that did not sign: neither a purchase nor a sync is rewarded
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// A fresh RSA key that did not sign the data: the buy fails and a sync rewards nothing, so
		// calls keeps its single entry.
		start(java.util.Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded()));
		store.setPaid("x", null);
		buy("x");
		assertEquals(List.of("false null true"), calls);
		svc.syncPurchases();
		settle();
		assertEquals(1, calls.size());
	}

	@Test
	public void syncRewardsOwnedAndConsumesConsumables() throws Exception {
		// Items owned before setup are restored by a sync: level is rewarded and kept, coins is
		// rewarded and consumed, and "x" with another payload is skipped.
		store.setOwned(NC, PAYLOAD);
		store.setOwned(C, PAYLOAD);
		store.setOwned("x", "other");
		start(store.publicKeyBase64());
		svc.syncPurchases();
		settle();
		assertEquals(List.of("true level false", "true coins true"), calls);
		assertFalse(store.owns(C));
		assertTrue(store.owns(NC));
	}

	@Test
	public void otherRequestCodeIsNotHandledAndUnbindDisposes() throws Exception {
		start(store.publicKeyBase64());
		svc.purchaseProduct(NC);
		IntentSenderRequest q = shadowOf(act).getLastIntentSenderRequest();
		// Only the request code of the started buy is handled, and only once; the repeat returns
		// false.
		assertFalse(svc.handleActivityResult(q.requestCode + 1, Activity.RESULT_CANCELED, null));
		assertTrue(svc.handleActivityResult(q.requestCode, Activity.RESULT_CANCELED, null));
		assertFalse(svc.handleActivityResult(q.requestCode, Activity.RESULT_CANCELED, null));
		// Unbinding disables the service and releases exactly one service connection.
		svc.unbind();
		assertFalse(svc.isEnabled());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
