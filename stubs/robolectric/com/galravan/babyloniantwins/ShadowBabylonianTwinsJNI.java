/*
 * Stand-in for the game's native engine (libopenal and libbabyloniantwins), which is not part of
 * this project. Robolectric puts this shadow in place of BabylonianTwinsJNI's static initialiser
 * (there is no library to load) and its native methods. Each native call prints one line that
 * names the call and its arguments, and is kept, in order, for a run or a test to read.
 */
package com.galravan.babyloniantwins;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BabylonianTwinsJNI.class)
public class ShadowBabylonianTwinsJNI {
  private static final List<String> calls = new ArrayList<String>();

  /** The calls made so far, oldest first, e.g. "_buttonEvent(5, true)". */
  public static List<String> calls() {
    synchronized (calls) {
      return new ArrayList<String>(calls);
    }
  }

  public static void clear() {
    synchronized (calls) {
      calls.clear();
    }
  }

  /** Waits up to timeoutMs for a call that starts with prefix; calls from the game thread arrive late. */
  public static boolean waitFor(String prefix, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (calls) {
      while (true) {
        for (String call : calls) {
          if (call.startsWith(prefix)) return true;
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) return false;
        calls.wait(left);
      }
    }
  }

  private static void record(String name, Object... args) {
    StringBuilder line = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      if (i > 0) line.append(", ");
      line.append(args[i] instanceof float[] ? Arrays.toString((float[]) args[i]) : String.valueOf(args[i]));
    }
    String call = line.append(')').toString();
    System.out.println("engine: " + call);
    synchronized (calls) {
      calls.add(call);
      calls.notifyAll();
    }
  }

  @Implementation
  protected static void __staticInitializer__() {
    System.out.println("engine: stand-in loaded (no native library)");
  }

  @Implementation
  protected static void _init(AssetManager assetManager, String filesDir, int width, int height) {
    record("_init", assetManager == null ? "null" : "assets", filesDir, width, height);
  }

  @Implementation
  protected static void _start() { record("_start"); }

  @Implementation
  protected static void _step() { record("_step"); }

  @Implementation
  protected static void _destroy() { record("_destroy"); }

  @Implementation
  protected static void _pause() { record("_pause"); }

  @Implementation
  protected static void _resume() { record("_resume"); }

  @Implementation
  protected static boolean _buttonEvent(int keyCode, boolean down) {
    record("_buttonEvent", keyCode, down);
    return true;
  }

  @Implementation
  protected static void _resizeView(int width, int height) { record("_resizeView", width, height); }

  @Implementation
  protected static boolean _backbutton() {
    record("_backbutton");
    return false;
  }

  @Implementation
  protected static void _awardPoints(int eventType, String queueToken) {
    record("_awardPoints", eventType, queueToken);
  }

  @Implementation
  protected static void _setBillingSupported() { record("_setBillingSupported"); }

  @Implementation
  protected static void _featurePurchased(String featureId) { record("_featurePurchased", featureId); }

  @Implementation
  protected static void _featureSynced(String featureId) { record("_featureSynced", featureId); }

  @Implementation
  protected static void _dalreTroFeatureUnlocked(String featureId) {
    record("_dalreTroFeatureUnlocked", featureId);
  }

  @Implementation
  protected static void _touchEvent(int pointerCount, float[] touches) {
    record("_touchEvent", pointerCount, Arrays.copyOf(touches, pointerCount * 3));
  }

  @Implementation
  protected static void _updateTapjoyPoints(int points) { record("_updateTapjoyPoints", points); }
}
