/*
 * Holds a success value, stored as Object, and hands it unchanged to the wrapped ResultCallback's
 * onSuccess when run.
 */
package tv.zalvetra.console.iap;

final class SuccessRunnable implements Runnable {
    final CallbackWrapper wrapper;
    final Object value;

    SuccessRunnable(CallbackWrapper wrapper, final Object value) {
        this.wrapper = wrapper;
        this.value = value;
    }
    
    @Override
    public final void run() {
        wrapper.callback.onSuccess(value);
    }
}
