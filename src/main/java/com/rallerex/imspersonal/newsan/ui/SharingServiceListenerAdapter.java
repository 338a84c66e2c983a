/*
 * Gives an ISharingServiceListener binder stub whose seven callbacks all do nothing. A listener
 * can extend it and override only the service events it needs, such as device changes or sharing
 * starting and stopping.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.os.RemoteException;

import com.rallerex.imspersonal.newsan.service.ISharingServiceListener;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;

public class SharingServiceListenerAdapter extends ISharingServiceListener.Stub {

	@Override
	public void onStartupProgressChange(final int progress) throws RemoteException {
		//stub;
		
	}

	@Override
	public void onDeviceAdded(final String deviceType, final 
			ParcelableDevice device) throws RemoteException {
		//stub;
		
	}

	@Override
	public void onDeviceRemoved(final String deviceType, final 
			ParcelableDevice device) throws RemoteException {
		//stub;
		
	}

	@Override
	public void onMediaServerCreated() throws RemoteException {
		//stub;
		
	}

	@Override
	public void onSharingStarted() throws RemoteException {
		//stub;
		
	}

	@Override
	public void onSharingStopped() throws RemoteException {
		//stub;
		
	}

	/**
	 * Failures are ignored here unless a subclass overrides this method.
	 */
	@Override
	public void onSharingOperationFailed(final int error) throws RemoteException {
		//stub;
		
	}

}
