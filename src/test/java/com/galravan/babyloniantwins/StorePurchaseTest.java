/*
 * Checks the game activity's purchase path against the console store under Robolectric: the
 * engine-facing calls buyFeature and syncFeatures start store requests, and the engine callbacks
 * they cause are read back as call strings from the JNI shadow. Each test begins with a cleared
 * call log, a newly installed store and a set-up activity. calls() acts as a barrier, so a read
 * sees every engine call queued before it and nothing from earlier reads. Quitting while a buy
 * waits, and unbinding on destroy, are covered too.
 */
package com.galravan.babyloniantwins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import tv.zalvetra.console.store.ConsoleStore;

/** The console store's purchases from the game's start, read from the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
  private static final String SKU = "com.galravan.babyloniantwins.skiplevel";
  private ConsoleStore store;
  private ActivityController<BabylonianTwinsActivity> game;

  @Before
  public void start() {
    // Cleared before setup so the log holds only this test's calls.
    ShadowBabylonianTwinsJNI.clear();
    // Installed before the activity is built, so the activity's setup can bind to it.
    store = ConsoleStore.install(RuntimeEnvironment.getApplication());
    game = Robolectric.buildActivity(BabylonianTwinsActivity.class).setup();
    // Runs the main-looper tasks queued by setup, such as the store connection's callbacks.
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The engine calls once the game thread has run all that was queued before. */
  private List<String> calls() throws InterruptedException {
    // A marker call queued behind all earlier game-thread work; once it is seen, everything queued
    // before it has run.
    game.get().runOnGameThread(() -> BabylonianTwinsJNI._resizeView(0, 0));
    ShadowBabylonianTwinsJNI.waitFor("_resizeView(0, 0)", 5000);
    List<String> calls = ShadowBabylonianTwinsJNI.calls();
    // The marker is removed from the result and the log cleared, so the next read starts empty.
    calls.remove("_resizeView(0, 0)");
    ShadowBabylonianTwinsJNI.clear();
    return calls;
  }

  @Test
  public void setupReportsBillingAndSyncsNothingYet() throws Exception {
    // After setup the engine hears only that billing is supported, and the store has had one
    // ownership check.
    assertEquals(List.of("_setBillingSupported()"), calls());
    assertEquals(1, store.ownershipChecks());
  }

  @Test
  public void buyFailsUnpaidAndSucceedsOncePaid() throws Exception {
    calls();
    assertTrue(BabylonianTwinsJNI.buyFeature(SKU));
    // Runs only the first queued task, so the progress dialog is seen while the store's answer is
    // still pending; idle() then delivers the answer and hides the dialog.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(game.get().progressDialog.isShowing());
    idle();
    assertFalse(game.get().progressDialog.isShowing());
    // An unpaid buy reports _featureSynced with no product.
    assertEquals(List.of("_featureSynced()"), calls());
    store.setPaid("skiplevel");
    assertTrue(BabylonianTwinsJNI.buyFeature(SKU));
    idle();
    assertEquals(List.of("_featureSynced(" + SKU + ")"), calls());
    // The store sees the id without the package prefix, once per buy.
    assertEquals(List.of("skiplevel", "skiplevel"), store.requests());
  }

  @Test
  public void syncReportsEachRecordedPurchase() throws Exception {
    calls();
    assertTrue(BabylonianTwinsJNI.syncFeatures());
    idle();
    assertEquals("Syncing purchases", ShadowToast.getTextOfLatestToast());
    // With nothing bought, syncing shows the toast but calls nothing in the engine.
    assertEquals(List.of(), calls());
    for (String id : List.of("skiplevel", "3000goldencoins")) {
      store.setPaid(id);
      BabylonianTwinsJNI.buyFeature("com.galravan.babyloniantwins." + id);
      idle();
    }
    // Drops the callbacks of the buys, so the next read holds only the sync's reports.
    calls();
    assertTrue(BabylonianTwinsJNI.syncFeatures());
    idle();
    // Purchases are reported in the order they were bought.
    assertEquals(List.of("_featureSynced(" + SKU + ")", "_featureSynced(com.galravan.babyloniantwins.3000goldencoins)"),
        calls());
  }

  @Test
  public void quittingWhileABuyWaitsForTheStoreCallsNothing() {
    // the store never connects: the game's calls wait for it
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
    game = Robolectric.buildActivity(BabylonianTwinsActivity.class).setup();
    assertTrue(BabylonianTwinsJNI.buyFeature(SKU));
    // The buy is still waiting for the store when the activity is destroyed.
    game.pause().stop().destroy();
    ShadowBabylonianTwinsJNI.clear();
    idle();
    // Nothing reaches the engine after destroy, even once queued tasks run.
    assertEquals(List.of(), ShadowBabylonianTwinsJNI.calls());
  }

  @Test
  public void destroyUnbindsTheStore() {
    // Counted first, so the check does not depend on connections unbound before.
    int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
    game.pause().stop().destroy();
    assertEquals(unbound + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    assertFalse(game.get().purchaseService.isEnabled());
  }
}
