package tv.zalvetra.console.api;

import android.os.Bundle;

/**
 * Listener for a purchase or an ownership check made through PurchaseClient. The store's answer
 * for both is a String, handed to onSuccess(Object).
 */
public abstract class ResponseListener implements ResultCallback {
    @Override
    public abstract void onSuccess(Object result);

    @Override
    public abstract void onFailure(int errorCode, String errorMessage, Bundle optionalData);

    @Override
    public abstract void onCancel();
}
