/*
 * Reacts to Wi-Fi broadcasts by stopping the sharing service whenever the Wi-Fi network is not
 * fully connected, and by restarting it, bound to the current Wi-Fi address, once it is. A single
 * shared instance keeps a flag so that the first broadcast it receives is skipped. Only
 * network-state changes lead to any action here.
 */
package com.rallerex.imspersonal.newsan.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsManager;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;

public class NetworkStateReceiver extends StateReceiver {
	/**
	 * There is one instance per process, and firstTime lives in it and is never reset, so the skip
	 * happens once per process, not once per registration.
	 */
	private static NetworkStateReceiver INSTANCE = new NetworkStateReceiver();

	public static NetworkStateReceiver getInstance() {
		return INSTANCE;
	}
	
	private boolean firstTime = true;
	
	private NetworkStateReceiver() {
		// do nothing
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The first intent is dropped whatever its action.
		if (firstTime) {
			// the first broadcast is ignored
			firstTime = false;
			
		} else {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				handleNetworkStateChanged(networkInfo);
				
			} else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				handleSupplicantConnectionChanged(connected);
				
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				handleWifiStateChanged(wifiState);
			}
		}
	}
	
	private void handleWifiStateChanged(int state) {
	}

	private void handleSupplicantConnectionChanged(boolean connected) {
	}

	private void handleNetworkStateChanged(NetworkInfo ni) {
		NetworkInfo.DetailedState ds = ni.getDetailedState();
		// sharing is restarted only once the connection is fully established
		if (ds != NetworkInfo.DetailedState.CONNECTED) {
			stopSharing();
		} else {
			startSharing();
		}
	}
	
	private void stopSharing() {
		NetworkUtil.clearConnectionType();
		try {
			AmsApplication.getApplication().getSharingService().clearConnectionType();
			AmsApplication.getApplication().getSharingService().stopSharing();
		} catch (RemoteException e) {
			Log.e("NetworkStateReceiver", "could not stop sharing", e);
		}
	}
	
	private void startSharing() {
		// Stopping first clears the stored connection type and any running session, so each
		// CONNECTED broadcast starts sharing from a stopped state.
		stopSharing();
		try {
			WifiManager wm = (WifiManager) AmsApplication.getContext().getSystemService(Context.WIFI_SERVICE);
			// getIpAddress returns the IPv4 address packed into an int, or 0 when there is none;
			// the value is passed on unchanged.
			int wifiIp = wm.getConnectionInfo().getIpAddress();
			AmsApplication.getApplication().getSharingService().setServerIp(wifiIp);
			AmsManager.getInstance().startSharing(false, false);
		} catch (Exception e) {
			Log.e("NetworkStateReceiver", "could not start sharing", e);
		}
	}

}
