/*
 * Stand-in for the device that hosts the game: it starts BabylonianTwinsActivity under
 * Robolectric with the engine's and the console store's stand-ins, gives the game view a surface
 * as the GL host would (surface created, changed to 480x800, a few frames), then pauses and
 * destroys the activity. Start it with the README's command; the output shows the activity's log
 * and each engine call.
 */
package com.galravan.babyloniantwins;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tv.zalvetra.console.store.ConsoleStore;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

  /** The host's media decoder: every track lasts a minute and is ready at once. */
  static void installMediaDecoder() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
  }

  /** Starts the game as the device would, with the console store's service there to bind. */
  static ActivityController<BabylonianTwinsActivity> start() {
    ConsoleStore.install(RuntimeEnvironment.getApplication());
    installMediaDecoder();
    ActivityController<BabylonianTwinsActivity> controller =
        Robolectric.buildActivity(BabylonianTwinsActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** Runs work on the game view's GL thread, as the GL host calls its renderer there. */
  static void onGlThread(BabylonianTwinsActivity activity, Runnable work) {
    activity.gameView.queueEvent(work);
  }

  /** The GL host creates the surface, sizes it and draws frames. */
  static void giveSurface(BabylonianTwinsActivity activity, int width, int height, int frames) {
    final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.gameView, "mRenderer");
    onGlThread(activity, () -> {
      renderer.onSurfaceCreated(null, null);
      renderer.onSurfaceChanged(null, width, height);
      for (int i = 0; i < frames; i++) {
        renderer.onDrawFrame(null);
      }
    });
  }

  @Test
  public void launch() throws Exception {
    ShadowBabylonianTwinsJNI.clear();
    ActivityController<BabylonianTwinsActivity> controller = start();
    giveSurface(controller.get(), 480, 800, 3);
    long end = System.currentTimeMillis() + 5000;
    while (ShadowBabylonianTwinsJNI.calls().stream().filter(c -> c.equals("_step()")).count() < 3
        && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    controller.pause().stop().destroy();
    ShadowBabylonianTwinsJNI.waitFor("_pause", 5000);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
