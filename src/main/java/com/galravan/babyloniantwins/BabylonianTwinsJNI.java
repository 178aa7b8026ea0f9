/*
 * Bridges the game's native library and the Android side, all through static members. The static
 * block loads the native libraries on first use of the class, and initialize must run before
 * _initializeGame so the stored asset manager and files dir can reach native _init. Native code
 * calls back into the public static methods for music, purchases, ads and links. Purchase results
 * are queued onto the game thread through the activity before native code is notified. Music uses
 * one shared MediaPlayer plus the name of the track loaded into it.
 */
package com.galravan.babyloniantwins;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class BabylonianTwinsJNI {
  /**
   * These are set only by initialize: _initializeGame reads the asset manager and files dir,
   * playMusic reads the asset manager, and the callbacks read the activity.
   */
  private static AssetManager assetManager = null;
  private static BabylonianTwinsActivity activity = null;
  private static String filesDir = null;
  
  /**
   * One player serves every track; currentMusic names the track loaded into it, or is null when
   * none is.
   */
  private static MediaPlayer music = null;
  private static String currentMusic = null;
  
  public BabylonianTwinsJNI() {}

  
  static {
    // Runs on first use of the class, so both libraries are loaded before any native method here
    // can be called.
    Log.i("BTWINS", "Loading native libraries");
    System.loadLibrary("openal");
    System.loadLibrary("babyloniantwins");
    Log.i("BTWINS", "Native libraries loaded");
  }

  public static void initialize(BabylonianTwinsActivity activity,
                                AssetManager assetManager,
                                String filesDir) {
    BabylonianTwinsJNI.assetManager = assetManager;
    BabylonianTwinsJNI.activity = activity;
    BabylonianTwinsJNI.filesDir = filesDir;
  }
  
  private static native void _init(AssetManager assetManager, String filesDir, int width, int height);
        
  /**
   * Passes the size along with the stored asset manager and files dir, so initialize must have run
   * first.
   */
  public static void _initializeGame(int width, int height) {
    _init(assetManager, filesDir, width, height);
  }
  
  public static native void _start();
  
  public static void _startGame() {
    _start(); 
  }
  
  public native static void _step();
  
  public native static void _destroy();
  
  public native static void _pause();
  
  public native static void _resume();
  
  public native static boolean _buttonEvent(int keyCode, boolean down);
  
  public native static void _resizeView(int width, int height);
  
  public static native boolean _backbutton();
  
  public native static void _awardPoints(int eventType, String queueToken);

  public native static void _setBillingSupported();

  public native static void _featurePurchased(String featureId);

  public native static void _featureSynced(String featureId);
  
  public native static void _dalreTroFeatureUnlocked(String featureId);
  
  /**
   * touches holds pointerCount triples of x, y and action code, as built in
   * GameSurfaceView.onTouchEvent.
   */
  public native static void _touchEvent(int pointerCount, float[] touches);
  
  public native static void _updateTapjoyPoints(int points);

  public static boolean buyFeature(String featureId) {
    return activity.requestPurchase(featureId);
  }
  
  public static void displayFeaturedApp() {
    BabylonianTwinsActivity.displayFeaturedApp();
  }
  
  public static void exitApp() {
    Log.i("BTWINS", "Exiting App");
    activity.confirmExit();
  }

  /**
   * The native notification is not made directly but queued onto the game thread through the
   * activity.
   */
  public static void featurePurchased(final String featureId) {
    activity.runOnGameThread(new Runnable() {

      public void run() {
        _featurePurchased(featureId);
        
      }
      
    });
  }

  /**
   * Same hand-off to the game thread as featurePurchased, for a synced feature.
   */
  public static void featureSynced(final String featureId) {
    activity.runOnGameThread(new Runnable() {

      public void run() {
        _featureSynced(featureId);
        
      }
      
    });
  }
  
  public static void dalreTroFeatureUnlocked(final String featureId) {
    activity.runOnGameThread(new Runnable() {

      public void run() {
        _dalreTroFeatureUnlocked(featureId);
        
      }
      
    });
  }

  public static boolean isDalreTroFeatureUnlocked(String featureId) {
    return BabylonianTwinsActivity.isAmazonEnabled();
  }

  public static boolean isMusicPlayer() {
    // False while no player has been created; otherwise reports whether it is playing.
    return music == null ? false : music.isPlaying();
  }

  public static void loadFeaturedApp() {
    BabylonianTwinsActivity.loadFeaturedApp();
  }

  public static void logEvent(String event, boolean trackParams) {
    FlurryAgent.logEvent(event, trackParams);
  }

  public static void openTapjoy() {
    BabylonianTwinsActivity.openTapjoy();
  }

  /**
   * NEW_TASK is set because the intent is started from the application context rather than from an
   * activity.
   */
  public static void openUrl(String url) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.setData(Uri.parse(url));
    activity.getApplication().startActivity(i);
  }

  public static void pauseMusic() {
    if (music != null) {
      music.pause();
    }
  }

  /**
   * The same track as the one loaded is not reloaded: it is rewound only if restart is set, and
   * its looping is updated. Any other track stops and resets the player, then loads the asset
   * "Content/<track>.m4a", prepares it and starts it; for example, track "menu" opens
   * "Content/menu.m4a".
   */
  public static void playMusic(String track, boolean looping, boolean restart) {
    if (music == null) {
      music = new MediaPlayer();
    }
    
    // seekTo does not start playback, so a paused track stays paused here.
    if (currentMusic != null && currentMusic.equals(track)) {
      if (restart) {
        music.seekTo(0);
      }
      music.setLooping(looping);
      
      return;
    }
    
    // reset returns the player to idle, which it must be in before setDataSource accepts a new
    // source.
    if (currentMusic != null) {
      stopMusic();
      music.reset();
    }
    
    // This is set before loading. If loading fails, it is cleared and the player reset, so a later
    // call with the same track loads it again.
    currentMusic = track;

    try {
      AssetFileDescriptor afd = assetManager.openFd("Content/" + track + ".m4a");
      music.setDataSource(afd.getFileDescriptor(), 
                          afd.getStartOffset(), 
                          afd.getLength());
      // The player keeps its own reference, so the descriptor can be closed once setDataSource
      // returns.
      afd.close();
      music.setLooping(looping);
      // prepare blocks until the track is ready, and start needs a prepared player.
      music.prepare();
      music.start();
    } catch (Exception e) {
      // Not played: forget the track
      currentMusic = null;
      music.reset();
    }
  }

  /**
   * Continues from the paused position; does nothing while no player exists.
   */
  public static void resumeMusic() {
    if (music != null) {
      music.start();
    }
  }

  public static void rewindMusic() {
    music.seekTo(0);
  }

  public static void setBannerAdVisible(boolean visible) {
    BabylonianTwinsActivity.setBannerAdVisible(visible);
  }

  public static void setBillingSupported() {
    activity.runOnGameThread(new Runnable() {

      public void run() {
        _setBillingSupported();
      }
      
    });
  }

  public static void setMusicVolume(float volume) {
    music.setVolume(volume, volume);
  }

  public static void showDalreTro() {
    BabylonianTwinsActivity.showDalreTro();
  }

  public static void showPromoPopup() {
    BabylonianTwinsActivity.showPromoPopup();
  }

  public static void stopMusic() {
    music.stop();
  }

  public static boolean syncFeatures() {
    return activity.syncPurchases();
  }
  
  public static boolean unlockDalreTroFeature(String featureId) {
    return BabylonianTwinsActivity.isTapjoyEnabled();
  }

  public static void updateTapjoyPoints() {
    // Posted to the activity's handler, not to the game thread like the purchase callbacks.
    activity.handler.post(new Runnable() {
      public void run() {
        BabylonianTwinsActivity.refreshTapjoyPoints();
      }
    });
  }
  
}
