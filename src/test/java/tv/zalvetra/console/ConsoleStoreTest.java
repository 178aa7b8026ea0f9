/*
 * Drives the console purchase client IYOuyaInAppPurchaseService against the installed ConsoleStore
 * across binder, recording each listener answer as a line. The tests cover which thread answers,
 * the answer for each kind of store reply, calls made before the connection and after unbind, and
 * receipt parsing.
 */
package tv.zalvetra.console;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.dalretro.billing.IYPurchaseListener;
import com.dalretro.billing.ouya.IYOuyaInAppPurchaseService;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tv.zalvetra.console.api.Receipt;
import tv.zalvetra.console.api.ReceiptParser;
import tv.zalvetra.console.store.ConsoleStore;

/** The purchase client and its binder plumbing, driven through the billing service. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleStoreTest {
  private final List<String> results = new ArrayList<>();
  /**
   * Each answer becomes "response message sku purchase", with OFF-MAIN added if it did not arrive
   * on the main thread.
   */
  private final IYPurchaseListener listener = (r, sku, purchase) -> results.add(r.getResponse() + " "
      + r.getMessage() + " " + sku + " " + purchase
      + (Thread.currentThread() == Looper.getMainLooper().getThread() ? "" : " OFF-MAIN"));
  private ConsoleStore store;
  private IYOuyaInAppPurchaseService service;

  @Before
  public void setUp() {
    store = ConsoleStore.install(RuntimeEnvironment.getApplication());
    service = newService();
    idle();
  }

  private IYOuyaInAppPurchaseService newService() {
    // Products are named with the "com.x." prefix; the store sees them without it, as "skiplevel".
    IYOuyaInAppPurchaseService s = new IYOuyaInAppPurchaseService(
        Robolectric.buildActivity(Activity.class).setup().get(), "dev-1", "com.x.");
    s.setPurchaseListener(listener);
    return s;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static int unbound() {
    return shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
  }

  private void buy() {
    service.purchaseProduct("com.x.skiplevel");
    idle();
  }

  @Test
  public void purchaseFromGameThreadCrossesBinderAndAnswersOnMainThread() throws Exception {
    // The request reaches the store from a non-main thread before idle(), but the answer arrives
    // only once the main looper runs, and on the main thread.
    Thread game = new Thread(() -> service.purchaseProduct("com.x.skiplevel"));
    game.start();
    game.join(5000);
    assertEquals(List.of("skiplevel"), store.requests());
    assertEquals(List.of(), results);
    idle();
    assertEquals(List.of("6 Payment declined: skiplevel not paid com.x.skiplevel false"), results);
  }

  @Test
  public void purchaseAnswersAsTheServiceReportsThem() {
    // Four buys in turn: cancelled gives 1 with a null sku, an unusable answer gives 6 failed,
    // paid gives 0, and replaying the last answer gives 6 with no outstanding request.
    store.cancelNext();
    buy();
    store.answerNext("{\"key\":\"AA==\"}");
    buy();
    store.setPaid("skiplevel");
    buy();
    store.answerNext(store.lastAnswer());
    buy();
    assertEquals(List.of("1 Purchase Canceled null false",
        "6 Purchase failed com.x.skiplevel false",
        "0 Congrats you bought: skiplevel com.x.skiplevel false",
        "6 No purchase outstanding for the given purchase request com.x.skiplevel false"), results);
  }

  @Test
  public void callsBeforeConnectionWaitAndUnbindEndsThem() {
    store.setPaid("skiplevel");
    // Records a purchase for the later sync to report.
    buy();
    results.clear();
    int unbound = unbound();
    service = newService();
    // The new service counts as enabled at once, yet its sync answers only after the looper runs.
    assertTrue(service.isEnabled());
    service.syncPurchases();
    assertEquals(List.of(), results);
    idle();
    assertEquals(List.of("0 Product com.x.skiplevelSynced com.x.skiplevel false"), results);
    service.unbind();
    assertFalse(service.isEnabled());
    assertEquals(unbound + 2, unbound());
    results.clear();
    // After unbind a sync still answers, with code 6 and the unavailable message.
    service.syncPurchases();
    idle();
    assertEquals(List.of("6 Sync ErrorStore service unavailable null false"), results);
  }

  @Test
  public void receiptsParseInOrderAndDamagedOnesThrow() throws Exception {
    // Receipts keep array order; an empty array gives an empty list, and a missing identifier or
    // price throws JSONException.
    List<Receipt> r = ReceiptParser.parse(new JSONArray("[{identifier:a,priceInCents:99},{identifier:b,priceInCents:5}]"));
    assertEquals("a 99 b 5", r.get(0).getIdentifier() + " " + r.get(0).getPriceInCents() + " "
        + r.get(1).getIdentifier() + " " + r.get(1).getPriceInCents());
    assertEquals(2, r.size());
    assertEquals(0, ReceiptParser.parse(new JSONArray()).size());
    assertThrows(JSONException.class, () -> ReceiptParser.parse(new JSONArray("[{identifier:a}]")));
    assertThrows(JSONException.class, () -> ReceiptParser.parse(new JSONArray("[{priceInCents:1}]")));
  }
}
