/*
 * Runs the launch screen. It checks the network and external storage, picks up any media URI
 * shared into the app, then starts the sharing service on a worker thread. Once sharing is active,
 * it opens either the home screen or a controller for the shared item. Control passes from
 * onCreate to onResume, then resume, the worker thread, and finally a message on iHandler that
 * calls serverStartSucceeded on the main thread. Service callbacks and AmsManager events are all
 * posted to iHandler, where only SERVER_START_SUCCEEDED is acted on. The static sharedUri and
 * isStarting are shared across instances, and shutdown ends the whole process.
 */
package com.rallerex.imspersonal.newsan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.rallerex.imspersonal.newsan.action.StartSessionAction;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;
import com.rallerex.imspersonal.newsan.player.RemotePlayer;
import com.rallerex.imspersonal.newsan.receiver.NetworkStateReceiver;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.service.ISharingServiceListener;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.ui.AmsActivity;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;
import com.rallerex.imspersonal.newsan.ui.SharingServiceListenerAdapter;
import com.rallerex.imspersonal.newsan.ui.xlarge.HomeActivityXLarge;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.HttpUtils;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.LogWrapper;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.flurry.android.FlurryAgent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AmsActivity implements AmsManager.AmsEventListener {
	
    /**
     * Logging tag.
     */
    private final static String TAG = "IMS:MainActivity";
    /**
     * Request code for the home or controller screen; when it returns with any result other than
     * AUTO_SHUTDOWN, an end-session report is sent and the app shuts down.
     */
    public static final int ACTIVITY_CODE_MAIN = 100;
    /**
     * Request code for the store page opened from the purchase dialog; any return from it shuts
     * the app down.
     */
    public static final int ACTIVITY_CODE_BUY_NOW = 101;
    
    /**
     * Set by checkForSharedItem from intent extras or data. When null, serverStartSucceeded opens
     * the home screen and startSharing receives true as its first argument; otherwise the item is
     * opened in a controller.
     */
    public static Uri sharedUri;
    
    /**
     * The no-argument Handler binds to the looper of the constructing thread, which for an
     * activity is the UI thread, so work posted from the worker thread or from binder callbacks
     * runs on the UI thread here.
     */
    private Handler iHandler = new Handler()
    {
    	public void handleMessage(Message message)
    	{
    		switch (message.what)
    		{
    			// Other message types, including AMS_PROGRESS_MESSAGE_T from the listener, fall
    			// through and are dropped.
    			case AmsEvent.AMS_EVENT_MESSAGE_T:
    				handleSharingServiceEvent(message.arg1);
    				break;
    		}
    	}
    	
    	private void handleSharingServiceEvent(int sharingServiceEvent)
    	{
    		switch (sharingServiceEvent)
    		{
	            case AmsEvent.SERVER_START_SUCCEEDED:
	            	serverStartSucceeded();
	            	break;
	            // Stop, failure and media-server-created events reach this branch and are ignored.
	            default:
	            	break;
    		}
    	}
    };
        
    /**
     * Currently shown alert dialog.
     */
    private Dialog dialog;
    
    /**
     * Flag indicating if service is starting up.
     */
    private static boolean isStarting = false;
    
    /**
     * Guards startServer so that startSharing is requested at most once per activity instance.
     */
    private boolean startingUp = false;
    
    private boolean widgetMode = false;
    
    
    /**
     * Result code telling activities that the application is shutting down.
     */
    private static final int AUTO_SHUTDOWN = -15000;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean startedFromPushNotification = false;
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(AmsConstants.Extra.STARTED_FROM_PUSH_NOTIFICATION)) {
        	startedFromPushNotification = true;
        }
        
        // If a push notification relaunches the app while the service is bound, sharing is active
        // and the app is in the background, the running session is left alone and this activity
        // simply closes.
        if (startedFromPushNotification && AmsApplication.getApplication().serviceConnected() && AmsManager.getInstance().isSharing() && AmsApplication.isInBackground) {
        	finish();
        } else {
            // A launch intent without an action closes the activity before any setup runs.
            if (intent.getAction() == null) {
                // Started without an action
                finish();
                return;
            }
            // Cleared here so that resume() starts the service for this launch, even if an earlier
            // instance left the static flag set.
            isStarting = false;
	
        	// In the mismatched orientation (landscape on a non-XLarge device, portrait on an
        	// XLarge one), no layout is set and none of the setup below runs; onResume, onPause
        	// and onWindowFocusChanged apply the same test.
        	if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !AmsApplication.isXLarge())
        			|| (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())) {
        	} else {
        		setContentView(R.layout.splash);
        		
    			/* allow network access on the main thread */
    			if (Build.VERSION.SDK_INT > 9) {
    	            // Permitting everything lets the main-thread network calls later on run
    	            // without NetworkOnMainThreadException: the redirect lookup in
    	            // checkForSharedItem and the HTTP request in showPurchaseDialog.
    	            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	            StrictMode.setThreadPolicy(policy);
    	        }
        		
        		try {
        			// The version name is shown in logo_image only if the layout contains that
        			// view; a NameNotFoundException is ignored.
        			String version = getPackageManager().getPackageInfo("com.rallerex.imspersonal.newsan", 0).versionName;
        			if ((findViewById(R.id.logo_image) != null)) {
        				TextView ver = (TextView) findViewById(R.id.logo_image);
        				ver.setText(version);
        				ver.setTextColor(getResources().getColor(R.color.black));
        			}
        		} catch (PackageManager.NameNotFoundException ignore) {
        		}
        	
	        	// Premium builds get HD artwork and others get the lite artwork; XLarge layouts
	        	// set it as the background of share_main, others set it on splash_logo.
	        	if (AmsApplication.isPremium()) {
	        		if (AmsApplication.isXLarge()) {
	        			findViewById(R.id.share_main).setBackgroundResource(R.drawable.splash_screen);
	        		} else {
	        			((ImageView) findViewById(R.id.splash_logo)).setImageResource(R.drawable.splash_logo_hd);
	        		}
	        	} else {
	        		if (AmsApplication.isXLarge()) {
	        			findViewById(R.id.share_main).setBackgroundResource(R.drawable.splash_screen_lite);
	        		} else {
	        			((ImageView) findViewById(R.id.splash_logo)).setImageResource(R.drawable.splash_logo_lite);
	        		}
	        	}
	        	
	        	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
	        	SharedPreferences.Editor editor = mPrefs.edit();
	        	
	            // A stored value of 0 means no install time has been recorded yet, so the current
	            // time is written only on the first launch.
	            long installDate = mPrefs.getLong("installDatePref", 0);
	            
	            if (installDate == 0) {
	            	Date d = new Date();
	            	editor.putLong("installDatePref", d.getTime());
	            	editor.commit();
	            }
	            
	            // The returned instance is discarded; only the call's side effects matter here.
	            AmsManager.getInstance();
	            
	            // One-time step keyed by the ims109 preference. On the first launch where it is
	            // unset, any open or token-loaded Facebook session is closed and its token
	            // cleared, the cached user is dropped, and the flag is committed so this does not
	            // repeat.
	            boolean videosUpdated = mPrefs.getBoolean("ims109", false);
	            if (videosUpdated == false) {
	            	Session session = Session.getActiveSession();
	            	if (session == null) {
	                    session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
	                }
	            	
	            	if (session != null && (session.getState().isOpened() || session.getState().equals(SessionState.CREATED_TOKEN_LOADED))) {
	                    session.closeAndClearTokenInformation();
	                    FacebookLoginUtil.user = null;
	            	}
	            	editor.putBoolean("ims109", true);
	            	editor.commit();
	            }
        	}
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Startup continues only in the orientation that onCreate accepted.
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !AmsApplication.isXLarge())
    			|| (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())) {

    	} else {
    		resume();
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !AmsApplication.isXLarge())
    			|| (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())) {

    	} else {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Returning null means no dialogs are managed by id; this class builds and shows its
    	// AlertDialogs directly.
    	return null;
    }

    /**
     * Runs a chain of gates: network, redirect link, shared item, then SD card. A failing gate
     * shows its own non-cancelable dialog and stops the chain. The service start below runs once
     * per process while the static isStarting flag is set.
     */
    private void resume() {
	    if (checkNetworkState()) {

	    	// Any http(s) or ims: data URI ends startup here with the store dialog, so the
	    	// data-URI handling in checkForSharedItem runs only for other intents.
	    	if (checkForRallerexRedirect()) {
	    		return;
	    	}
	    	checkForSharedItem();
    		
    		if (checkSDCard()) {
                if (isStarting) {

                } else {
    	    		/* start service if not running */
    	    		AmsApplication.getApplication().startServiceIfNeed();
    	    		// Set before the thread starts, so that a repeat call (an SD-card retry or
    	    		// another onResume) does not launch a second starter thread.
    	    		isStarting = true;
                    final Thread thread = new Thread()
                    {
                        public void run() {
                        	try {
                        		// The session check runs synchronously on this worker thread,
                        		// before the wait for the service binding.
                        		StartSessionAction checker = new StartSessionAction(MainActivity.this);
                        		checker.runSyncronized();
                            	
                        		// Polls every 200 ms with no timeout until the application reports
                        		// the service as bound.
                        		while (AmsApplication.getApplication().serviceConnected() == false) {
                        			sleep(200);
                        		}
                    	    	// If the service is already sharing from an earlier run,
                    	    	// initialization is skipped and success is posted straight to the
                    	    	// UI thread.
                    	    	if (AmsManager.getInstance().isSharing() == true) {
							   		// arg1 carries the event code that handleSharingServiceEvent
							   		// switches on; arg2 is unused (-1).
							   		Message message = Message.obtain(iHandler, AmsEvent.AMS_EVENT_MESSAGE_T, AmsEvent.SERVER_START_SUCCEEDED, -1);
							   		message.sendToTarget();
							   		return;
                    	    	}
                    	    	
                        		AmsApplication.getApplication().getSharingService().initialize();
                        		
                        		// After initialize, the thread polls every 200 ms until the
                        		// service reports its server is created.
                        		while (AmsApplication.getApplication().getSharingService().isServerCreated() == false) {
                        			sleep(200);
                        		}
                        		if (AmsManager.getInstance().isSharing() == true) {
							   		Message message = Message.obtain(iHandler, AmsEvent.AMS_EVENT_MESSAGE_T, AmsEvent.SERVER_START_SUCCEEDED, -1);
							   		message.sendToTarget();
                        		}
                        		else {
                        			// The listener is registered before startServer so that the
                        			// onSharingStarted callback reaches iHandler;
                        			// serverStartSucceeded unregisters it again.
                        			registerSharingServerListener();
                    	    		startServer();
                        		}
                        	} catch (Exception e) {
                        		Log.e(TAG, "error: " + e.getMessage(), e);
                        	}
                        }
                    };
                    thread.start();
                }
    		}
	    }
    }

    /**
     * Returns true for any data URI whose text starts with "http" (so https too) or whose scheme
     * is ims. It shows a non-cancelable dialog, reusing the no-connection strings, whose OK button
     * opens a store listing and then shuts the app down.
     */
    private boolean checkForRallerexRedirect() {

    	boolean forwarded = false;
    	Intent intent = getIntent();
    	if (intent.getData() != null) {
    		Uri u = intent.getData();
    		if (u.toString().startsWith("http") || "ims".equals(u.getScheme())) {
            	dialog = new AlertDialog.Builder(this)
            	    .setTitle(getString(R.string.lstr_noconnection_warning_title))
            	    .setMessage(getString(R.string.lstr_noconnection_warning_text))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bianor.ams"));
                            startActivity(intent);
                            shutdown();
                        }
                    }
                )
                .setCancelable(false)
                .show();
            	forwarded = true;
    		}
    	}
    	
    	return forwarded;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !AmsApplication.isXLarge())
    			|| (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && AmsApplication.isXLarge())) {

    	} else {
    	}
    }

    /**
     * Maps a startup progress type to its message: 0 to 5 cover local photos, music, videos,
     * Facebook, Picasa and online videos, and 100 is the service start. Any other value, such as 6
     * or -1, gets the generic initializing message.
     */
    private String createStartupMessage(int type) {
    	String message;
    	
    	switch (type) {
    		case 0:
    			message = getString(R.string.lstr_boot_loading_local_photos_message);
    			break;
    		case 1:
    			message = getString(R.string.lstr_boot_loading_local_music_message);
    			break;
    		case 2:
    			message = getString(R.string.lstr_boot_loading_local_videos_message);
    			break;
    		case 3:
    			message = getString(R.string.lstr_boot_loading_facebook_message);
    			break;
    		case 4:
    			message = getString(R.string.lstr_boot_loading_picasa_message);
    			break;
    		case 5:
    			message = getString(R.string.lstr_boot_loading_online_videos_message);
    			break;
    		case 100:
    			message = getString(R.string.lstr_boot_starting_service_message);
    			break;
    		default:
    			message = getString(R.string.lstr_boot_initializing_message);
    			break;
    	}
    	
    	return message;
    }
    
    private boolean checkSDCard() {
    	// Only MEDIA_MOUNTED passes; read-only, shared or removed storage all count as missing.
    	boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	
    	if (result == false) {
        	dialog = new AlertDialog.Builder(this)
    	    .setTitle(getString(R.string.lstr_sdcard_error_dialog_title))
    	    .setMessage(getString(R.string.lstr_sdcard_error_dialog_message))
            .setPositiveButton(getString(R.string.lstr_button_retry_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Retry reruns the whole resume() chain from the network check onward.
                	resume();
                }
            }
        )
        .setNegativeButton(getString(R.string.lstr_button_cancel_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	shutdown();
                }
            }
        )
        .setCancelable(false)
        .show();
        	}
        
        return result; 
    }
    
    private boolean checkNetworkState() {
    	boolean result = true;
    	// Only NO_CONNECTION fails the check; any other connection type lets startup continue.
    	NetworkUtil.ConnectionType connetionType = NetworkUtil.getConnectionType();
        if (NetworkUtil.ConnectionType.NO_CONNECTION.equals(connetionType)) {
        	dialog = new AlertDialog.Builder(this)
    	    .setTitle(getString(R.string.lstr_noconnection_warning_title))
    	    .setMessage(getString(R.string.lstr_noconnection_warning_text))
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    shutdown();
                }
            }
        )
        .setCancelable(false)
        .show();
        	result = false;
        }
        
        return result; 
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == ACTIVITY_CODE_MAIN) {
    		// AUTO_SHUTDOWN means the child was finished by shutdown() itself, so the end-session
    		// report and a second shutdown are skipped.
    		if (resultCode != AUTO_SHUTDOWN) {
                sendEndSession();
                shutdown();
	    	}
    	}
    	if (requestCode == ACTIVITY_CODE_BUY_NOW) {
    		shutdown();
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shuts down the whole app instead of just finishing this activity; other keys return
        // false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shutdown();
            return true;
        }
        
        return false;
    }

    /**
     * Steps run in order: end the analytics session, stop any active remote player (ignoring
     * RemoteException), stop sharing, shut down the application, and finish every tracked activity
     * with AUTO_SHUTDOWN. Killing the process comes last so that every earlier step runs first.
     */
    private void shutdown() {
        FlurryAgent.onEndSession(this);
        
        /* stop Renderer if active */
        if (RemotePlayer.isActive())
        {
        	RemotePlayer player = RemotePlayer.getInstance();
        	try {
        		player.stop();
        	}
        	catch (RemoteException e)
        	{
        	}
        }
    	AmsManager.getInstance().stopSharing();
        AmsApplication.getApplication().shutdown();
       
        List<Activity> activities = NetworkStateReceiver.getInstance().getRunningActivities();
        if (activities != null) {
	        for (Iterator<Activity> iterator = activities.iterator(); iterator.hasNext();) {
	            Activity activity = iterator.next();
	            // AUTO_SHUTDOWN makes onActivityResult skip the end-session report and a repeat
	            // shutdown when these children return.
	            activity.setResult(AUTO_SHUTDOWN);
	            activity.finish();
	        }
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStart() {
    	super.onStart();
        // Pairs with FlurryAgent.onEndSession in shutdown.
        FlurryAgent.onStartSession(this, AmsApplication.getFlurryKey());
    }
	  
    @Override
    public void onDialogCanceled() {
        shutdown();
    }
    
    @Override
    public void onInnerDialogCanceled() {
        shutdown();
    }

    /**
     * Launched with ACTIVITY_CODE_MAIN, so its return ends the session and shuts down just as the
     * home screen does.
     */
    @Override
    public void startRemoteControl(Intent intent) {
        /* start remote control activity */
    	startActivityForResult(intent, ACTIVITY_CODE_MAIN);
    }
    
    /**
     * Runs on the UI thread via iHandler. It shows the notification and registers the network and
     * SD-card receivers. It then unregisters the service listener, so later onSharingStarted
     * callbacks no longer post events here. What opens next depends on sharedUri.
     */
    private void serverStartSucceeded() {
        /* show notification */
    	final AmsApplication application = AmsApplication.getApplication();
    	application.showNotification();
    	/* start receivers */
    	AmsManager.getInstance().registerNetworkStateReceiver();
    	AmsManager.getInstance().registerSDCardStateReceiver();
    	
    	unregisterSharingServerListener();
    	if (sharedUri == null) {
            /* activate home activity */
	    	Intent intent = null;
	    	// XLarge devices get the tablet home screen.
	    	if (AmsApplication.isXLarge()) {
	    		intent = new Intent(this, HomeActivityXLarge.class);
	    	} else {
	    		intent = new Intent(this, HomeActivity.class);
	    	}
	        startActivityForResult(intent, ACTIVITY_CODE_MAIN);
    	} else {
            try {
            	boolean usageLimit = false;
            	if (usageLimit && !widgetMode) {
            		showPurchaseDialog();
            	} else {
            		final ISharingService sharingService = application.getSharingService();
		            ControllerItem item = sharingService.createSingleItem(sharedUri, getIntent().getType());
		            if (item != null) {
		            	startController(item, 0, item.getParentID(), ACTIVITY_CODE_MAIN, false);
		            } else {
						Toast.makeText(this, "This content is not available for streaming", Toast.LENGTH_LONG).show();
						// Waiting 2 seconds on a separate thread lets the toast show before
						// shutdown kills the process.
						Thread t = new Thread() {
						    public void run() {
							try {sleep(2000);} catch (Exception e) {}
						    shutdown();
						    }
						};
						t.start();
		            }
            	}
            } catch (Exception ex) {
            	Log.w(TAG, "Error creating item.", ex);
            	// Posts the toast through runOnUiThread before starting the same 2-second delayed
            	// shutdown as the null-item case.
            	runOnUiThread(new Runnable() {
                    public void run() {
						Toast.makeText(MainActivity.this, "This content is not available for streaming", Toast.LENGTH_LONG).show();
                    }
                });
				Thread t = new Thread() {
				    public void run() {
					    try {sleep(2000);} catch (Exception e) {}
					    shutdown();
				    }
				};
				t.start();
            }
    	}
    }

    @Override
    public void amsEventReceived(int eventCode, Object data) {
	   	// Events from AmsManager go into the same handler as listener events; the code travels in
	   	// arg1 and the data object is dropped.
	   	Message message = Message.obtain(iHandler, AmsEvent.AMS_EVENT_MESSAGE_T, eventCode, -1);
	   	message.sendToTarget();
    }

    private void startServer() {
    	if (startingUp == false) {
    		startingUp = true;
		// On Wi-Fi, the IPv4 address packed into an int by WifiManager is passed to the service
		// before sharing starts; a RemoteException there is ignored.
		if (NetworkUtil.ConnectionType.WIFI.equals(NetworkUtil.getConnectionType())) {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			int ip = wifiManager.getConnectionInfo().getIpAddress();
			try {
				AmsApplication.getApplication().getSharingService().setServerIp(ip);
			} catch (RemoteException e) {}
		}
    	// The first argument is true only when no item was shared.
    	AmsManager.getInstance().startSharing(sharedUri == null, true);
    	}
    }
    
    /**
     * Reads two sources in order, extras first and then data, so a URI from the data replaces one
     * taken from the extras.
     */
    private void checkForSharedItem() {
    	/* case 1: item shared through intent extras */
    	if (getIntent().getExtras() != null) {
    		Bundle b = getIntent().getExtras();
    		
    		Uri newUri = null;
    		if (b.containsKey(Intent.EXTRA_STREAM)) {
				// EXTRA_STREAM is accepted as a String, which is parsed, or otherwise cast to Uri.
				Object o = b.get(Intent.EXTRA_STREAM);
				if (o instanceof String) {
					newUri = Uri.parse((String) o);
				}
				else {
					newUri = (Uri) o;
				}
			}
    		else if (b.containsKey(Intent.EXTRA_TEXT)) {
    			String url = b.getString(Intent.EXTRA_TEXT);
    			if (url != null && url.indexOf("youtube.com") != -1) {
    				if (url.startsWith("https")) {
    					url = "http"+url.substring(5);
    				}
    				newUri = Uri.parse(url);
    			}
    		}
    		
    		if (newUri != null) {
    			sharedUri = newUri;
    		}
    	}
    	
    	/* case 2: webapp or widget */
    	if (getIntent().getData() != null) {
    		Uri uri = getIntent().getData();
    		if (uri.toString().startsWith("http")) {
    			// http(s) links are resolved through their redirects first, so the final target is
    			// what gets inspected.
    			uri = HttpUtils.followRedirectsOf(uri);
    		}
    		if ("ims".equals(uri.getScheme())) {
    			if ("play".equals(uri.getHost())) {
    				widgetMode = true;
        			String srcUrl = uri.getQueryParameter("url");
        			if (srcUrl != null && srcUrl.length() > 7 && srcUrl.startsWith("http")) {
        				sharedUri = Uri.parse(srcUrl);
        			}
        			String cType = uri.getQueryParameter("ct");
        			if (cType != null && cType.length() > 0) {
        				// The ct parameter replaces the intent's MIME type, which createSingleItem
        				// later receives.
        				getIntent().setType(cType);
        			}
    			}
    		} else {
    			// The match on imediashare.tv is case-insensitive; any other URI is shared as it
    			// stands.
    			if (uri.toString().toLowerCase().indexOf("imediashare.tv") != -1) {
    				String srcUrl = uri.getQueryParameter("url");
        			if (srcUrl != null && srcUrl.length() > 7 && srcUrl.startsWith("http")) {
        				sharedUri = Uri.parse(srcUrl);
        			}
        			widgetMode = true;
    			} else {
    				sharedUri = uri;
    			}
    		}
    	}
    }
    
    private void registerSharingServerListener() {
		ISharingService sharingService = AmsApplication.getApplication().getSharingService();
		// With no bound service this does nothing; a RemoteException is only logged.
		if (sharingService != null) {
			try {
				sharingService.registerSharingListener(iSharingServiceListener);
			} catch (RemoteException e) {
				LogWrapper.e(TAG, " registerSharingServerListener failed with:" + e.getMessage());
			}
		}
    }
    
    private void unregisterSharingServerListener() {
		ISharingService sharingService = AmsApplication.getApplication().getSharingService();
		if (sharingService != null) {
			try {
				sharingService.unregisterSharingListener(iSharingServiceListener);
			} catch (RemoteException e) {
				LogWrapper.e(TAG, " unregisterSharingServerListener failed with:" + e.getMessage());
			}
		}
    }
    
    /**
     * Service callbacks arrive on binder threads, so each is turned into a message on iHandler
     * instead of touching the UI directly. equals is reduced to identity comparison.
     */
    private final ISharingServiceListener.Stub iSharingServiceListener = new SharingServiceListenerAdapter()
    {
		@Override
	    public void onSharingStarted()
	    	throws RemoteException
	    {
	    	sendAmsEventMessage(AmsEvent.SERVER_START_SUCCEEDED);
	    }
		
		@Override
	    public void onSharingStopped()
	    	throws RemoteException
	    {
	    	sendAmsEventMessage(AmsEvent.SERVER_STOP_SUCCEEDED);
	    }
	    
		@Override
		public void onSharingOperationFailed(int error)
	    	throws RemoteException
		{
			sendAmsErrorMessage(error);
		}
	    
		private void sendAmsEventMessage(int amsEventCode)
		{
	    	Message message = Message.obtain(iHandler, AmsEvent.AMS_EVENT_MESSAGE_T, amsEventCode, -1);
	    	message.sendToTarget();
		}
		
	    
		private void sendAmsErrorMessage(int errorNumber)
		{
	    	// A failure carries the SHARING_OPERATION_FAILED code in arg1 and the service's error
	    	// number in arg2.
	    	Message message = Message.obtain(iHandler, AmsEvent.AMS_EVENT_MESSAGE_T, AmsEvent.SHARING_OPERATION_FAILED, errorNumber);
	    	message.sendToTarget();
		}
		
	    /**
	     * Invoked when media server creation has been finished. 
	     */
		@Override
	    public void onMediaServerCreated()
	    	throws RemoteException
	    {
			sendAmsEventMessage(AmsEvent.EVENT_MEDIA_SERVER_CREATED);
	    }
		
		/**
		 * Equal only to this listener itself.
		 */
		@Override
		public boolean equals(Object o)
		{
			return o == this;
		}
		
		@Override
		public void onStartupProgressChange(int progress)
			throws RemoteException 
		{
	    	// Progress travels as AMS_PROGRESS_MESSAGE_T with the value in arg1; iHandler ignores
	    	// this message type.
	    	Message message = Message.obtain(iHandler, AmsEvent.AMS_PROGRESS_MESSAGE_T, progress, -1);
	    	message.sendToTarget();
		}
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
	
    /**
     * Builds an END_SESSION report with six item counts, indexes 0 to 5 of getItemsCount: local
     * photos, music and videos, then network photos, music and videos. If the counts fail, the
     * report is still sent without them; failures of the send itself are swallowed.
     */
    private void sendEndSession() {
    	try {
    		final AmsProperties sessionProperties = AmsProperties.getDefaultInstance();
    		sessionProperties.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.END_SESSION);
    		try {
				final ISharingService sharingService = AmsApplication.getApplication().getSharingService();
				int[] cnts = sharingService.getItemsCount();
				sessionProperties.setProperty(RemoteGateway.Parameter.LOCAL_PHOTOS, String.valueOf(cnts[0]));
				sessionProperties.setProperty(RemoteGateway.Parameter.LOCAL_MUSIC, String.valueOf(cnts[1]));
				sessionProperties.setProperty(RemoteGateway.Parameter.LOCAL_VIDEOS, String.valueOf(cnts[2]));
				sessionProperties.setProperty(RemoteGateway.Parameter.MY_NETWORK_PHOTOS, String.valueOf(cnts[3]));
				sessionProperties.setProperty(RemoteGateway.Parameter.MY_NETWORK_MUSIC, String.valueOf(cnts[4]));
				sessionProperties.setProperty(RemoteGateway.Parameter.MY_NETWORK_VIDEOS, String.valueOf(cnts[5]));
    		} catch (Exception ex) {
    			Log.w(TAG, "Failed to get items count. " + ex.getMessage(), ex);
    		}
    		RemoteGateway.send(sessionProperties);
    	} catch (Exception ex) {
    	}
    }
    
    private void showPurchaseDialog() {
    	dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.lstr_app_name))
			.setMessage(getString(R.string.lstr_go_premium_description))
			.setPositiveButton(getString(R.string.lstr_go_premium_title), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
  					String redirectUrl = "market://details?id=com.bianor.amspremium"; 
					try {
						// Redirects are turned off so that the Location header of the buy page can
						// be read as the store URL. If the header is absent, redirectUrl becomes
						// null and the app shuts down. If the request throws before the header is
						// read, the default market URL is kept.
						URL url = new URL("http://store-cache.example:8080/ims/buy.jsp?v="+AmsApplication.getVersion()+"&t="+AmsApplication.getApplicationId()+"&y=Android");
						HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
						urlConnection.setInstanceFollowRedirects(false);
						redirectUrl = urlConnection.getHeaderField("Location");
						IOUtils.readStream(urlConnection.getInputStream());
					} catch (Exception e) {
						Log.w(TAG, "Failed to get market url", e);
					}
					if (redirectUrl == null || "".equals(redirectUrl)) {
						shutdown();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
						// Opened with ACTIVITY_CODE_BUY_NOW, so returning from the store shuts the
						// app down.
						startActivityForResult(intent, ACTIVITY_CODE_BUY_NOW);
					}
    			}
    		}
		)
		.setNegativeButton(getString(R.string.lstr_button_cancel_title), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				shutdown();
    			}
    		}
		)
		.setCancelable(false)
		.show();    	
    }
    
}
