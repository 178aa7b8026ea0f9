/*
 * Stand-in for the gamepad SDK's controller, the device link that the game's MogaInputHandler
 * drives. There is no gamepad here: a run or a test hands a key event to send(), and the
 * controller delivers it to its listener through the Handler the listener was set with, as the
 * device would. state() tells what the game last asked of the device.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public final class Controller {
    private final Context context;
    private ControllerListener listener;
    private Handler handler;
    private String state = "created";

    private Controller(Context context) {
        this.context = context;
    }

    /** Gives the controller for this context. */
    public static Controller getInstance(Context context) {
        return new Controller(context);
    }

    /** Initialises the link to the device. */
    public boolean init() {
        state = "initialized";
        return true;
    }

    /** Sets the listener that key events are delivered to, on the given handler's thread. */
    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public void onPause() {
        state = "paused";
    }

    public void onResume() {
        state = "resumed";
    }

    /** Releases the device: nothing is delivered after this. */
    public void exit() {
        state = "exited";
        listener = null;
    }

    public String state() {
        return state;
    }

    /** The device sends a key event: it reaches the listener through its handler. */
    public void send(final KeyEvent event) {
        final ControllerListener target = listener;
        if (target == null || "exited".equals(state)) return;
        handler.post(new Runnable() {
            public void run() {
                target.onKeyEvent(event);
            }
        });
    }
}
