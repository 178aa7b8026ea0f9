/*
 * Sets the contract followed by the three input handlers in this package: attach to a context,
 * turn raw key codes into game buttons, and follow pause, resume and release.
 */
package com.galravan.babyloniantwins.controls;

import android.content.Context;

public interface ControllerBridge
{
    /**
     * Each button carries a fixed integer code from 1 to 12, and handlers pass that code to
     * BabylonianTwinsJNI rather than the enum itself. No handler shown maps BUTTON_DPAD or
     * BUTTON_NONE.
     */
    public enum GamepadButton
    {
        BUTTON_UP(1),
        BUTTON_DOWN(2),
        BUTTON_LEFT(3),
        BUTTON_RIGHT(4),
        BUTTON_JUMP(5),
        BUTTON_FIRE(6),
        BUTTON_USE(7),
        BUTTON_SWITCH(8),
        BUTTON_EXIT(9),
        BUTTON_SHOP(10),
        BUTTON_DPAD(11),
        BUTTON_NONE(12);

        private final int code;
        private GamepadButton(int code) { this.code = code; }
        public final int getCode() { return this.code; }
    }
    public abstract void release();
    public abstract void attach(Context context);
    public abstract boolean dispatchKey(int keyCode, boolean keyPressed);
    public abstract void pause();
    public abstract void resume();
}
