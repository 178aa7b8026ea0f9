/*
 * Defines a billing service contract over Android Binder IPC, together with its marshalling.
 * Callers get an IapService from asInterface: the local implementation when it lives in the same
 * process, otherwise a proxy that flattens each call's arguments into a Parcel and sends a
 * numbered transaction. On the receiving side, onTransact reads the same arguments in the same
 * order and dispatches to the concrete subclass. Every method returns void, and the reply parcel
 * carries only the exception status, so outcomes can reach the caller only through the callback
 * binders passed in.
 */
package tv.zalvetra.console.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.Purchasable;

public interface IapService extends IInterface {  
	void connect() throws RemoteException;  
    void queryProducts(final String developerId, final List<Purchasable> products, PurchasableListCallback callback) 
    		throws RemoteException;
    void queryPurchasables(final String identifier, final int type, final List<Purchasable> products, 
    		PurchasableListCallback callback) throws RemoteException;
    void checkOwnership(final String developerId, IapCallback callback) 
    		throws RemoteException;
    void purchase(final String productIdentifier, final Purchasable requestProduct, IapCallback callback) 
    	throws RemoteException;
    void cancel(final String developerId, IapCallback callback) 
    		throws RemoteException;

    /**
     * Base class for the service side: a subclass supplies the six operations and inherits the
     * unmarshalling in onTransact.
     */
    public static abstract class IapServiceStub extends Binder implements IapService {
	        /**
	         * Interface token that every proxy call writes first and that the stub checks. Both
	         * ends must use exactly this string or calls are rejected, and it is also the key for
	         * the same-process lookup in asInterface.
	         */
	        private static final String DESCRIPTOR = "tv.zalvetra.console.internal.IIapServiceDefinition";
	        /**
	         * These numbers form the wire protocol: the proxy sends them and onTransact switches
	         * on them, so changing a value breaks peers built with the old one. They do not follow
	         * declaration order; for example, purchase is 3 while queryPurchasables is 6.
	         */
	        private static final int TRANSACTION_connect = 1;
	        private static final int TRANSACTION_queryProducts = 2;
	        private static final int TRANSACTION_purchase = 3;
	        private static final int TRANSACTION_checkOwnership = 4;
	        private static final int TRANSACTION_cancel = 5;
	        private static final int TRANSACTION_queryPurchasables = 6;
	        
	        /**
	         * A null binder gives null. If the binder holds a local IapService under DESCRIPTOR,
	         * that object is returned and calls skip parcelling; otherwise each call goes through
	         * a proxy that transacts across processes.
	         */
	        public static IapService asInterface(IBinder obj) {
	            if (obj == null) {
	                return null;
	            }
	            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	            if (iin != null && iin instanceof IapService) {
	                return (IapService)iin;
	            }
	
	            return new IapServiceProxy(obj);
	        }
	        
