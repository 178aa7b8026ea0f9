/*
 * Receives purchase outcomes through the IapCallback binder stub and forwards each one to the
 * app's ResultCallback on the main thread. Every callback method posts a runnable to a Handler on
 * the main looper, and all of them share one CallbackWrapper.
 */
package tv.zalvetra.console.iap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import tv.zalvetra.console.api.ResultCallback;

public final class CallbackBinder extends IapCallback.IapCallbackStub {
    private CallbackWrapper wrapper;

    public CallbackBinder(ResultCallback callback) {
        wrapper = new CallbackWrapper(callback);
    }
    
    @Override
    public final void onCancel() {
        new Handler(Looper.getMainLooper()).post(new CancelRunnable(wrapper));
    }
    
    @Override
    public final void onFailure(int code, String message, Bundle extras) {
        new Handler(Looper.getMainLooper()).post(new FailureRunnable(wrapper, code, message, extras));
    }
    
    @Override
    public final void onSuccess(String success) {
        new Handler(Looper.getMainLooper()).post(new SuccessRunnable(wrapper, success));
    }
}
