package tv.zalvetra.console.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface through which the purchase service answers a product query. The game makes no
 * product query, so only the binder plumbing that IapService's stub needs is here.
 */
public interface PurchasableListCallback extends IInterface {

    public static abstract class PurchasableListCallbackStub extends Binder implements PurchasableListCallback {
        /** Interface token; both sides must use the same string. */
        private static final String DESCRIPTOR = "tv.zalvetra.console.internal.IPurchasableListCallback";

        public PurchasableListCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, and a
         * proxy for any other binder.
         */
        public static PurchasableListCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PurchasableListCallback) {
                return (PurchasableListCallback)iin;
            }
            return new PurchasableListCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class PurchasableListCallbackProxy implements PurchasableListCallback {
            private IBinder mRemote;

            PurchasableListCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
