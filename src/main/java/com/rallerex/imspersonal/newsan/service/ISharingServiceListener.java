/*
 * Defines the callbacks a sharing service uses to report to a listener across process boundaries:
 * sharing started or stopped, media server created, an operation failure code, devices added or
 * removed, and startup progress. The receiving side extends the nested Stub, which turns incoming
 * binder transactions back into method calls. For a remote binder, asInterface hands out a Proxy,
 * which packs each call into a Parcel and sends it. Both sides depend on the shared descriptor
 * string and transaction codes, and every Proxy call is one-way, so the sender never waits for the
 * listener to finish.
 */
package com.rallerex.imspersonal.newsan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISharingServiceListener extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISharingServiceListener {
		/**
		 * Every Proxy call writes this as its interface token, and the Stub checks it with
		 * enforceInterface, so both sides must hold the same string.
		 */
		private static final String DESCRIPTOR = "com.rallerex.imspersonal.newsan.service.ISharingServiceListener";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISharingServiceListener interface,
		 * generating a proxy if needed.
		 */
		public static ISharingServiceListener asInterface(IBinder obj) {
			if ((obj == null))
				return null;

			// A binder from the same process returns the Stub itself here, so calls go straight to
			// the object without parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if (((iin != null) && (iin instanceof ISharingServiceListener)))
				return ((ISharingServiceListener) iin);

			// Otherwise the binder belongs to another process and is wrapped so that each call is
			// marshaled.
			return new ISharingServiceListener.Stub.Proxy(obj);
		}

		/** {@inheritDoc} */
		public IBinder asBinder() {
			return this;
		}

		/** Standard IPC method implementation. */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				// INTERFACE_TRANSACTION lets a caller ask which interface this binder implements.
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_onSharingStarted: {
				// Throws SecurityException if the token the caller wrote does not match
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				this.onSharingStarted();
				return true;
			}

			case TRANSACTION_onSharingStopped: {
				data.enforceInterface(DESCRIPTOR);
				this.onSharingStopped();
				return true;
			}

			case TRANSACTION_onMediaServerCreated: {
				data.enforceInterface(DESCRIPTOR);
				this.onMediaServerCreated();
				return true;
			}

			case TRANSACTION_onSharingOperationFailed: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.onSharingOperationFailed(_arg0);
				return true;
			}

			case TRANSACTION_onDeviceAdded: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				ParcelableDevice _arg1;
				// Reads the presence marker written by the Proxy: 0 means the device was null, and
				// anything else means its fields follow and are read through the creator.
				if ((0 != data.readInt())) {
					_arg1 = ParcelableDevice.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				this.onDeviceAdded(_arg0, _arg1);
				return true;
			}

			case TRANSACTION_onDeviceRemoved: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				ParcelableDevice _arg1;
				if ((0 != data.readInt())) {
					_arg1 = ParcelableDevice.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				this.onDeviceRemoved(_arg0, _arg1);
				return true;
			}

			case TRANSACTION_onStartupProgressChange: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.onStartupProgressChange(_arg0);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Proxy class to access the IPC stub. */
		private static class Proxy implements ISharingServiceListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Get the interface descriptor.
			 * 
			 * @return the interface descriptor
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void onSharingStarted() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// With FLAG_ONEWAY and a null reply, the call returns once the transaction is
					// queued, and exceptions thrown in the listener are not sent back.
					mRemote.transact(Stub.TRANSACTION_onSharingStarted, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onSharingStopped() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onSharingStopped, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onMediaServerCreated() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onMediaServerCreated, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onSharingOperationFailed(int errorCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Arguments are written after the token in the order the Stub reads them;
					// changing one side alone would misread every value that follows.
					_data.writeInt(errorCode);
					mRemote.transact(Stub.TRANSACTION_onSharingOperationFailed, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onDeviceAdded(String deviceType, ParcelableDevice device) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(deviceType);
					// A marker int precedes the device so that null can be sent.
					if ((device != null)) {
						_data.writeInt(1);
						device.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDeviceAdded, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onDeviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(deviceType);
					if ((device != null)) {
						_data.writeInt(1);
						device.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDeviceRemoved, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onStartupProgressChange(int status) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(status);
					mRemote.transact(Stub.TRANSACTION_onStartupProgressChange, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Each code is FIRST_CALL_TRANSACTION plus the method's position; reordering or inserting
		 * methods changes the codes, so sender and receiver must be built from the same
		 * definition.
		 */
		static final int TRANSACTION_onSharingStarted = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_onSharingStopped = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_onMediaServerCreated = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_onSharingOperationFailed = (IBinder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_onDeviceAdded = (IBinder.FIRST_CALL_TRANSACTION + 4);

		static final int TRANSACTION_onDeviceRemoved = (IBinder.FIRST_CALL_TRANSACTION + 5);

		static final int TRANSACTION_onStartupProgressChange = (IBinder.FIRST_CALL_TRANSACTION + 6);
	}

	public void onSharingStarted() throws RemoteException;

	public void onSharingStopped() throws RemoteException;

	public void onMediaServerCreated() throws RemoteException;

	public void onSharingOperationFailed(int errorCode) throws RemoteException;

	public void onDeviceAdded(String deviceType, ParcelableDevice device) throws RemoteException;

	public void onDeviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException;

	public void onStartupProgressChange(int status) throws RemoteException;
}
