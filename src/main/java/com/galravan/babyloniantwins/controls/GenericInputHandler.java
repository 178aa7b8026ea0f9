/*
 * Turns standard Android keyboard and D-pad key codes into game buttons and sends each mapped
 * press or release to BabylonianTwinsJNI._buttonEvent. The key table is filled once in the
 * constructor and only read after that. attach, pause, resume and release do nothing, so
 * dispatchKey needs no setup call first.
 */
package com.galravan.babyloniantwins.controls;

import android.content.Context;
import android.view.KeyEvent;

import com.galravan.babyloniantwins.BabylonianTwinsJNI;

import java.util.HashMap;

public final class GenericInputHandler implements ControllerBridge
{
    /**
     * Several keys can share one button: both shift keys give BUTTON_FIRE, and N and M both give
     * BUTTON_SWITCH, so the receiver gets the same code for either key.
     */
    private HashMap<Integer, ControllerBridge.GamepadButton> keyMap = new HashMap<Integer, ControllerBridge.GamepadButton>();
    public GenericInputHandler()
    {
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_UP,ControllerBridge.GamepadButton.BUTTON_UP);
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN,ControllerBridge.GamepadButton.BUTTON_DOWN);
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT,ControllerBridge.GamepadButton.BUTTON_LEFT);
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT,ControllerBridge.GamepadButton.BUTTON_RIGHT);

        this.keyMap.put(KeyEvent.KEYCODE_SPACE,ControllerBridge.GamepadButton.BUTTON_JUMP);

        this.keyMap.put(KeyEvent.KEYCODE_SHIFT_LEFT,ControllerBridge.GamepadButton.BUTTON_FIRE);
        this.keyMap.put(KeyEvent.KEYCODE_SHIFT_RIGHT,ControllerBridge.GamepadButton.BUTTON_FIRE);

        this.keyMap.put(KeyEvent.KEYCODE_ENTER,ControllerBridge.GamepadButton.BUTTON_USE);

        this.keyMap.put(KeyEvent.KEYCODE_N,ControllerBridge.GamepadButton.BUTTON_SWITCH);
        this.keyMap.put(KeyEvent.KEYCODE_M,ControllerBridge.GamepadButton.BUTTON_SWITCH);

        this.keyMap.put(KeyEvent.KEYCODE_BACK,ControllerBridge.GamepadButton.BUTTON_EXIT);
    }
    @Override
    public final void release()
    {
    }
    @Override
    public final void attach(Context context)
    {
    }
    @Override
    public final boolean dispatchKey(int keyCode,boolean keyPressed)
    {
        // A key that is not in the map looks up as null and returns false, so the caller can
        // handle it normally. For example, KEYCODE_BACK maps to BUTTON_EXIT, sends code 9 with the
        // pressed flag, and returns true.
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
    }
    @Override
    public final void resume()
    {
    }
}
