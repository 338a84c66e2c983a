/*
 * Carries calls between a client and the sharing service across the Binder boundary. asInterface
 * gives back either the service object itself, when it lives in the caller's process, or a Proxy
 * that packs each call's arguments into a Parcel and sends it under that method's TRANSACTION
 * code. On the service side, Stub.onTransact matches the code, checks the interface token, unpacks
 * the arguments in the order they were written, runs the implementation, and packs a no-exception
 * marker plus any result. Both sides must agree on DESCRIPTOR, on the code numbering and on the
 * field order of every call, or calls fail or land on the wrong method.
 */
package com.rallerex.imspersonal.newsan.service;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.upnp.av.controller.AdItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

/**
 * Binder interface of SharingService: the phone's media server (IMSServer) and its control point
 * (MediaController). Every call is two-way and waits for the reply.
 */
public interface ISharingService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISharingService {
		/**
		 * Interface token: the Proxy writes it at the head of every request, and each onTransact
		 * case checks it with enforceInterface, which throws SecurityException on a mismatch.
		 * attachInterface and queryLocalInterface also use it as the key, so changing it on one
		 * side only breaks both the in-process shortcut and remote calls.
		 */
		private static final String DESCRIPTOR = "com.rallerex.imspersonal.newsan.service.ISharingService";

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface on this binder,
			// inside the same process, returns it directly and asInterface can skip the Proxy and
			// all parceling.
			attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into an ISharingService interface, generating a proxy if needed. */
		public static ISharingService asInterface(IBinder obj) {
			// A null binder gives null rather than a Proxy around nothing, so callers must check
			// the result before use.
			if ((obj == null))
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the binder is this Stub, so calls become plain Java calls on the
			// implementation and arguments are the caller's own objects; the instanceof test
			// rejects an object registered under the same descriptor with another type.
			if (((iin != null) && (iin instanceof ISharingService)))
				return ((ISharingService) iin);
			// Any other binder lives in another process; each call here builds a new Proxy, so two
			// calls give two distinct Proxy objects over one binder.
			return new ISharingService.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			// On the service side the Stub is itself the binder handed out to clients.
			return this;
		}

