/*
 * Carries a failure's code, message and extras until the main-thread handler runs it, then passes
 * all three unchanged to the wrapped ResultCallback's onFailure.
 */
package tv.zalvetra.console.iap;

import android.os.Bundle;

final class FailureRunnable implements Runnable {
    final CallbackWrapper wrapper;
    final int code;
    final String message;
    final Bundle extras;

    FailureRunnable(CallbackWrapper wrapper, int code, String message, Bundle extras) {
        this.wrapper = wrapper;
        this.code = code;
        this.message = message;
        this.extras = extras;
    }
    
    @Override
    public final void run() {
        wrapper.callback.onFailure(code, message, extras);
    }
}
