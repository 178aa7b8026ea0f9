/*
 * Stand-in for the gamepad SDK's key event: getAction() is the action (0 down, 1 up),
 * getKeyCode() the key code, which uses android.view.KeyEvent's codes.
 */
package com.bda.controller;

public final class KeyEvent {
    private final int action;
    private final int keyCode;

    public KeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