		/**
		 * Runs for each incoming remote call on a binder thread of the service process, and flags
		 * is only passed on to the superclass. Every case returns true to mark the call handled
		 * and writes writeNoException before any result, because the Proxy reads the exception
		 * header first; without it the Proxy would take the result as an exception code.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// The framework's own query for the interface name; answering with DESCRIPTOR lets a
			// caller learn which interface this binder implements.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_initialize: {
				data.enforceInterface(DESCRIPTOR);
				this.initialize();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_isServerCreated: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isServerCreated();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_startSharing: {
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints: the Proxy writes 1 or 0, and this side treats any
				// nonzero value as true, so a stray 2 still reads as true.
				boolean _arg0 = (0 != data.readInt());
				boolean _arg1 = (0 != data.readInt());
				this.startSharing(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_stopSharing: {
				data.enforceInterface(DESCRIPTOR);
				this.stopSharing();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_isSharing: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isSharing();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_search: {
				data.enforceInterface(DESCRIPTOR);
				this.search();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				this.cancel();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setServerIp: {
				data.enforceInterface(DESCRIPTOR);
				// The address arrives as one 32-bit int exactly as the caller packed it; neither
				// side of the binder converts it.
				int _arg0 = data.readInt();
				this.setServerIp(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_clearConnectionType: {
				data.enforceInterface(DESCRIPTOR);
				this.clearConnectionType();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_sessionStarted: {
				data.enforceInterface(DESCRIPTOR);
				// Reads three strings in the order sessionId, rallerexIcon, rallerexLink, matching
				// the Proxy's writes; readString gives null wherever a null was written.
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				this.sessionStarted(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setYoutubeDS: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0 = (0 != data.readInt());
				this.setYoutubeDS(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setFormulasLastUpdate: {
				data.enforceInterface(DESCRIPTOR);
				// Read as a full 64-bit long to match the Proxy's writeLong; reading it with
				// readInt would take only half the value.
				long _arg0 = data.readLong();
				this.setFormulasLastUpdate(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_changeProgress: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.changeProgress(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_deviceAdded: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// Nullable parcelable: a leading int of 1 means a ParcelableDevice follows and is
				// rebuilt through its CREATOR, while 0 means the caller passed null, so the
				// implementation can receive a null device.
				ParcelableDevice _arg1 = ((0 != data.readInt()) ? ParcelableDevice.CREATOR.createFromParcel(data) : null);
				this.deviceAdded(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_deviceRemoved: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// Same null-flag encoding as deviceAdded; the device arrives as a new object
				// rebuilt from the Parcel, not as the caller's instance.
				ParcelableDevice _arg1 = ((0 != data.readInt()) ? ParcelableDevice.CREATOR.createFromParcel(data) : null);
				this.deviceRemoved(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_registerSharingListener: {
				data.enforceInterface(DESCRIPTOR);
				// The listener crosses as a binder reference, not a copy, so calls the service
				// later makes on it run back in the process that registered it.
				ISharingServiceListener _arg0 = ISharingServiceListener.Stub.asInterface(data.readStrongBinder());
				this.registerSharingListener(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_unregisterSharingListener: {
				data.enforceInterface(DESCRIPTOR);
				// The listener is rebuilt from the binder for this call alone, so the wrapper
				// object need not be the one seen at registration; finding the registered entry
				// has to match on asBinder().
				ISharingServiceListener _arg0 = ISharingServiceListener.Stub.asInterface(data.readStrongBinder());
				this.unregisterSharingListener(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onServerNameChanged: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				this.onServerNameChanged(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getChannels: {
				data.enforceInterface(DESCRIPTOR);
				Channel[] _result = this.getChannels();
				reply.writeNoException();
				// writeTypedArray writes a length and then each element; a null array goes out as
				// length -1 and reaches the Proxy as null, and an empty array stays empty.
				// PARCELABLE_WRITE_RETURN_VALUE tells each element it is being written as a return
				// value.
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}

			case TRANSACTION_getItem: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				ControllerItem _result = this.getItem(_arg0);
				reply.writeNoException();
				// A single nullable result uses the same 1/0 flag as nullable arguments, so a
				// missing item becomes null on the caller's side instead of a half-read
				// ControllerItem.
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getItemsById: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _arg1 = (0 != data.readInt());
				ControllerItem[] _result = this.getItemsById(_arg0, _arg1);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}

			case TRANSACTION_getItemsByIdInRange: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _arg1 = (0 != data.readInt());
				// from and to are passed on untouched; nothing here checks that from is at most to
				// or lies within the node's item count.
				int _arg2 = data.readInt();
				int _arg3 = data.readInt();
				ControllerItem[] _result = this.getItemsByIdInRange(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}

			case TRANSACTION_getItemsCountById: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _result = this.getItemsCountById(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}

			case TRANSACTION_getItemsCount: {
				data.enforceInterface(DESCRIPTOR);
				int[] _result = this.getItemsCount();
				reply.writeNoException();
				// writeIntArray sends the length and then the ints, and the Proxy's createIntArray
				// rebuilds them, giving null when the service returned null.
				reply.writeIntArray(_result);
				return true;
			}

			case TRANSACTION_getChildCount: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// The count comes back as a String, not an int, and may be null.
				String _result = this.getChildCount(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_updateRemoteService: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				String _arg2 = data.readString();
				// Arguments are read as nodeId, startIndex, query to match the Proxy, and the int
				// result goes back unchanged.
				int _result = this.updateRemoteService(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}

			case TRANSACTION_clearRemoteService: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				this.clearRemoteService(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_updateNowPlaying: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				int _arg2 = data.readInt();
				String _arg3 = data.readString();
				// An int sits between strings here, so the reads must stay in the Proxy's order
				// (string, string, int, string) or every later field is misread.
				String _result = this.updateNowPlaying(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_createSingleItem: {
				data.enforceInterface(DESCRIPTOR);
				// The Uri uses the platform's Uri.CREATOR behind the same 1/0 null flag, so a null
				// Uri reaches the implementation as null.
				Uri _arg0 = ((0 != data.readInt()) ? Uri.CREATOR.createFromParcel(data) : null);
				String _arg1 = data.readString();
				ControllerItem _result = this.createSingleItem(_arg0, _arg1);
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_isPS: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isPS();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_getAds: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				AdItem[] _result = this.getAds(_arg0, _arg1);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}

			case TRANSACTION_getRenderers: {
				data.enforceInterface(DESCRIPTOR);
				ParcelableDevice[] _result = this.getRenderers();
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}

			case TRANSACTION_getMediaServers: {
				data.enforceInterface(DESCRIPTOR);
				ParcelableDevice[] _result = this.getMediaServers();
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}

			case TRANSACTION_browseMediaServer: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _arg1 = (0 != data.readInt());
				ControllerItem[] _result = this.browseMediaServer(_arg0, _arg1);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}

			case TRANSACTION_getCurrentMediaServerUDN: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getCurrentMediaServerUDN();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_increaseMyNetworkCount: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				this.increaseMyNetworkCount(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_play: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				int _arg2 = data.readInt();
				String _result = this.play(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_playAd: {
				data.enforceInterface(DESCRIPTOR);
				// The AdItem is rebuilt through AdItem.CREATOR only when the flag is 1; the
				// renderer udn string follows it, and the boolean result goes back as 1 or 0.
				AdItem _arg0 = ((0 != data.readInt()) ? AdItem.CREATOR.createFromParcel(data) : null);
				String _arg1 = data.readString();
				boolean _result = this.playAd(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_resume: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.resume(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_pause: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.pause(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_stopPlayback: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.stopPlayback(_arg0);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_seek: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				boolean _result = this.seek(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_increaseVolume: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				int _result = this.increaseVolume(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}

			case TRANSACTION_getPositionInfo: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				String[] _result = this.getPositionInfo(_arg0, _arg1);
				reply.writeNoException();
				// writeStringArray sends the length and each string; both a null array and null
				// entries arrive at the caller as null.
				reply.writeStringArray(_result);
				return true;
			}
			}
			// Codes not matched above, including any from a client built against a longer method
			// list, go to Binder.onTransact, which handles the framework's own codes and reports
			// the rest as unhandled.
			return super.onTransact(code, data, reply, flags);
		}

		/** Proxy class to access the IPC stub. */
		private static class Proxy implements ISharingService {
			/**
			 * The binder every call is sent through, fixed at construction; if the service process
			 * has died, transact throws DeadObjectException, a RemoteException.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the remote binder, not this wrapper, so Proxies built from one IBinder
				// give back the same object here.
				return mRemote;
			}

			public void initialize() throws RemoteException {
				// Every Proxy method follows the same pattern: take two pooled Parcels, write the
				// interface token and then the arguments, transact, call readException, read the
				// result, and recycle both Parcels in finally so they return to the pool even when
				// transact throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_initialize, _data, _reply, 0);
					// readException must come before any result is read: it consumes the header
					// that the Stub writes with writeNoException, and it rethrows here when the
					// service sent back an exception instead.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isServerCreated() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isServerCreated, _data, _reply, 0);
					_reply.readException();
					// The result is read before the finally block recycles _reply; reading after
					// recycle would use a Parcel already returned to the pool.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void startSharing(boolean reloadFeeds, boolean reloadLibrary) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// reloadFeeds is written first and reloadLibrary second, and the Stub reads
					// them in that order, so swapping these lines would swap their meanings
					// without any error.
					_data.writeInt(((reloadFeeds) ? (1) : (0)));
					_data.writeInt(((reloadLibrary) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_startSharing, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void stopSharing() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopSharing, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isSharing() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isSharing, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void search() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_search, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void cancel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setServerIp(int ip) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The int goes out unchanged; its packing is left to the caller and the
					// implementation.
					_data.writeInt(ip);
					mRemote.transact(Stub.TRANSACTION_setServerIp, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void clearConnectionType() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_clearConnectionType, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void sessionStarted(String sessionId, String rallerexIcon, String rallerexLink) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeString also carries null, so any of the three strings may be null on
					// arrival.
					_data.writeString(sessionId);
					_data.writeString(rallerexIcon);
					_data.writeString(rallerexLink);
					mRemote.transact(Stub.TRANSACTION_sessionStarted, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setYoutubeDS(boolean enable) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((enable) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setYoutubeDS, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setFormulasLastUpdate(long lastUpdate) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written as a long so all 64 bits reach the Stub's readLong.
					_data.writeLong(lastUpdate);
					mRemote.transact(Stub.TRANSACTION_setFormulasLastUpdate, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void changeProgress(int status) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(status);
					mRemote.transact(Stub.TRANSACTION_changeProgress, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void deviceAdded(String deviceType, ParcelableDevice device) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(deviceType);
					if ((device != null)) {
						_data.writeInt(1);
						// Flags 0 marks the device as an argument rather than a return value;
						// results on the Stub side use PARCELABLE_WRITE_RETURN_VALUE instead.
						device.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_deviceAdded, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void deviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(deviceType);
					if ((device != null)) {
						_data.writeInt(1);
						device.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_deviceRemoved, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void registerSharingListener(ISharingServiceListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the listener's binder is sent; a null listener goes out as a null
					// binder instead of failing here.
					_data.writeStrongBinder(((((listener != null))) ? (listener.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerSharingListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregisterSharingListener(ISharingServiceListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((((listener != null))) ? (listener.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterSharingListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onServerNameChanged(String name) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					mRemote.transact(Stub.TRANSACTION_onServerNameChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public Channel[] getChannels() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Channel[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getChannels, _data, _reply, 0);
					_reply.readException();
					// createTypedArray reads the length and rebuilds each Channel through
					// Channel.CREATOR; a length of -1 gives null, so callers must handle a null
					// array as well as an empty one.
					_result = _reply.createTypedArray(Channel.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ControllerItem getItem(String nodeId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					mRemote.transact(Stub.TRANSACTION_getItem, _data, _reply, 0);
					_reply.readException();
					// Reads the 1/0 flag the Stub wrote before deciding whether a ControllerItem
					// follows; 0 gives null.
					_result = ((0 != _reply.readInt()) ? ControllerItem.CREATOR.createFromParcel(_reply) : null);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ControllerItem[] getItemsById(String nodeId, boolean flat) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					_data.writeInt(((flat) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_getItemsById, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(ControllerItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ControllerItem[] getItemsByIdInRange(String nodeId, boolean flat, int from, int to) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					_data.writeInt(((flat) ? (1) : (0)));
					// from and to are written after nodeId and flat, the order in which the Stub
					// reads them.
					_data.writeInt(from);
					_data.writeInt(to);
					mRemote.transact(Stub.TRANSACTION_getItemsByIdInRange, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(ControllerItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int getItemsCountById(String nodeId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					mRemote.transact(Stub.TRANSACTION_getItemsCountById, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int[] getItemsCount() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getItemsCount, _data, _reply, 0);
					_reply.readException();
					// Gives null when the service returned null, otherwise an array of whatever
					// length the service built.
					_result = _reply.createIntArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getChildCount(String nodeId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					mRemote.transact(Stub.TRANSACTION_getChildCount, _data, _reply, 0);
					_reply.readException();
					// The count arrives as a String and may be null.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int updateRemoteService(String nodeId, int startIndex, String query) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					_data.writeInt(startIndex);
					_data.writeString(query);
					mRemote.transact(Stub.TRANSACTION_updateRemoteService, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void clearRemoteService(String rootId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(rootId);
					mRemote.transact(Stub.TRANSACTION_clearRemoteService, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String updateNowPlaying(String nodeId, String mediaType, int sourceType, String parentId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					_data.writeString(mediaType);
					// sourceType is the only int among the four arguments, and its position
					// between the strings must match the Stub's reads.
					_data.writeInt(sourceType);
					_data.writeString(parentId);
					mRemote.transact(Stub.TRANSACTION_updateNowPlaying, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ControllerItem createSingleItem(Uri uri, String contentType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A 1/0 flag precedes the Uri so that a null Uri arrives as null rather than
					// breaking the read.
					if ((uri != null)) {
						_data.writeInt(1);
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(contentType);
					mRemote.transact(Stub.TRANSACTION_createSingleItem, _data, _reply, 0);
					_reply.readException();
					_result = ((0 != _reply.readInt()) ? ControllerItem.CREATOR.createFromParcel(_reply) : null);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean isPS() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPS, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public AdItem[] getAds(int channelId, int viewCount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				AdItem[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					_data.writeInt(viewCount);
					mRemote.transact(Stub.TRANSACTION_getAds, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(AdItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ParcelableDevice[] getRenderers() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ParcelableDevice[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getRenderers, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(ParcelableDevice.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ParcelableDevice[] getMediaServers() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ParcelableDevice[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getMediaServers, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(ParcelableDevice.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ControllerItem[] browseMediaServer(String nodeId, boolean isRoot) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ControllerItem[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(nodeId);
					_data.writeInt(((isRoot) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_browseMediaServer, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(ControllerItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getCurrentMediaServerUDN() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCurrentMediaServerUDN, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void increaseMyNetworkCount(String mediaType, String nodeId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(mediaType);
					_data.writeString(nodeId);
					mRemote.transact(Stub.TRANSACTION_increaseMyNetworkCount, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String play(String udn, String nodeId, int nextPrev) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					_data.writeString(nodeId);
					_data.writeInt(nextPrev);
					mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
					_reply.readException();
					// A null read here is the success case, so callers must check for null before
					// treating the value as a message.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean playAd(AdItem adItem, String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((adItem != null)) {
						_data.writeInt(1);
						// Same null flag as the other parcelable arguments; the udn is written
						// after the ad, matching the Stub's read order.
						adItem.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_playAd, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean resume(String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_resume, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean pause(String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean stopPlayback(String udn) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					mRemote.transact(Stub.TRANSACTION_stopPlayback, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean seek(String udn, int seconds) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					// seconds is a signed int passed through unchanged.
					_data.writeInt(seconds);
					mRemote.transact(Stub.TRANSACTION_seek, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int increaseVolume(String udn, int delta) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					// delta is a signed int, so negative values pass through unchanged, and the
					// int result comes back as the service computed it.
					_data.writeInt(delta);
					mRemote.transact(Stub.TRANSACTION_increaseVolume, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String[] getPositionInfo(String udn, int lastPosition) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(udn);
					_data.writeInt(lastPosition);
					mRemote.transact(Stub.TRANSACTION_getPositionInfo, _data, _reply, 0);
					_reply.readException();
					// createStringArray rebuilds the length and each string, giving null where the
					// service wrote null.
					_result = _reply.createStringArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes start at IBinder.FIRST_CALL_TRANSACTION, which is 1, and rise by one per method in
		 * declaration order, so initialize is 1 and getPositionInfo is 44. Client and service must
		 * be built from the same numbering: inserting or reordering a method shifts every later
		 * code, and an older client would then call the wrong method.
		 */
		static final int TRANSACTION_initialize = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isServerCreated = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_startSharing = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_stopSharing = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isSharing = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_search = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_setServerIp = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_clearConnectionType = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_sessionStarted = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_setYoutubeDS = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_setFormulasLastUpdate = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_changeProgress = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_deviceAdded = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_deviceRemoved = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_registerSharingListener = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_unregisterSharingListener = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_onServerNameChanged = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_getChannels = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_getItem = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_getItemsById = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_getItemsByIdInRange = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_getItemsCountById = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_getItemsCount = (IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_getChildCount = (IBinder.FIRST_CALL_TRANSACTION + 24);
		static final int TRANSACTION_updateRemoteService = (IBinder.FIRST_CALL_TRANSACTION + 25);
		static final int TRANSACTION_clearRemoteService = (IBinder.FIRST_CALL_TRANSACTION + 26);
		static final int TRANSACTION_updateNowPlaying = (IBinder.FIRST_CALL_TRANSACTION + 27);
		static final int TRANSACTION_createSingleItem = (IBinder.FIRST_CALL_TRANSACTION + 28);
		static final int TRANSACTION_isPS = (IBinder.FIRST_CALL_TRANSACTION + 29);
		static final int TRANSACTION_getAds = (IBinder.FIRST_CALL_TRANSACTION + 30);
		static final int TRANSACTION_getRenderers = (IBinder.FIRST_CALL_TRANSACTION + 31);
		static final int TRANSACTION_getMediaServers = (IBinder.FIRST_CALL_TRANSACTION + 32);
		static final int TRANSACTION_browseMediaServer = (IBinder.FIRST_CALL_TRANSACTION + 33);
		static final int TRANSACTION_getCurrentMediaServerUDN = (IBinder.FIRST_CALL_TRANSACTION + 34);
		static final int TRANSACTION_increaseMyNetworkCount = (IBinder.FIRST_CALL_TRANSACTION + 35);
		static final int TRANSACTION_play = (IBinder.FIRST_CALL_TRANSACTION + 36);
		static final int TRANSACTION_playAd = (IBinder.FIRST_CALL_TRANSACTION + 37);
		static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 38);
		static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 39);
		static final int TRANSACTION_stopPlayback = (IBinder.FIRST_CALL_TRANSACTION + 40);
		static final int TRANSACTION_seek = (IBinder.FIRST_CALL_TRANSACTION + 41);
		static final int TRANSACTION_increaseVolume = (IBinder.FIRST_CALL_TRANSACTION + 42);
		/**
		 * Last code; a new method needs the next value here, a matching case in onTransact, and a
		 * Proxy method that writes its arguments in the order that case reads them.
		 */
		static final int TRANSACTION_getPositionInfo = (IBinder.FIRST_CALL_TRANSACTION + 43);
	}


	/**
	 * Like every method below, it throws RemoteException on the caller's side when the transaction
	 * fails; in-process callers reach the implementation directly.
	 */
	public void initialize() throws RemoteException;

	/**
	 * Sent with no arguments; the answer comes back as an int of 1 or 0.
	 */
	public boolean isServerCreated() throws RemoteException;

	/**
	 * Starts the media server and the control point in the background; listeners then hear
	 * onSharingStarted or onSharingOperationFailed.
	 */
	public void startSharing(boolean reloadFeeds, boolean reloadLibrary) throws RemoteException;

	public void stopSharing() throws RemoteException;

	public boolean isSharing() throws RemoteException;

	public void search() throws RemoteException;

	public void cancel() throws RemoteException;

	/**
	 * The address is a single int handed through unchanged.
	 */
	public void setServerIp(int ip) throws RemoteException;

	public void clearConnectionType() throws RemoteException;

	public void sessionStarted(String sessionId, String rallerexIcon, String rallerexLink) throws RemoteException;

	public void setYoutubeDS(boolean enable) throws RemoteException;

	/**
	 * lastUpdate is a long and is sent with all 64 bits.
	 */
	public void setFormulasLastUpdate(long lastUpdate) throws RemoteException;

	public void changeProgress(int status) throws RemoteException;

	/**
	 * device may be null; the 1/0 flag carries that across.
	 */
	public void deviceAdded(String deviceType, ParcelableDevice device) throws RemoteException;

	public void deviceRemoved(String deviceType, ParcelableDevice device) throws RemoteException;

	/**
	 * Only the listener's binder crosses; callbacks on it run in the registering process.
	 */
	public void registerSharingListener(ISharingServiceListener listener) throws RemoteException;

	public void unregisterSharingListener(ISharingServiceListener listener) throws RemoteException;

	public void onServerNameChanged(String name) throws RemoteException;

	public Channel[] getChannels() throws RemoteException;

	public ControllerItem getItem(String nodeId) throws RemoteException;

	/**
	 * flat travels as 1 or 0.
	 */
	public ControllerItem[] getItemsById(String nodeId, boolean flat) throws RemoteException;

	/**
	 * from and to are not checked on either side of the binder.
	 */
	public ControllerItem[] getItemsByIdInRange(String nodeId, boolean flat, int from, int to) throws RemoteException;

	public int getItemsCountById(String nodeId) throws RemoteException;

	/**
	 * Phone photos, songs and videos, then the photos, music and videos played from other servers.
	 */
	public int[] getItemsCount() throws RemoteException;

	/**
	 * The count is a String, not a number, and may be null.
	 */
	public String getChildCount(String nodeId) throws RemoteException;

	public int updateRemoteService(String nodeId, int startIndex, String query) throws RemoteException;

	public void clearRemoteService(String rootId) throws RemoteException;

	/**
	 * sourceType is the only int among the four arguments.
	 */
	public String updateNowPlaying(String nodeId, String mediaType, int sourceType, String parentId) throws RemoteException;

	/**
	 * uri may be null; it is rebuilt on the service side through Uri.CREATOR.
	 */
	public ControllerItem createSingleItem(Uri uri, String contentType) throws RemoteException;

	public boolean isPS() throws RemoteException;

	/**
	 * channelId and viewCount are sent as plain ints in that order.
	 */
	public AdItem[] getAds(int channelId, int viewCount) throws RemoteException;

	/**
	 * Null and empty arrays both arrive as sent; each element is a ParcelableDevice rebuilt on the
	 * caller's side.
	 */
	public ParcelableDevice[] getRenderers() throws RemoteException;

	/**
	 * Null and empty arrays both arrive as sent, as with getRenderers.
	 */
	public ParcelableDevice[] getMediaServers() throws RemoteException;

	/**
	 * A failed browse gives a single item of source type ERROR whose title is the error message.
	 */
	public ControllerItem[] browseMediaServer(String nodeId, boolean isRoot) throws RemoteException;

	/**
	 * May be null; readString returns null when null was sent.
	 */
	public String getCurrentMediaServerUDN() throws RemoteException;

	public void increaseMyNetworkCount(String mediaType, String nodeId) throws RemoteException;

	/**
	 * Plays a node of the local content directory on a renderer; returns an error message, or null
	 * on success.
	 */
	public String play(String udn, String nodeId, int nextPrev) throws RemoteException;

	/**
	 * adItem may be null; the boolean result travels as 1 or 0.
	 */
	public boolean playAd(AdItem adItem, String udn) throws RemoteException;

	/**
	 * Names the renderer by udn; the result travels as 1 or 0.
	 */
	public boolean resume(String udn) throws RemoteException;

	/**
	 * Names the renderer by udn; the result travels as 1 or 0.
	 */
	public boolean pause(String udn) throws RemoteException;

	/**
	 * Names the renderer by udn; the result travels as 1 or 0.
	 */
	public boolean stopPlayback(String udn) throws RemoteException;

	/**
	 * seconds is a signed int passed through unchanged.
	 */
	public boolean seek(String udn, int seconds) throws RemoteException;

	/**
	 * Returns the int the service computes, unchanged.
	 */
	public int increaseVolume(String udn, int delta) throws RemoteException;

	/**
	 * Transport state, position and duration (H:MM:SS) of a renderer, or null when it does not
	 * answer.
	 */
	public String[] getPositionInfo(String udn, int lastPosition) throws RemoteException;
}
