/*
 * Robolectric tests for BabylonianTwinsActivity as GameLauncher starts it, with native engine
 * calls recorded by ShadowBabylonianTwinsJNI as strings and checked as a list. Calls made on the
 * game thread arrive asynchronously: await polls up to 5 s for a recorded call starting with a
 * prefix, and drainGameThread queues a numbered _resizeView marker whose arrival shows that
 * earlier queued work has run. Tests cover surface setup, touch and key routing, pause and resume,
 * exit, music, URLs, analytics, ad points, disabled hooks and the licence dialogs.
 */
package com.galravan.babyloniantwins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tapjoy.TapjoyConnect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  private ActivityController<BabylonianTwinsActivity> controller;
  private BabylonianTwinsActivity activity;

  @Before
  public void launch() {
    controller = GameLauncher.start();
    activity = controller.get();
    // Cleared after launch, so calls made while launching do not appear in any test's expected
    // list.
    ShadowBabylonianTwinsJNI.clear();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void await(String call) throws InterruptedException {
    assertTrue(call + " in " + ShadowBabylonianTwinsJNI.calls(), ShadowBabylonianTwinsJNI.waitFor(call, 5000));
  }

  /**
   * JUnit makes a new instance per test, so the first drain in any test leaves "_resizeView(1, 1)"
   * in the calls.
   */
  private int marks;

  /** Waits until the game thread has run everything queued before this call; leaves a mark call. */
  private void drainGameThread() throws InterruptedException {
    int mark = ++marks;
    activity.runOnGameThread(() -> BabylonianTwinsJNI._resizeView(mark, mark));
    // The prefix ends at the comma, so mark 1 cannot match a later "_resizeView(10, 10)".
    await("_resizeView(" + mark + ",");
  }

  @Test
  public void launchSetsUpViewInputAndMenuReceiver() {
    assertSame(activity.gameView, activity.rootLayout.getChildAt(0));
    assertTrue(activity.market instanceof com.galravan.babyloniantwins.controls.OuyaInputHandler);
    assertSame(activity, tv.zalvetra.console.api.ConsoleController.started());
    assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .anyMatch(w -> w.intentFilter.hasAction("tv.zalvetra.intent.action.OUYA_MENU_APPEARING")));
  }

  @Test
  public void surfaceInitialisesOnceThenSteps() throws Exception {
    // The surface is 480 by 800 at density 2, then the renderer is told of an 800 by 480 change on
    // the GL thread; the engine gets one _init with the files directory and 800, 480, then _start
    // and frame steps.
    GameLauncher.giveSurface(activity, 480, 800, 2);
    GameLauncher.onGlThread(activity, () -> ReflectionHelpers.<android.opengl.GLSurfaceView.Renderer>getField(
        activity.gameView, "mRenderer").onSurfaceChanged(null, 800, 480));
    drainGameThread();
    String files = activity.getFilesDir().getAbsolutePath();
    assertEquals(List.of("_init(assets, " + files + ", 800, 480)", "_start()", "_step()", "_step()",
        "_resizeView(1, 1)"), ShadowBabylonianTwinsJNI.calls());
  }

  @Test
  public void touchesArePackedAndCoded() throws Exception {
    View view = activity.gameView;
    // Each pointer is sent as x, y and a code: this cancel at (3, 4) becomes [3.0, 4.0, 4.0].
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 3, 4, 0));
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[4];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
    for (int i = 0; i < 4; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = 10 * i;
      coords[i].y = 10 * i + 1;
    }
    // Pointer-down at index 1 of four pointers: index 1 gets code 0, the others code 2, and only
    // the first three pointers are sent, so the count is 3 and the pointer at (30, 31) is dropped.
    int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, pointerDown, 4, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    await("_touchEvent(3");
    assertEquals(List.of("_touchEvent(1, [3.0, 4.0, 4.0])",
        "_touchEvent(3, [0.0, 1.0, 2.0, 10.0, 11.0, 0.0, 20.0, 21.0, 2.0])"), ShadowBabylonianTwinsJNI.calls());
  }

  @Test
  public void keysGoToEngineOrPlatform() {
    // Space maps to engine button 5 and R1 to 10, with both down and up reported; volume up is
    // left to the platform and records nothing.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE)));
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1)));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(List.of("_buttonEvent(5, true)", "_buttonEvent(5, false)", "_buttonEvent(10, true)"),
        ShadowBabylonianTwinsJNI.calls());
  }

  @Test
  public void pauseHidesAndFocusResumesOnce() throws Exception {
    // Pausing hides the view and sends _pause; after resume, two focus gains produce a single
    // _resume.
    controller.pause();
    assertEquals(View.GONE, activity.gameView.getVisibility());
    await("_pause");
    controller.resume();
    activity.onWindowFocusChanged(true);
    activity.onWindowFocusChanged(true);
    assertEquals(View.VISIBLE, activity.gameView.getVisibility());
    drainGameThread();
    assertEquals(List.of("_pause()", "_resume()", "_resizeView(1, 1)"), ShadowBabylonianTwinsJNI.calls());
    ShadowBabylonianTwinsJNI.clear();
    // The console's menu-appearing broadcast also pauses the engine.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tv.zalvetra.intent.action.OUYA_MENU_APPEARING"));
    idle();
    await("_pause");
  }

  @Test
  public void exitAsksFirst() throws Exception {
    // exitApp only asks; the negative button sends nothing to the engine and the activity keeps
    // running.
    BabylonianTwinsJNI.exitApp();
    idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    drainGameThread();
    assertEquals(List.of("_resizeView(1, 1)"), ShadowBabylonianTwinsJNI.calls());
    assertFalse(activity.isFinishing());
    BabylonianTwinsJNI.exitApp();
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Are you sure you want to exit the game?", shadowOf(dialog).getMessage().toString());
    // The positive button destroys the engine and then finishes the activity.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    await("_destroy");
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void musicPlaysTheTrackAndActsOnIt() {
    // Clearing the static player fields makes this test start with no player from earlier tests.
    ReflectionHelpers.setStaticField(BabylonianTwinsJNI.class, "music", null);
    ReflectionHelpers.setStaticField(BabylonianTwinsJNI.class, "currentMusic", null);
    BabylonianTwinsJNI.playMusic("menu", true, false);
    MediaPlayer music = ReflectionHelpers.getStaticField(BabylonianTwinsJNI.class, "music");
    assertTrue(BabylonianTwinsJNI.isMusicPlayer());
    assertTrue(music.isLooping());
    // Five idle seconds advance playback, so the position is at least 5000 ms; playing the same
    // track again with the second flag false only turns looping off, and a true third flag rewinds
    // to 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    BabylonianTwinsJNI.playMusic("menu", false, false);
    assertFalse(music.isLooping());
    assertTrue(music.getCurrentPosition() >= 5000);
    BabylonianTwinsJNI.playMusic("menu", false, true);
    idle();
    assertEquals(0, music.getCurrentPosition());
    BabylonianTwinsJNI.pauseMusic();
    assertFalse(BabylonianTwinsJNI.isMusicPlayer());
    BabylonianTwinsJNI.resumeMusic();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    BabylonianTwinsJNI.rewindMusic();
    idle();
    assertEquals(0, music.getCurrentPosition());
    BabylonianTwinsJNI.setMusicVolume(0.5f);
    assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0f);
    BabylonianTwinsJNI.stopMusic();
    assertFalse(BabylonianTwinsJNI.isMusicPlayer());
    BabylonianTwinsJNI.playMusic("menu", true, true);
    // A track that does not exist leaves nothing playing.
    BabylonianTwinsJNI.playMusic("no-such-track", true, true);
    assertFalse(BabylonianTwinsJNI.isMusicPlayer());
  }

  @Test
  public void openUrlStartsViewInNewTask() {
    BabylonianTwinsJNI.openUrl("http://127.0.0.1/news");
    Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("http://127.0.0.1/news", intent.getDataString());
    // The URL is started from the application context, which Android allows only with
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void analyticsSessionFollowsStartAndStop() {
    // Launching starts an analytics session and stopping ends it; an event logged afterwards is
    // still recorded.
    List<String> before = com.flurry.android.FlurryAgent.events();
    assertEquals("session start", before.get(before.size() - 1));
    controller.pause().stop();
    BabylonianTwinsJNI.logEvent("level_won", true);
    List<String> after = com.flurry.android.FlurryAgent.events();
    assertEquals(List.of("session end", "event level_won true"), after.subList(before.size(), after.size()));
  }

  @Test
  public void adPointsReachEngineAndFailureRetries() throws Exception {
    activity.getUpdatePoints("points", 7);
    await("_updateTapjoyPoints(7)");
    TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
    int requests = tapjoy.requests();
    tapjoy.setTapPoints(12);
    // A points failure schedules a retry within five seconds; the retry makes one more request and
    // the new total of 12 reaches the engine.
    activity.getUpdatePointsFailed("offline");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(requests + 1, tapjoy.requests());
    await("_updateTapjoyPoints(12)");
  }

  @Test
  public void switchedOffHooksDoNothing() throws Exception {
    // Each of these hooks is switched off: the only engine call is the drain marker, no activity
    // starts and the feature checks return false.
    BabylonianTwinsJNI.displayFeaturedApp();
    BabylonianTwinsJNI.loadFeaturedApp();
    BabylonianTwinsJNI.openTapjoy();
    BabylonianTwinsJNI.setBannerAdVisible(true);
    BabylonianTwinsJNI.showDalreTro();
    BabylonianTwinsJNI.showPromoPopup();
    BabylonianTwinsJNI.updateTapjoyPoints();
    idle();
    assertFalse(BabylonianTwinsJNI.isDalreTroFeatureUnlocked("gold"));
    assertFalse(BabylonianTwinsJNI.unlockDalreTroFeature("gold"));
    drainGameThread();
    assertEquals(List.of("_resizeView(1, 1)"), ShadowBabylonianTwinsJNI.calls());
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void refusedLicenceLeadsToBuyDialogAndRetryDialogCanShow() throws Exception {
    // LicenseCallback is a private inner class, so it is built by reflection, and the fields are
    // set so that checkLicense runs with a fresh main-thread handler.
    Class<?> callbackClass = Class.forName(BabylonianTwinsActivity.class.getName() + "$LicenseCallback");
    Constructor<?> newCallback = callbackClass.getDeclaredConstructor(BabylonianTwinsActivity.class);
    newCallback.setAccessible(true);
    ReflectionHelpers.setField(activity, "uiHandler", new Handler());
    ReflectionHelpers.setField(activity, "licenseCallback", newCallback.newInstance(activity));
    ReflectionHelpers.setField(activity, "licenseChecker", new com.a.a.a.a.e(activity,
        new com.a.a.a.a.m(activity, new com.a.a.a.a.a(new byte[20], activity.getPackageName(), "device")), "key"));
    Method checkLicense = BabylonianTwinsActivity.class.getDeclaredMethod("checkLicense");
    checkLicense.setAccessible(true);
    checkLicense.invoke(activity);
    long end = System.currentTimeMillis() + 5000;
    // The licence check answers on another thread, so this waits up to 5 s for dialog 0 to be
    // created.
    while (shadowOf(activity).getDialogById(0) == null && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      idle();
    }
    AlertDialog buy = (AlertDialog) shadowOf(activity).getDialogById(0);
    assertTrue(buy.isShowing());
    assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadowOf(buy).getMessage().toString());
    assertEquals("Buy", buy.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("Quit", buy.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // Dialog 1 is the retry dialog, shown directly to check its title, body and Retry button.
    activity.showDialog(1);
    AlertDialog retry = (AlertDialog) shadowOf(activity).getDialogById(1);
    assertTrue(retry.isShowing());
    assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(retry).getTitle().toString());
    assertEquals(activity.getString(R.string.unlicensed_dialog_retry_body), shadowOf(retry).getMessage().toString());
    assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
  }
}
