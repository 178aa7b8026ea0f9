/*
 * Maps a console gamepad's Android key codes to game buttons and sends each mapped press or
 * release to BabylonianTwinsJNI._buttonEvent. attach initialises ConsoleController with the given
 * context. The other lifecycle methods are empty, and dispatchKey depends only on the key table
 * filled in the constructor.
 */
package com.galravan.babyloniantwins.controls;

import android.content.Context;
import android.view.KeyEvent;

import com.galravan.babyloniantwins.BabylonianTwinsJNI;

import java.util.HashMap;

public final class OuyaInputHandler implements ControllerBridge
{
    /**
     * Unlike the other handlers, this table gives Y to BUTTON_SWITCH and X to BUTTON_USE. It is
     * the only one that produces BUTTON_SHOP, from R1 or a right-thumbstick press.
     */
    private HashMap<Integer, ControllerBridge.GamepadButton> keyMap = new HashMap<Integer, ControllerBridge.GamepadButton>();
    public OuyaInputHandler()
    {
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_UP,ControllerBridge.GamepadButton.BUTTON_UP);
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN,ControllerBridge.GamepadButton.BUTTON_DOWN);
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT,ControllerBridge.GamepadButton.BUTTON_LEFT);
        this.keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT,ControllerBridge.GamepadButton.BUTTON_RIGHT);

        this.keyMap.put(KeyEvent.KEYCODE_BUTTON_A,ControllerBridge.GamepadButton.BUTTON_JUMP);

        this.keyMap.put(KeyEvent.KEYCODE_BUTTON_Y,ControllerBridge.GamepadButton.BUTTON_SWITCH);
        this.keyMap.put(KeyEvent.KEYCODE_BUTTON_B,ControllerBridge.GamepadButton.BUTTON_FIRE);
        this.keyMap.put(KeyEvent.KEYCODE_BUTTON_X,ControllerBridge.GamepadButton.BUTTON_USE);

        this.keyMap.put(KeyEvent.KEYCODE_BUTTON_R1,ControllerBridge.GamepadButton.BUTTON_SHOP);
        this.keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR,ControllerBridge.GamepadButton.BUTTON_SHOP);

        // The menu key, not back, produces BUTTON_EXIT with code 9.
        this.keyMap.put(KeyEvent.KEYCODE_MENU,ControllerBridge.GamepadButton.BUTTON_EXIT);
    }
    @Override
    public final void release()
    {
    }
    @Override
    public final void attach(Context context)
    {
            tv.zalvetra.console.api.ConsoleController.init(context);
    }
    @Override
    public final boolean dispatchKey(int keyCode,boolean keyPressed)
    {
        // Unmapped keys return false so the caller can handle them; mapped keys send the button
        // code, for example R1 sends 10 along with the pressed flag.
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
