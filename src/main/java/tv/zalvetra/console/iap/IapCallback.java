package tv.zalvetra.console.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the purchase service answers one call: onSuccess with the
 * store's answer, onFailure with a code, message and optional extras, or onCancel.
 */
public interface IapCallback extends IInterface {
    void onSuccess(String result) throws RemoteException;
    void onFailure(int code, String message, Bundle extras) throws RemoteException;
    void onCancel() throws RemoteException;

    /**
     * Receiving side. The binder attaches itself as its local interface, so a caller in the same
     * process gets the object itself from asInterface.
     */
    public static abstract class IapCallbackStub extends Binder implements IapCallback {
        /** Interface token; the service's proxy and this stub must use the same string. */
        private static final String DESCRIPTOR = "tv.zalvetra.console.internal.IIapCallback";
        /** Wire codes of the three calls; both sides must agree on each number. */
        private static final int TRANSACTION_onSuccess = 1;
        private static final int TRANSACTION_onFailure = 2;
        private static final int TRANSACTION_onCancel = 3;

        public IapCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, and a
         * proxy for any other binder.
         */
        public static IapCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IapCallback) {
                return (IapCallback)iin;
            }
            return new IapCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess(data.readString());
                    reply.writeNoException();
                    return true;

                // Reads mirror the proxy's writes: int, string, then a marker and the Bundle.
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    int failureCode = data.readInt();
                    String message = data.readString();
                    Bundle extras;
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.onFailure(failureCode, message, extras);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCancel:
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side, used by the service when the callback lives in another process.
         */
        private static final class IapCallbackProxy implements IapCallback {
            private IBinder mRemote;

            IapCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public void onSuccess(String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    mRemote.transact(TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onFailure(int code, String message, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(message);
                    // Presence marker: 1 followed by the Bundle, or 0 alone.
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onCancel, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
