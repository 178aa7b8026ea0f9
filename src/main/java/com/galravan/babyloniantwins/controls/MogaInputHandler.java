/*
 * Receives key events from a com.bda.controller Controller, turns them into game buttons, and
 * sends each mapped press or release to BabylonianTwinsJNI._buttonEvent. attach must run first: it
 * gets and initialises the controller and registers this object as its listener, after which
 * onKeyEvent feeds dispatchKey. pause, resume and release pass through to the controller's
 * lifecycle calls, and each one skips the call while attach has not yet set the controller.
 */
package com.galravan.babyloniantwins.controls;

import android.content.Context;
import android.os.Handler;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.galravan.babyloniantwins.BabylonianTwinsJNI;

import java.util.HashMap;

public final class MogaInputHandler implements ControllerListener, ControllerBridge
{
    /**
     * Stays null until attach runs; the null checks in release, pause and resume make those calls
     * do nothing before then.
     */
    Controller controller = null;
    /**
     * Controller keys are looked up by android.view.KeyEvent constants, not by the library's
     * KeyEvent. X and B both give BUTTON_FIRE, and L1 and L2 both give BUTTON_SWITCH.
     */
    private HashMap<Integer, ControllerBridge.GamepadButton> keyMap = new HashMap<Integer, ControllerBridge.GamepadButton>();
    public MogaInputHandler()
    {
        this.keyMap.put(android.view.KeyEvent.KEYCODE_DPAD_UP,ControllerBridge.GamepadButton.BUTTON_UP);
        this.keyMap.put(android.view.KeyEvent.KEYCODE_DPAD_DOWN,ControllerBridge.GamepadButton.BUTTON_DOWN);
        this.keyMap.put(android.view.KeyEvent.KEYCODE_DPAD_LEFT,ControllerBridge.GamepadButton.BUTTON_LEFT);
        this.keyMap.put(android.view.KeyEvent.KEYCODE_DPAD_RIGHT,ControllerBridge.GamepadButton.BUTTON_RIGHT);

        this.keyMap.put(android.view.KeyEvent.KEYCODE_BUTTON_A,ControllerBridge.GamepadButton.BUTTON_JUMP);

        this.keyMap.put(android.view.KeyEvent.KEYCODE_BUTTON_X,ControllerBridge.GamepadButton.BUTTON_FIRE);
        this.keyMap.put(android.view.KeyEvent.KEYCODE_BUTTON_B,ControllerBridge.GamepadButton.BUTTON_FIRE);

        this.keyMap.put(android.view.KeyEvent.KEYCODE_BUTTON_Y,ControllerBridge.GamepadButton.BUTTON_USE);

        this.keyMap.put(android.view.KeyEvent.KEYCODE_BUTTON_L1,ControllerBridge.GamepadButton.BUTTON_SWITCH);
        this.keyMap.put(android.view.KeyEvent.KEYCODE_BUTTON_L2,ControllerBridge.GamepadButton.BUTTON_SWITCH);

        this.keyMap.put(android.view.KeyEvent.KEYCODE_BUTTON_START,ControllerBridge.GamepadButton.BUTTON_EXIT);
    }
    @Override
    public final void release()
    {
        if(this.controller != null)
            this.controller.exit();
    }
    @Override
    public final void attach(Context context)
    {
        this.controller = Controller.getInstance(context);
        this.controller.init();
        // A new Handler with no arguments is bound to the Looper of the thread that calls attach,
        // so listener callbacks arrive on that thread and attach must run on a thread that has a
        // Looper.
        this.controller.setListener(this, new Handler());
    }
    @Override
    public final void onKeyEvent(KeyEvent keyEvent)
    {
        // action 0 means the key went down
        this.dispatchKey(keyEvent.getKeyCode(), (keyEvent.getAction() == 0));
    }
    @Override
    public final boolean dispatchKey(int keyCode,boolean keyPressed)
    {
        // Unmapped controller keys return false so the event is not claimed; START sends code 9
        // for BUTTON_EXIT.
        if(this.keyMap.get(keyCode) != null)
        {
            BabylonianTwinsJNI._buttonEvent(this.keyMap.get(keyCode).getCode(),keyPressed);
            return true;
        }
        return false;
    }
    @Override
    public final void pause()
    {
        if(this.controller != null)
            this.controller.onPause();
    }
    @Override
    public final void resume()
    {
        if(this.controller != null)
            this.controller.onResume();
    }
}
