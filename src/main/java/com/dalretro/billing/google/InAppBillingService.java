package com.dalretro.billing.google;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the platform's in-app billing service (version 3 of its API), with the calls
 * IabHelper makes. The proxy and the stub must write and read each call's arguments in the same
 * order. Answers come back as response codes (0 is OK) or as Bundles holding a response code.
 */
public interface InAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/**
	 * Server side. Subclasses implement the methods; incoming transactions are unpacked here and
	 * dispatched to them.
	 */
	public static abstract class InAppBillingServiceStub extends Binder implements InAppBillingService {
		/** Interface token written by every proxy call and checked by enforceInterface. */
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/**
		 * The wire contract: both sides must agree on each number. The platform numbers its calls in
		 * order; FIRST_CALL_TRANSACTION + 1 is getSkuDetails, which nothing here calls.
		 */
		private static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
		private static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		private static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		private static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		/**
		 * Returns null for a null binder. A binder from this process that registered itself as the
		 * local interface yields the local object; any other binder is wrapped in a proxy.
		 */
		public static InAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof InAppBillingService) {
				return (InAppBillingService) iin;
			}
			return new InAppBillingServiceProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_isBillingSupported: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String type = data.readString();
					int result = this.isBillingSupported(apiVersion, packageName, type);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}

				case TRANSACTION_getBuyIntent: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String sku = data.readString();
					String type = data.readString();
					String developerPayload = data.readString();
					Bundle result = this.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}

				case TRANSACTION_getPurchases: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String type = data.readString();
					String continuationToken = data.readString();
					Bundle result = this.getPurchases(apiVersion, packageName, type, continuationToken);
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}

				case TRANSACTION_consumePurchase: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String purchaseToken = data.readString();
					int result = this.consumePurchase(apiVersion, packageName, purchaseToken);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Presence marker: 1 followed by the Bundle, or 0 alone for null. */
		static void writeBundle(Parcel p, Bundle b) {
			if (b != null) {
				p.writeInt(1);
				b.writeToParcel(p, 0);
			} else {
				p.writeInt(0);
			}
		}

		static Bundle readBundle(Parcel p) {
			return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
		}

		/**
		 * Client side. Packs each call into a parcel and sends it to the remote binder as a blocking
		 * two-way call.
		 */
		private static final class InAppBillingServiceProxy implements InAppBillingService {
			private IBinder mRemote;

			InAppBillingServiceProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(type);
					mRemote.transact(TRANSACTION_isBillingSupported, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(sku);
					_data.writeString(type);
					_data.writeString(developerPayload);
					mRemote.transact(TRANSACTION_getBuyIntent, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(type);
					_data.writeString(continuationToken);
					mRemote.transact(TRANSACTION_getPurchases, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(purchaseToken);
					mRemote.transact(TRANSACTION_consumePurchase, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
