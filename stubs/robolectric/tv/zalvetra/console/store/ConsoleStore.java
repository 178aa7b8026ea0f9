/*
 * Stand-in for the console store's in-app purchase service (the service that the purchase client
 * tv.zalvetra.console.api.PurchaseClient binds), which is not part of this project. It is a real
 * binder (IapService.IapServiceStub) that Robolectric hands to the client's bindService, and it
 * does the store's side of the purchase protocol with the store's RSA private key (stubs/data):
 * - purchase opens the request (AES key wrapped with the application's public key, AES/CBC JSON
 *   with uuid and identifier). A product is unpaid unless a test has called setPaid for it: an
 *   unpaid purchase is answered with onFailure. A paid one is recorded and answered with
 *   {key, iv, blob}: a fresh AES key wrapped with the private key, blob the encrypted receipt
 *   holding the request's uuid.
 * - checkOwnership answers {key, iv, blob} sealed the same way, blob being
 *   {"purchases":[{"identifier", "priceInCents"}...]} of the recorded purchases.
 * Tests may also make the next purchase answer be a cancel, or a given raw answer.
 */
package tv.zalvetra.console.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.Purchasable;
import tv.zalvetra.console.iap.IapCallback;
import tv.zalvetra.console.iap.IapService;
import tv.zalvetra.console.iap.PurchasableListCallback;

public class ConsoleStore extends IapService.IapServiceStub {
  /** The component that the purchase client binds. */
  public static final ComponentName COMPONENT = new ComponentName("tv.zalvetra.console.store",
      "tv.zalvetra.console.store.IapService");
  /** The price every product sells for, in cents. */
  public static final int PRICE_IN_CENTS = 99;
  /** Failure codes of the store's answers. */
  public static final int ERROR_NOT_PAID = 1001;
  public static final int ERROR_BAD_REQUEST = 1002;

  private final PrivateKey privateKey;
  private final SecureRandom random = new SecureRandom();
  private final Set<String> paid = new HashSet<String>();
  private final List<String> purchases = new ArrayList<String>();
  private final List<String> requests = new ArrayList<String>();
  private boolean cancelNext;
  private String nextAnswer;
  private String lastAnswer;
  private int ownershipChecks;

  /** Creates the store and makes it the service that binding COMPONENT delivers. */
  public static ConsoleStore install(Application app) {
    ConsoleStore store = new ConsoleStore(loadPrivateKey());
    shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, store);
    return store;
  }

  private ConsoleStore(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  private static PrivateKey loadPrivateKey() {
    try (InputStream in = ConsoleStore.class.getClassLoader().getResourceAsStream("store_private_key.der")) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes.toByteArray()));
    } catch (Exception e) {
      throw new IllegalStateException("store_private_key.der unreadable", e);
    }
  }

  /** Test hook: the user pays for this product (store identifier, e.g. "skiplevel") when asked. */
  public synchronized void setPaid(String identifier) {
    paid.add(identifier);
  }

  /** Test hook: the user cancels the next purchase. */
  public synchronized void cancelNext() {
    cancelNext = true;
  }

  /** Test hook: the next purchase is answered onSuccess with this raw answer. */
  public synchronized void answerNext(String answer) {
    nextAnswer = answer;
  }

  /** The last purchase answer sent with onSuccess, or null. */
  public synchronized String lastAnswer() {
    return lastAnswer;
  }

  /** The identifiers opened from the purchase requests received, oldest first. */
  public synchronized List<String> requests() {
    return new ArrayList<String>(requests);
  }

  /** How many ownership checks (purchase syncs) the store has answered. */
  public synchronized int ownershipChecks() {
    return ownershipChecks;
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public void connect() {
  }

  @Override
  public void queryProducts(String developerId, List<Purchasable> products, PurchasableListCallback callback) {
  }

  @Override
  public void queryPurchasables(String identifier, int type, List<Purchasable> products,
      PurchasableListCallback callback) {
  }

  @Override
  public void cancel(String developerId, IapCallback callback) {
  }

  @Override
  public synchronized void purchase(String productIdentifier, Purchasable request, IapCallback callback)
      throws RemoteException {
    JSONObject opened;
    try {
      opened = open(request);
    } catch (Exception e) {
      callback.onFailure(ERROR_BAD_REQUEST, "Unreadable purchase request: " + e, Bundle.EMPTY);
      return;
    }
    String identifier = opened.optString("identifier");
    requests.add(identifier);
    if (cancelNext) {
      cancelNext = false;
      callback.onCancel();
    } else if (nextAnswer != null) {
      String answer = nextAnswer;
      nextAnswer = null;
      callback.onSuccess(answer);
    } else if (!paid.contains(identifier)) {
      callback.onFailure(ERROR_NOT_PAID, "Payment declined: " + identifier + " not paid", Bundle.EMPTY);
    } else {
      try {
        JSONObject receipt = new JSONObject().put("uuid", opened.getString("uuid"))
            .put("identifier", identifier).put("priceInCents", PRICE_IN_CENTS);
        lastAnswer = seal(receipt);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      purchases.add(identifier);
      callback.onSuccess(lastAnswer);
    }
  }

  @Override
  public synchronized void checkOwnership(String developerId, IapCallback callback) throws RemoteException {
    String answer;
    try {
      JSONArray list = new JSONArray();
      for (String identifier : purchases) {
        list.put(new JSONObject().put("identifier", identifier).put("priceInCents", PRICE_IN_CENTS));
      }
      answer = seal(new JSONObject().put("purchases", list));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    ownershipChecks++;
    callback.onSuccess(answer);
  }

  /** Opens a purchase request: the AES key is unwrapped with the private key. */
  private JSONObject open(Purchasable request) throws GeneralSecurityException, JSONException {
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
    rsa.init(Cipher.DECRYPT_MODE, privateKey);
    byte[] key = rsa.doFinal(Base64.getDecoder().decode(request.getKey()));
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new IvParameterSpec(Base64.getDecoder().decode(request.getIv())));
    byte[] json = aes.doFinal(Base64.getDecoder().decode(request.getBlob()));
    return new JSONObject(new String(json, StandardCharsets.UTF_8));
  }

  /** {key, iv, blob}: content encrypted with a fresh AES key, which is wrapped with the private key. */
  private String seal(JSONObject content) throws GeneralSecurityException, JSONException {
    byte[] key = new byte[16];
    byte[] iv = new byte[16];
    random.nextBytes(key);
    random.nextBytes(iv);
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] blob = aes.doFinal(content.toString().getBytes(StandardCharsets.UTF_8));
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
    rsa.init(Cipher.ENCRYPT_MODE, privateKey);
    Base64.Encoder b64 = Base64.getEncoder();
    return new JSONObject().put("key", b64.encodeToString(rsa.doFinal(key)))
        .put("iv", b64.encodeToString(iv)).put("blob", b64.encodeToString(blob)).toString();
  }
}