	        /**
	         * Handles each incoming remote call. Every case checks the interface token first, then
	         * reads arguments in exactly the order the proxy wrote them, because Parcel reads are
	         * positional and one mismatch misreads every later field. Writing no exception marks
	         * success for the caller's readException.
	         */
	        @Override 
	        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
	        		throws RemoteException {
	            switch (code) {
		            // Standard query for the interface name, answered without a token check.
		            case INTERFACE_TRANSACTION:
		                reply.writeString(DESCRIPTOR);
		                return true;
		                
		            case TRANSACTION_connect:
		                data.enforceInterface(DESCRIPTOR);
		                this.connect();
		                reply.writeNoException();
		                return true;
		                
		            case TRANSACTION_queryProducts: {
		                data.enforceInterface(DESCRIPTOR);
		                String developerId = data.readString();
		                // Rebuilds the product list with Purchasable.CREATOR, mirroring the
		                // proxy's writeTypedList.
		                List<Purchasable> products = data.createTypedArrayList(Purchasable.CREATOR);
		                // The callback arrives as a raw binder and is wrapped so the
		                // implementation can call back to the client.
		                PurchasableListCallback callback = 
		                		PurchasableListCallback.PurchasableListCallbackStub.asInterface(
		                				data.readStrongBinder());
		                this.queryProducts(developerId, products, callback);
		                reply.writeNoException();
		                return true;
		            }
		            
		            case TRANSACTION_queryPurchasables: {
		                data.enforceInterface(DESCRIPTOR);
		                String developerId = data.readString();
		                // The int type sits between the id and the list, matching the write order
		                // in the proxy's queryPurchasables.
		                int type = data.readInt();
		                List<Purchasable> products = data.createTypedArrayList(Purchasable.CREATOR);
		                PurchasableListCallback callback = 
		                		PurchasableListCallback.PurchasableListCallbackStub.asInterface(
		                				data.readStrongBinder());
		                this.queryPurchasables(developerId, type, products, callback);
		                reply.writeNoException();
		                return true;
		            }
		            
		            case TRANSACTION_purchase: {
		                data.enforceInterface(DESCRIPTOR);
		                String productIdentifier = data.readString();
		                Purchasable requestProduct;
		                // A non-zero marker means a Purchasable follows in the parcel
		                if (data.readInt() != 0) {
		                    requestProduct = Purchasable.CREATOR.createFromParcel(data);
		                } else {
		                    requestProduct = null;
		                }
		                // The callback binder comes after the optional Purchasable, so the marker
		                // must be consumed even when no product follows.
		                IapCallback callback = IapCallback.IapCallbackStub.asInterface(data.readStrongBinder());
		                this.purchase(productIdentifier, requestProduct, callback);
		                reply.writeNoException();
		                return true;
		            }
		            
		            case TRANSACTION_checkOwnership: {
		                data.enforceInterface(DESCRIPTOR);
		                String developerId = data.readString();
		                IapCallback callback = IapCallback.IapCallbackStub.asInterface(data.readStrongBinder());
		                this.checkOwnership(developerId, callback);
		                reply.writeNoException();
		                return true;
		            }
		            
		            case TRANSACTION_cancel: {
		                data.enforceInterface(DESCRIPTOR);
		                String developerId = data.readString();
		                IapCallback callback = IapCallback.IapCallbackStub.asInterface(data.readStrongBinder());
		                this.cancel(developerId, callback);
		                reply.writeNoException();
		                return true;
		            }
	            }
	            // Codes not handled above, including unknown ones, go to Binder's default
	            // handling.
	            return super.onTransact(code, data, reply, flags);
	        }
	        
        private static final class IapServiceProxy implements IapService {
            private IBinder mRemote;
            
            IapServiceProxy(IBinder remote) {
                mRemote = remote;
            }
            
            public void connect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_connect, _data, _reply, 0);
                    // Rethrows an exception the service wrote, or otherwise consumes the success
                    // marker.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override 
            public IBinder asBinder() {
                // Exposes the underlying remote binder, for example when this proxy is itself
                // written into another parcel.
                return mRemote;
            }
            
            public void queryProducts(String developerId, List<Purchasable> products, 
            		PurchasableListCallback callback) 
            				throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(developerId);
                    _data.writeTypedList(products);
                    // A null callback is sent as a null binder instead of failing here.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_queryProducts, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void queryPurchasables(String identifier, int type, List<Purchasable> products, 
            		PurchasableListCallback callback) 
            				throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(identifier);
                    // Written between the identifier and the list, the slot where the stub reads
                    // type.
                    _data.writeInt(type);
                    _data.writeTypedList(products);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_queryPurchasables, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void purchase(String productIdentifier, Purchasable requestedProduct, 
            		IapCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(productIdentifier);
                    // Writes 1 before a present product and 0 for null; onTransact reads this
                    // marker to decide whether to call Purchasable.CREATOR. A null product, for
                    // example, produces just the 0 followed by the callback binder.
                    if (requestedProduct!=null) {
                    	_data.writeInt(1);
                    	requestedProduct.writeToParcel(_data, 0);
                    }
                    else {
                    	_data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_purchase, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void checkOwnership(String developerId, IapCallback callback) 
            		throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(developerId);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_checkOwnership, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void cancel(String developerId, IapCallback callback) 
            		throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(developerId);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_cancel, _data, _reply, 0);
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
