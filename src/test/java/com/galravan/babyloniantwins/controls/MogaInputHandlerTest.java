/*
 * Checks MogaInputHandler both ways: device key events become engine _buttonEvent calls on the
 * main looper, and pause, resume and release reach the controller's state.
 */
package com.galravan.babyloniantwins.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bda.controller.KeyEvent;
import com.galravan.babyloniantwins.ShadowBabylonianTwinsJNI;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MogaInputHandlerTest {

  @Test
  public void deviceKeysReachEngineAndLifecycleReachesDevice() {
    MogaInputHandler handler = new MogaInputHandler();
    handler.attach(RuntimeEnvironment.getApplication());
    // Cleared after attach, so only the key events below are in the log.
    ShadowBabylonianTwinsJNI.clear();
    // A down maps to button 5 pressed, L2 up to button 8 released, and volume-up to no engine
    // call.
    handler.controller.send(new KeyEvent(0, android.view.KeyEvent.KEYCODE_BUTTON_A));
    handler.controller.send(new KeyEvent(1, android.view.KeyEvent.KEYCODE_BUTTON_L2));
    handler.controller.send(new KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_UP));
    // Events are posted through the listener's handler, so the looper must run before the log is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("_buttonEvent(5, true)", "_buttonEvent(8, false)"), ShadowBabylonianTwinsJNI.calls());
    handler.pause();
    assertEquals("paused", handler.controller.state());
    handler.resume();
    assertEquals("resumed", handler.controller.state());
    handler.release();
    assertEquals("exited", handler.controller.state());
  }
}
