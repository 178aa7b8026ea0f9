package tv.zalvetra.console.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.iap.CallbackBinder;
import tv.zalvetra.console.iap.IapService;

/**
 * The game's client of the console store's purchase service. bind(Context, String) binds the
 * service; purchases and ownership checks made before the binding has connected are kept and sent,
 * in order, once it connects. Answers reach the listener on the main thread (CallbackBinder).
 */
public class PurchaseClient {
    private static final String TAG = "ConsoleIap";
    /** The console store's purchase service. */
    private static final ComponentName STORE_SERVICE = new ComponentName("tv.zalvetra.console.store",
            "tv.zalvetra.console.store.IapService");
    /** Failure code given to a listener whose call could not reach the store. */
    private static final int ERROR_SERVICE_UNAVAILABLE = 2000;

    private static PurchaseClient instance;

    private Context context;
    private String developerId;
    private ServiceConnection connection;
    private boolean bound;
    private IapService service;
    private final List<Call> pending = new ArrayList<Call>();

    /** One call to the service, with the callback that learns if it cannot be sent. */
    private static abstract class Call {
        final CallbackBinder callback;

        Call(CallbackBinder callback) {
            this.callback = callback;
        }

        abstract void send(IapService service) throws RemoteException;
    }

    public static synchronized PurchaseClient getInstance() {
        if (instance == null) {
            instance = new PurchaseClient();
        }
        return instance;
    }

    /**
     * Binds the store's purchase service for the game with this developer id. A previous binding
     * is released first, and calls still waiting for it now wait for this one.
     */
    public synchronized void bind(Context context, String developerId) {
        release();
        this.context = context.getApplicationContext();
        this.developerId = developerId;
        final ServiceConnection thisConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connected(this, IapService.IapServiceStub.asInterface(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connected(this, null);
            }
        };
        connection = thisConnection;
        bound = this.context.bindService(new Intent().setComponent(STORE_SERVICE), thisConnection,
                Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.e(TAG, "Unable to bind the store's purchase service");
            connection = null;
            failPending();
        }
    }

    /**
     * Whether bind(Context, String) has bound the store service (and unbind() has not released
     * it).
     */
    public synchronized boolean isBound() {
        return bound;
    }

    /** Asks the store to sell the purchasable; the answer goes to listener. */
    public void requestPurchase(final Purchasable purchasable, ResponseListener listener) {
        send(new Call(new CallbackBinder(listener)) {
            @Override
            void send(IapService service) throws RemoteException {
                service.purchase(purchasable.getId(), purchasable, callback);
            }
        });
    }

    /** Asks the store for the game's purchases; the receipts go to listener. */
    public void requestReceipts(ResponseListener listener) {
        send(new Call(new CallbackBinder(listener)) {
            @Override
            void send(IapService service) throws RemoteException {
                service.checkOwnership(developerId, callback);
            }
        });
    }

    /**
     * Releases the store service. Calls still waiting for it are dropped
     * unanswered, as their caller is gone.
     */
    public synchronized void unbind() {
        release();
        pending.clear();
    }

    private void release() {
        if (bound) {
            context.unbindService(connection);
        }
        bound = false;
        connection = null;
        service = null;
    }

    private void send(Call call) {
        IapService current;
        synchronized (this) {
            if (service == null) {
                if (bound) {
                    pending.add(call);
                } else {
                    fail(call);
                }
                return;
            }
            current = service;
        }
        sendNow(current, call);
    }

    private void connected(ServiceConnection from, IapService connectedService) {
        List<Call> ready;
        synchronized (this) {
            // A connection released by unbind() or by a later bind(Context, String) no longer
            // counts.
            if (from != connection) {
                return;
            }
            service = connectedService;
            if (service == null) {
                return;
            }
            ready = new ArrayList<Call>(pending);
            pending.clear();
        }
        for (Call call : ready) {
            sendNow(connectedService, call);
        }
    }

    private void sendNow(IapService current, Call call) {
        try {
            call.send(current);
        } catch (RemoteException e) {
            Log.e(TAG, "Store service call failed", e);
            fail(call);
        }
    }

    private void failPending() {
        List<Call> failed = new ArrayList<Call>(pending);
        pending.clear();
        for (Call call : failed) {
            fail(call);
        }
    }

    private static void fail(Call call) {
        call.callback.onFailure(ERROR_SERVICE_UNAVAILABLE, "Store service unavailable", Bundle.EMPTY);
    }
}
