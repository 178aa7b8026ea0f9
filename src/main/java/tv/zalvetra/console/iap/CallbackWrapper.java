/*
 * Holds the ResultCallback that the posted runnables invoke when they run.
 */
package tv.zalvetra.console.iap;

import tv.zalvetra.console.api.ResultCallback;

public final class CallbackWrapper {
    ResultCallback callback;
    
    public CallbackWrapper(ResultCallback callback) {
        this.callback = callback;
    }
}
