/*
 * Delivers a cancellation to the wrapped ResultCallback once the posted runnable runs.
 */
package tv.zalvetra.console.iap;

final class CancelRunnable implements Runnable {
    final CallbackWrapper wrapper;

    CancelRunnable(CallbackWrapper wrapper) {
        this.wrapper = wrapper;
    }
    
    @Override
    public final void run() {
        wrapper.callback.onCancel();
    }
}
