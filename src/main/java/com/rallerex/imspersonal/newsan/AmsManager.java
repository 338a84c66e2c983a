/*
 * Singleton that joins callers to the sharing service. It registers as a status listener with
 * AmsApplication and passes each event on to its own listeners. startSharing and stopSharing reach
 * the service through AmsApplication's current interface, hold a partial wake lock while sharing,
 * and start the periodic search thread. It also adds and removes the SD-card and network broadcast
 * receivers, each guarded by a flag so that it is registered at most once.
 */
package com.rallerex.imspersonal.newsan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.RemoteException;

import com.rallerex.imspersonal.newsan.receiver.NetworkStateReceiver;
import com.rallerex.imspersonal.newsan.receiver.SDCardStateReceiver;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.util.LogWrapper;

import java.util.ArrayList;

public class AmsManager implements AmsApplication.SharingServiceStatusListener {
    private final static String TAG = "AmsManager";
    public ArrayList<AmsEventListener> iListeners = new ArrayList<AmsEventListener>();
    private static AmsManager theManager = null;
    /**
     * Partial wake lock that keeps the CPU running with the screen off; acquired in startSharing,
     * released in stopSharing.
     */
    private PowerManager.WakeLock wakeLock;
    private static final String AMS_PM_LOCK_TAG = "iMediaShare_PowerManagerLock";

    /**
     * Track registration so that the register and unregister calls can be repeated without adding
     * or removing a receiver twice.
     */
    private boolean networkStateReceiverRegistered;
    private boolean sdCardStateReceiverRegistered;

    final static long CACHE_DURATION = 10000L * 24 * 60 * 60;
    
    public static interface AmsEventListener {
        public void amsEventReceived(int msg, Object data);
    }

    private AmsManager() {}

    public void registerAmsEventListener(AmsEventListener aListener) {
        if (!iListeners.contains(aListener)) {
            iListeners.add(aListener);
        }
    }

    public void unregisterAmsEventListener(AmsEventListener aListener) {
        if (iListeners.contains(aListener)) {
            iListeners.remove(aListener);
        }
    }

    /**
     * Sends each code with null data to listeners in the order they registered.
     */
    private void notifyListeners(int msg) {
        for (AmsEventListener listener : iListeners) {
            listener.amsEventReceived(msg, null);
        }
    }

    /**
     * Creates the manager and runs init on first use; later calls return the same object.
     */
    public static AmsManager getInstance() {
        if(theManager == null) {
            LogWrapper.e(TAG, "Creating new Manager");
            theManager = new AmsManager();
            theManager.init();
        }
        return theManager;
    }
    
    private void init() {
        // getApplication() runs before getContext(), so the context below is not null.
        AmsApplication.getApplication().registerSharingServiceStatusListener(this);
        PowerManager powerManager = (PowerManager) AmsApplication.getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock  = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMS_PM_LOCK_TAG);
    }

    /**
     * Media broadcasts carry file: URIs, so the filter needs the file data scheme or these intents
     * would not match it.
     */
    public void registerSDCardStateReceiver() {
        if( !sdCardStateReceiverRegistered ) {
            IntentFilter intentFilter = null;

            /* SD card state */
            intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addDataScheme("file");
            // The receiver is a shared instance, so the same object is later passed to
            // unregisterReceiver.
            AmsApplication.getContext().registerReceiver(SDCardStateReceiver.getInstance(), intentFilter);
            sdCardStateReceiverRegistered = true;
        }
    }

    public void unregisterSDCardStateReceiver() {
        if( sdCardStateReceiverRegistered ) {
            AmsApplication.getContext().unregisterReceiver(SDCardStateReceiver.getInstance());
            sdCardStateReceiverRegistered = false;
        }
    }

    /**
     * Wi-Fi broadcasts carry no data, so this filter has actions only.
     */
    public void registerNetworkStateReceiver() {
        if( !networkStateReceiverRegistered ) {
            IntentFilter intentFilter = null;

            /* Network state */
            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            AmsApplication.getContext().registerReceiver(NetworkStateReceiver.getInstance(), intentFilter);
            networkStateReceiverRegistered = true;
        }
    }

    public void unregisterNetworkStateReceiver() {
        if( networkStateReceiverRegistered ) {
            AmsApplication.getContext().unregisterReceiver(NetworkStateReceiver.getInstance());
            networkStateReceiverRegistered = false;
        }
    }

    /**
     * Returns false when the service is not connected or the remote call fails.
     */
    public boolean isSharing() {
        ISharingService sharingService = null;
        if( (sharingService = AmsApplication.getApplication().getSharingService())!=null) {
            try {
                return sharingService.isSharing();
            } catch (RemoteException e) {
            }
        }
        return false;
        
    }
    /**
     * The wake lock is taken only after the service accepts the call. The search thread starts
     * even if the service is absent or the call failed.
     */
    public void startSharing(boolean aCreate, boolean initLibrary) {
        try {
            ISharingService sharingService = AmsApplication.getApplication().getSharingService();
            if(sharingService != null) {
                sharingService.startSharing(aCreate, initLibrary);
                wakeLock.acquire();
            }
        } catch (RemoteException e) {
        }
        AmsApplication.getApplication().startSearchThread();
    }

    public void stopSharing() {
        try {
            ISharingService sharingService = AmsApplication.getApplication().getSharingService();
            if(sharingService != null ) sharingService.stopSharing();
        } catch (RemoteException e) {
        }
        // Released only if held, so stopping without an earlier start does not throw.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        AmsApplication.getApplication().hideNotification();

        // Both receivers are removed here, so they must be registered again before the next share.
        unregisterNetworkStateReceiver();
        unregisterSDCardStateReceiver();
    }

    @Override
    public void onSharingServiceEvent(int sharingServiceEvent) {
        notifyListeners(sharingServiceEvent);
    }
}
