/*
 * A GL view drives the native game. Its renderer calls _step once per frame. After a new surface
 * appears, only the next surface change initializes and starts the game. Each touch event is
 * packed into up to three (x, y, action) triples, which are queued onto the renderer thread for
 * the native code.
 */
package com.galravan.babyloniantwins;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GameSurfaceView extends GLSurfaceView {
  private static final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Static, so every renderer instance shares it; it is true from surface creation until the
     * game has been initialized on that surface.
     */
    private static boolean surfaceCreated = false;

    @Override
    public final void onDrawFrame(GL10 unused) {
      BabylonianTwinsJNI._step();
    }

    @Override
    public final void onSurfaceChanged(GL10 unused, int width, int height) {
      Log.i("BTWINS", "Main Activity surface changed");
      // Later changes on the same surface, such as a rotation, are only logged.
      if (surfaceCreated) {
        int temp = height;
        // Puts the longer side first in the native call: 800x480 swaps to height 800 and width
        // 480, while 480x800 needs no swap, so both pass (800, 480).
        if (height <= width) {
          height = width;
          width = temp;
        }

        Log.i("BTWINS", "Surface (re)created");
        BabylonianTwinsJNI._initializeGame(height, width);
        BabylonianTwinsJNI._startGame();
        surfaceCreated = false;
      } else {
        Log.i("BTWINS", "Handling rotation: "+width + " / " + height);
      }
    }

    @Override
    public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
      Log.i("BTWINS", "Surface created");
      surfaceCreated = true;
    }
  }

  public GameSurfaceView(Context context) {
    super(context);
    // Asks for 5/6/5-bit RGB with no alpha, depth or stencil, and the holder format is set to
    // RGB_565 to match.
    setEGLConfigChooser(5, 6, 5, 0, 0, 0);
    getHolder().setFormat(PixelFormat.RGB_565);
    setRenderer(new GameRenderer());
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);

    final int pointerCount = event.getPointerCount();
    // Each pointer fills one (x, y, action) triple; the array is new for each event, so the queued
    // runnable keeps its own data.
    final float touchData[] = new float[9]; // Up to three touches
    int touched = 0;
    
    for (int i = 0; i < pointerCount; i++) {
      float x = event.getX(i);
      float y = event.getY(i);
      // Codes sent to native are 0 down, 1 move, 3 up and 4 cancel or outside; 2 stays for
      // pointers that are not the one changing in a pointer down or up, and for other actions.
      int action = 2;
      
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          action = 0;
          break;
        case MotionEvent.ACTION_UP:
          action = 3;
          break;
        case MotionEvent.ACTION_MOVE:
          action = 1;
          break;
        case MotionEvent.ACTION_CANCEL:
          action = 4;
          break;
        case MotionEvent.ACTION_OUTSIDE:
          action = 4;
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          if (event.getActionIndex() == i) {
            action = 0;          
          }
          break;
        case MotionEvent.ACTION_POINTER_UP:
          if (event.getActionIndex() == i) {
            action = 3;
          }
          break;
      } 
      
      // Only the first three pointers are sent, and a fourth ends the loop.
      if (touched < 3) {
        touchData[touched*3] = x;
        touchData[touched*3 + 1] = y;
        touchData[touched*3 + 2] = action;
        touched++;
      } else {
        break; 
      }
    }
    
    if (touched > 0) {
      final int touchCount = touched;
      // Queued so that the native call runs on the renderer thread, where _step also runs.
      queueEvent(new Runnable() {

        public void run() {
          BabylonianTwinsJNI._touchEvent(touchCount, touchData);
        }

      });
    }
    
    // Always consumes the event, so the view keeps receiving the rest of the gesture.
    return true;
  }
}
