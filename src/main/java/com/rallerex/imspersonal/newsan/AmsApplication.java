/*
 * Process-wide application object that keeps a static singleton, starts and binds the sharing
 * service, and passes that service's connect and disconnect callbacks on to registered listeners.
 * getApplication() returns the instance that onCreate recorded. When none exists yet, it builds
 * one and runs onCreate on it, so static callers always get an object back. startServiceIfNeed
 * starts and binds the service once. The connection then stores the service interface that the
 * manager and the setters use. A small properties file in private storage picks the build type,
 * which decides whether push notifications are set up. A timer marks the app as in the background
 * after a short delay.
 */
package com.rallerex.imspersonal.newsan;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import com.rallerex.imspersonal.newsan.push.AmsPushReceiver;
import com.rallerex.imspersonal.newsan.service.IMSServer;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.util.LogWrapper;
import com.rallerex.imspersonal.newsan.youtube.Config;
import com.rallerex.imspersonal.newsan.youtube.URLHelper;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.BasicPushNotificationBuilder;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AmsApplication extends Application {
    public static final String LOG_TAG = "AmsApplication";

    /**
     * Used to start, bind and stop the service; in the connection callbacks only its class name is
     * compared, not its package.
     */
    private static final ComponentName AMS_SERVICE_COMPONENT = new ComponentName("com.rallerex.imspersonal.newsan", "com.rallerex.imspersonal.newsan.service.SharingService");
    private static final String AMS_SERVICE_COMPONENT_CLASS = "SharingService";

    /**
     * Set in onServiceConnected and cleared on disconnect or in stopImServiceIfNotSharing; null
     * means not connected, which is what serviceConnected() reports.
     */
    private ISharingService iSharingService;

    /**
     * Listeners for connect and disconnect events; registration refuses duplicates, so each
     * listener is called at most once per event.
     */
    private Vector<SharingServiceStatusListener> iSharingServiceStatusListeners = new Vector<SharingServiceStatusListener>(1);

    /**
     * Set when start and bind are requested, not when the connection arrives, so it can be true
     * while iSharingService is still null.
     */
    private boolean iServiceStarted = false;

    /**
     * Singleton, assigned in onCreate, and by getContentResolver when still null; getContext
     * returns it as is.
     */
    private static AmsApplication theApplication;

    /**
     * Resources captured by initialize() for an instance the framework did not create.
     */
    private Resources iPrivateResources;

    private Thread searchThread;

    public ISharingService getSharingService() {
        return iSharingService;
    }

    /**
     * Cached version string, filled on the first getVersion call.
     */
    private static String appVersion = null;

    static final void log(String log)
    {
        LogWrapper.d(LOG_TAG, log);
    }

    /**
     * Creates an instance through initialize() only while no instance has been recorded;
     * afterwards it returns the same object.
     */
    public static AmsApplication getApplication() {

        if(theApplication == null) initialize();

        return theApplication;
    }

    /**
     * Order matters: theApplication already points at the new object when getResources runs, so
     * that call goes to super.getResources(). The result is kept in iPrivateResources, and
     * onCreate then records the same object again.
     */
    private static void initialize() {
        theApplication = new AmsApplication();
        theApplication.iPrivateResources = theApplication.getResources();
        theApplication.onCreate();
    }

    public boolean isSharingServiceStarted() {
        return iServiceStarted;
    }

    /**
     * Only the instance held in theApplication answers from the framework. Any other instance
     * returns the copy captured in initialize(); one that has none (the framework's instance,
     * asked for its resources before its onCreate) answers from the framework.
     */
    @Override
    public Resources getResources() {

        if(theApplication == this || iPrivateResources == null) return super.getResources();

        return iPrivateResources;
    }

    @Override
    public ContentResolver getContentResolver() {

        // For any other instance the call is handed to the singleton; if none is set, this
        // instance takes that role, so the nested call reaches super. Example: with theApplication
        // null, it is set to this, and the second call answers from the framework.
        if(theApplication == this) return super.getContentResolver();

        if(theApplication == null) theApplication = this;
        return theApplication.getContentResolver();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Recorded before getApplicationId(), which calls getApplication() and would otherwise
        // build a second instance through initialize(). Push is set up for every type except 10
        // and 11.
        theApplication = this;
        if(( getApplicationId() != Type.AMAZON_FREE   ) &&
          ( getApplicationId() != Type.AMAZON_PREMIUM ))  {
            setupPushNotifications();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        shutdown();
    }

    /**
     * Stops the search thread, the background timer and the notification. It unbinds and stops the
     * service only while it is connected, and drops any exception from those calls so shutdown
     * completes.
     */
    public void shutdown() {
        if (searchThread != null) {
            searchThread.interrupt();
        }
        stopActivityTransitionTimer();
        hideNotification();
        try {
            if(iSharingServiceConnection != null) {
                if(iSharingService != null) {
                    theApplication.unbindService(iSharingServiceConnection);

                    Intent intent = new Intent();
                    intent.setComponent(AMS_SERVICE_COMPONENT);
                    stopService(intent);
                }

            }
        } catch (Exception e){}
    }

    /**
     * Returns the recorded singleton without creating one, so it is null until an instance has
     * been recorded.
     */
    public static Context getContext() {
        return theApplication;
    }

    private ServiceConnection iSharingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only events for the sharing service's class are acted on.
            if(name.getClassName().equals(AMS_SERVICE_COMPONENT.getClassName())) {
                if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG)) {
                    log("service disconnected");
                }
                iSharingService = null;
                notifySharingServiceStatusListeners(AmsEvent.EVENT_SERVICE_DISCONNECTED);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            if(name.getClassName().equals(AMS_SERVICE_COMPONENT.getClassName())) {
                if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG)) {
                    log("SharingService connected");
                }
                // The field is set before listeners are told, so a listener can call
                // getSharingService() at once.
                AmsApplication.this.iSharingService = ISharingService.Stub.asInterface(service);
                notifySharingServiceStatusListeners(AmsEvent.EVENT_SERVICE_CONNECTED);
            }
        }
    };

    /**
     * Starts the service so that it keeps running apart from the binding, then binds with no
     * flags. The flag makes repeat calls do nothing until stopImServiceIfNotSharing clears it.
     */
    public synchronized void startServiceIfNeed() {

        if (!iServiceStarted) {

            if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG)) {
                log("start iMediaShareService");
            }
            Intent intent = new Intent();
            intent.setComponent(AMS_SERVICE_COMPONENT);
            intent.setAction(ISharingService.class.getName());

            theApplication.startService(intent);
            theApplication.bindService(intent, iSharingServiceConnection, 0);

            iServiceStarted = true;
        }
    }

    /**
     * Stop, then start; both are synchronized on this instance, so the pair is not interleaved
     * with another startServiceIfNeed.
     */
    public synchronized void restartService() {
        stopImServiceIfNotSharing();
        startServiceIfNeed();
    }

    private synchronized void stopImServiceIfNotSharing() {

        boolean isSharing = false;

        if (!isSharing) {
            if (iServiceStarted) {
                if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG)) {
                    log("stopping iMediaShareService because currently not sharing");
                }

                // Unbinding does not deliver onServiceDisconnected, so the field is cleared here
                // by hand.
                if (iSharingService != null) {
                    theApplication.unbindService(iSharingServiceConnection);
                    iSharingService = null;
                }
                Intent serviceIntent = new Intent();
                serviceIntent.setComponent(AMS_SERVICE_COMPONENT);
                theApplication.stopService(serviceIntent);

                // Cleared so that the next startServiceIfNeed starts and binds again.
                iServiceStarted = false;
            }
        }
    }

    /**
     * Receives AmsEvent codes; the service connection sends EVENT_SERVICE_CONNECTED and
     * EVENT_SERVICE_DISCONNECTED.
     */
    public interface SharingServiceStatusListener {
        public void onSharingServiceEvent(int amsEvent);
    }

    public void registerSharingServiceStatusListener(SharingServiceStatusListener aListener) {
        if(!iSharingServiceStatusListeners.contains(aListener)) {
            iSharingServiceStatusListeners.add(aListener);
        }
    }

    public void unregisterSharingServiceStatusListener(SharingServiceStatusListener aListener) {
        if(iSharingServiceStatusListeners.contains(aListener)) {
            iSharingServiceStatusListeners.remove(aListener);
        }
    }

    /**
     * Calls listeners in the order they registered, on the calling thread.
     */
    public void notifySharingServiceStatusListeners(int amsEvent) {
        for (SharingServiceStatusListener listener : iSharingServiceStatusListeners) {
            listener.onSharingServiceEvent(amsEvent);
        }
    }

    public boolean serviceConnected() {
        return iSharingService != null;
    }

    public static boolean isPremium() { return false; }

    public void showNotification( ) { }
    public void hideNotification( ) { }


    /**
     * Every 30000 ms asks the connected service to search; the first search comes only after a
     * full interval. An interrupt during sleep ends the loop, which is how shutdown stops it,
     * while errors from search are ignored so the loop keeps running.
     */
    public synchronized void startSearchThread() {
        searchThread = new Thread() {
            public void run() {
                while(true) {
                    try {
                        sleep(30000);
                    } catch(InterruptedException e) {
                        break;
                    }
                    try {
                        if(iSharingService != null) iSharingService.search();
                    } catch(Throwable e) {}
                }
            }
        };
        searchThread.start();
    }

    /**
     * Looks up the installed package by its fixed name; "1.0" is kept if the lookup fails, and the
     * result is cached either way.
     */
    public static String getVersion() {
        if(appVersion == null) {
            appVersion = "1.0";

            try {
                PackageInfo info = getApplication().getPackageManager().getPackageInfo("com.rallerex.imspersonal.newsan", 0);
                appVersion = info.versionName;
            } catch(PackageManager.NameNotFoundException e) {
                Log.w("IMS:AmsApplication", "Could not retreive application version.", e);
            }
        }
        return appVersion;
    }

    /**
     * Stores the values in static fields first, then forwards them to the service. If the service
     * is not connected, the call throws and is ignored, so only the static copies change.
     */
    public void setGWSessionId( String id, String rallerexIcon, String rallerexLink ) {
        UPnP.gwSessionId = id;
        IMSServer.rallerexIcon = rallerexIcon;
        IMSServer.rallerexLink = rallerexLink;
        try {
            iSharingService.sessionStarted(id, rallerexIcon, rallerexLink);
        } catch (Exception e){}
    }

    private static Boolean isXLarge = null;
    /**
     * Computed once from the screen-size bits of the configuration and not recomputed afterwards.
     */
    public static boolean isXLarge() {
        if( isXLarge == null) {
            final Configuration config = getApplication().getResources().getConfiguration();
            if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                isXLarge = Boolean.TRUE;
            else
                isXLarge = Boolean.FALSE;
        }
        return isXLarge;
    }

    /**
     * Picks one of two keys: one for AMAZON_PERSONAL (42), the other for every other type.
     */
    public static String getFlurryKey() {
        return (getApplicationId() == Type.AMAZON_PERSONAL) ? "YOUR_FLURRY_KEY_AMAZON_PERSONAL" : "YOUR_FLURRY_KEY";
    }

    /**
     * Reads the type id from property "at" in config.properties in the private "conf" directory,
     * doing file I/O on every call. If the file is missing, unreadable, lacks "at" or holds a
     * non-integer, the result is NEWSAN (43). For example, at=42 returns 42.
     */
    public static int getApplicationId() {
        final File appDir = getApplication().getDir("conf", Context.MODE_PRIVATE);
        final File configFile = new File(appDir,"config.properties");
        Properties p = new Properties();
        if(!configFile.exists()) {
            try {
                // On first run the bundled asset is loaded and written back into private storage;
                // if the asset cannot be opened, nothing is written and the default applies.
                try (InputStream in = getApplication().getAssets().open("resources/config.properties")) { p.load(in); }
                try (FileOutputStream out = new FileOutputStream(configFile)) { p.store(out, null); }
            } catch(Exception e) {};
        }
        if(configFile.exists()) {
            try {
                try (FileInputStream in = new FileInputStream(configFile)) { p.load(in); }
                if(p.containsKey("at")) {
                    return Integer.parseInt(p.getProperty("at"));
                }
            } catch(Exception e) {}
        }

        return Type.NEWSAN;
    }

    /**
     * Same pattern as setGWSessionId: the static value is set first, and without a connected
     * service only that value changes.
     */
    public void setYoutubeDS( boolean enable ) {
        Config.directStreaming = enable;
        try {
            iSharingService.setYoutubeDS(enable);
        } catch (Exception e){}
    }

    /**
     * Sets the static value and then the service's value; a call failing on the service leaves the
     * local one set.
     */
    public void setFormulasLastUpdate( long newval ) {
        URLHelper.formulasLastUpdate = newval;
        try {
            iSharingService.setFormulasLastUpdate(newval);
        } catch (Exception e){}
    }

    /**
     * Starts the push library with its default options and enables push. The builder uses
     * icon_small both as the small icon and in the content view, and push intents are delivered to
     * AmsPushReceiver.
     */
    private void setupPushNotifications() {
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        UAirship.takeOff(this, options);
        PushManager.enablePush();
        BasicPushNotificationBuilder nb = new BasicPushNotificationBuilder(){
            public Notification buildNotification(String message,
                    Map<String, String> extras){
                Notification notification = super.buildNotification(message, extras);
                notification.icon = R.drawable.icon_small;
                notification.contentView.setImageViewResource(android.R.id.icon, R.drawable.icon_small);
                return notification;
            }
        };
        PushManager.shared().setNotificationBuilder(nb);
        PushManager.shared().setIntentReceiver(AmsPushReceiver.class);
    }

    private TimerTask activityTransitionTimerTask;
    private Timer activityTransitionTimer;
    /**
     * Written from the Timer thread and read elsewhere, hence volatile.
     */
    public static volatile boolean isInBackground = false;
    private static final long BACKGROUND_TIMEOUT = 2000;
    /**
     * Sets isInBackground after 2000 ms unless stopActivityTransitionTimer cancels it first.
     */
    public void startActivityTransitionTimer() {
        this.activityTransitionTimer = new Timer();
        this.activityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                AmsApplication.isInBackground = true;
            }
        };
        this.activityTransitionTimer.schedule(activityTransitionTimerTask, BACKGROUND_TIMEOUT);
    }

    public void stopActivityTransitionTimer() {
        if (this.activityTransitionTimerTask != null) {
            this.activityTransitionTimerTask.cancel();
            this.activityTransitionTimerTask = null;
        }

        if (this.activityTransitionTimer != null) {
            this.activityTransitionTimer.cancel();
            this.activityTransitionTimer = null;
        }

        // Reset even when no task was pending, so coming back after the delay clears a flag that
        // the task already set.
        isInBackground = false;
    }

    /**
     * Values that property "at" can hold: 10 and 11 skip push setup, 42 selects the other key, and
     * 43 is the default.
     */
    public static class Type {
        public final static int PERSONAL = 41;
        public final static int AMAZON_PERSONAL = 42;
        public final static int NEWSAN = 43;
        public final static int AMAZON_FREE = 10;
        public final static int AMAZON_PREMIUM = 11;
    }
}
