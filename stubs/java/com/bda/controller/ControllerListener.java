/*
 * Stand-in for the gamepad SDK's key listener.
 */
package com.bda.controller;

public interface ControllerListener {
    void onKeyEvent(KeyEvent keyEvent);
}
