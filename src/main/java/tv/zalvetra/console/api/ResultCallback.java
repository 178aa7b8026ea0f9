package tv.zalvetra.console.api;

import android.os.Bundle;

/**
 * The outcome of one call to the store service: a result, a failure with the store's code and
 * message, or the user's cancel. CallbackBinder delivers exactly one of these on the main thread.
 */
public interface ResultCallback {
    void onSuccess(Object result);

    void onFailure(int errorCode, String errorMessage, Bundle optionalData);

    void onCancel();
}
