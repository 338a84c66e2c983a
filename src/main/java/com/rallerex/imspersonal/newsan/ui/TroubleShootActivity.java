/*
 * Guides the user through troubleshooting as a small state machine. Each state number is also the
 * ViewFlipper child index: 0 no wifi, 1 no devices, 2 devices found, 3 support. While the activity
 * is resumed, a background thread posts updateStates to the UI thread every REFRESH_RATE
 * milliseconds. Each pass reads wifi connectivity and the sharing service's renderers, lets the
 * current state's handler choose the next state through setCurrentState, and flips the view when
 * the state changed. Tapping a listed device returns its UDN as the result; the support path opens
 * ContactSupportActivity.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.ui.view.UserGuideDevicesAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity responsible for showing  the 
 * troubleshooting states.
 * 
 *
 */
public class TroubleShootActivity extends Activity implements AdapterView.OnItemClickListener {
	
	/** The initial previous state, before any screen has been shown.
	 */
	private static final int STATE_STARTING = -1;
	
	/** The state when the wifi network is not connected.
	 */
	private static final int STATE_NO_WIFI =0;
	
	/** The state when no devices are found.
	 */
	private static final int STATE_NO_DEVICES =1;
	
	/** The state when there are devices found.
	 *   
	 */
	private static final int STATE_DEVICES_FOUND = 2;
    
    /** 
     * The state for showing the support screen
     */
	private static final int STATE_SUPPORT = 3;
    
	/**
	 * Shared by the UI thread and the refresh thread, so it is volatile; stopThreadLoop clears it
	 * to end the loop.
	 */
	private volatile boolean isRunning = true;
	
	/*
	 *  The current state and previous state of the 
	 *  app.
	 */
    private int 	currentState = STATE_NO_DEVICES;
    /**
     * Starts different from currentState, so the first updateStates pass always sets the flipper
     * to whichever state that pass ends on.
     */
    private int 	prevState = STATE_STARTING;
    
    private volatile boolean isWifiConnected=false; 
    
    /**
     * Holds the last renderer array fetched by updateStates; it is replaced by an empty array when
     * the service call throws.
     */
    private ParcelableDevice[] devices=null;
    
    /**
     * A copy of devices that backs the list adapter, so positions in onItemClick index into it.
     */
    private List<ParcelableDevice> renderers=null;
    
    /**
     *  The wifi connection manager used to 
     *  monitor the wifi status  
     */
    private ConnectivityManager connManager;
    
    /*
     * The wifi network info object
     */
    private NetworkInfo wifi;
    
    
    /**
     * Set only by the wifi checkbox, and dismissed and cleared on any state change or in
     * onDestroy.
     */
    private ProgressDialog progress;
    
    private ViewFlipper flipper;    
    
    private Thread thread;
    /**
     * Time between refresh passes in milliseconds, which is two seconds.
     */
    private static final int REFRESH_RATE = 2000; 
    
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trouble_shoot_activity);
        flipper = (ViewFlipper)findViewById(R.id.trouble_shoot_flipper);
        flipper.setInAnimation(this, R.anim.view_transition_in_left);
        flipper.setOutAnimation(this, R.anim.view_transition_out_left);       
        

        final Typeface font = 
            	Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        if (font != null) {
        	((TextView)findViewById(R.id.close_textview)).setTypeface(font);
        	((TextView)findViewById(R.id.screen1_title)).setTypeface(font);
        	((TextView)findViewById(R.id.screen2_title)).setTypeface(font);
        	((TextView)findViewById(R.id.screen3_title)).setTypeface(font);
        	((TextView)findViewById(R.id.screen4_title)).setTypeface(font);
        	((TextView)findViewById(R.id.wifi_textview)).setTypeface(font);
        }        
        
		((TextView)findViewById(R.id.screen2_text)).setText(Html.fromHtml(getString(R.string.lstr_troubleshooting_screen2_text)));
		((TextView)findViewById(R.id.screen4_text)).setText(Html.fromHtml(getString(R.string.lstr_troubleshooting_screen4_text)));
		
		// One listener is shared by every close view; it vibrates for 30 ms and then finishes the
		// activity.
		final View.OnClickListener closeListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Vibrator vibrator = (Vibrator)
					getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(30);
				TroubleShootActivity.this.finish();
				
			}
		};
		findViewById(R.id.close_textview).setOnClickListener(closeListener);
		// The three extra close views are wired only on extra-large screens, where the layout is
		// expected to have them.
		if (AmsApplication.isXLarge()) {
			findViewById(R.id.close2_textview).setOnClickListener(closeListener);
			findViewById(R.id.close3_textview).setOnClickListener(closeListener);
			findViewById(R.id.close4_textview).setOnClickListener(closeListener);
			if (font != null) {
	        	((TextView)findViewById(R.id.close2_textview)).setTypeface(font);
	        	((TextView)findViewById(R.id.close3_textview)).setTypeface(font);
	        	((TextView)findViewById(R.id.close4_textview)).setTypeface(font);
	        }
		}
		
		findViewById(R.id.show_support_screen).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {				
				// Relies on devices having been set by the updateStates call at the end of
				// onCreate. The support screen opens only when no renderer is known.
				if (devices.length == 0) {
					setCurrentState(STATE_SUPPORT);
					updateStates();
				}
			}
		});
		
		findViewById(R.id.wifi_checkbox).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				final WifiManager wifiManager = (WifiManager) 
					getSystemService(Context.WIFI_SERVICE);
				// Only turns wifi on; the dialog is dismissed on the next state change in
				// setCurrentState, by the user since it is cancelable, or with the screen.
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
					progress  = ProgressDialog.show(TroubleShootActivity.this,"", getString(R.string.lstr_please_wait_message), true,true);
				}
				
			}
		});
		
		findViewById(R.id.contact_support).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				sendSupportTicket();
				
			}
		});
		
		// Each progress wheel gets a black multiply filter on its indeterminate drawable; any
		// wheel missing from the layout is skipped.
		ProgressBar pb = (ProgressBar)findViewById(R.id.progress_wheel);
		if (pb != null) {
			pb.getIndeterminateDrawable().setColorFilter(
					Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
		}
		pb = (ProgressBar)findViewById(R.id.progress_wheel_1);
		if (pb != null) {
			pb.getIndeterminateDrawable().setColorFilter(
					Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
		}
		pb = (ProgressBar)findViewById(R.id.progress_wheel_2);
		if (pb != null) {
			pb.getIndeterminateDrawable().setColorFilter(
					Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
		}
		
		// One pass runs at once, so the first screen is chosen before onResume starts the refresh
		// loop.
		updateStates();
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
	protected void onResume(){
    	super.onResume();
    	startThreadLoop();
    }


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
	protected void onPause(){
    	super.onPause();
    	// The join blocks the UI thread until the refresh thread wakes from its sleep and sees
    	// isRunning false, which can take up to REFRESH_RATE.
    	stopThreadLoop();
    }

    @Override
	protected void onDestroy(){
    	super.onDestroy();
    	// A wifi progress dialog still up goes with the screen.
		if ((progress != null) && (progress.isShowing())) {
			progress.dismiss();
        	progress = null;
        }
    }

   

	/**
	 * Do state specific transition tasks.
	 * @param newState - the new state.
	 */
	private void setCurrentState(final int newState) {
		// Storing the old state makes currentState differ from prevState, and that difference
		// tells updateStates to flip the view.
		prevState = currentState;
		currentState = newState;
		
		if ((progress != null) && (progress.isShowing())) {
			progress.dismiss();
        	progress = null;
        }
	}



	/**
	 * Function to handle the state transitions.
	 * Called periodically from the refresh loop.
	 */
	private void updateStates() {
		// Wifi status is read fresh on each pass, before any handler checks isWifiConnected.
		connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		isWifiConnected = wifi.isConnected();
		
		// Outside the no-wifi screen the checkbox is reset on every pass, so it shows unchecked
		// when that screen comes back.
		if (currentState != STATE_NO_WIFI) {
			((CheckBox)findViewById(R.id.wifi_checkbox)).setChecked(false);
		}
		
		try {
			// Any failure in reaching the sharing service gives an empty array, which the handlers
			// treat as no devices.
			devices=AmsApplication.getApplication().getSharingService().getRenderers();
		} 
		catch (final Exception e) {
			devices = new ParcelableDevice[0];
		}
		
        switch (currentState) {
        case STATE_NO_WIFI: {
            /*
             * Once the wifi is connected, move on to the
             * no devices or devices found state.
             */
        	handleNoWifiState();
        	break;
        }
        case STATE_NO_DEVICES:
        {
        	 handleNoDevicesState();
        	 break;
        }
        case STATE_DEVICES_FOUND:
        {
        	handleDevicesFoundState();
        	break;
        }
        case STATE_SUPPORT:
        {
        	 handleSupportState();
        	 break;
        }
        default:
        {
        	break;
        }

        }
        
        // Handlers may change the state during the pass, but the flip happens once, to the state
        // the pass ends on.
        if (currentState != prevState) {
        	prevState = currentState;
        	flipper.setDisplayedChild(currentState);
        }
	}


	/**
	 * Stays on the no-wifi screen until wifi connects, then chooses by device count: zero gives
	 * state 1 and any other count gives state 2.
	 */
	private void handleNoWifiState() {
		if (isWifiConnected) {
			if (devices.length == 0) {
				setCurrentState(STATE_NO_DEVICES);
			}
			else {
				setCurrentState(STATE_DEVICES_FOUND);
			}
		}
	}


	/**
	 * When devices are present, the found state is entered and its list filled in this same pass
	 * rather than on the next one.
	 */
	private void handleNoDevicesState() {
		if (!isWifiConnected) {
			setCurrentState(STATE_NO_WIFI);
		}
		if ((devices != null) && (devices.length > 0)) {
			setCurrentState(STATE_DEVICES_FOUND);
			handleDevicesFoundState();
		}
	}


	/**
	 * The renderer list and its adapter are rebuilt on every pass in this state, so an added or
	 * dropped device shows within one refresh.
	 */
	private void handleDevicesFoundState() {
		if (!isWifiConnected) {
			setCurrentState(STATE_NO_WIFI);
		}
		else {
			if ((devices != null) && (devices.length == 0)) {
				setCurrentState(STATE_NO_DEVICES);
			} else {
				if (renderers !=null) {
					renderers.clear();
					renderers=null;
				}
				
				renderers= new ArrayList<ParcelableDevice>(devices.length);
				
				for (final ParcelableDevice device:devices) 
				{
					renderers.add(device);
				}
				
				final ListView renderersListView = (ListView) findViewById(R.id.renderers);
				
				if(renderersListView != null)
				{				
					renderersListView.setAdapter(new UserGuideDevicesAdapter(TroubleShootActivity.this, renderers));
					renderersListView.setOnItemClickListener(TroubleShootActivity.this);				
				}
				

			}
		}
	}


	/**
	 * Leaves the support screen for no-wifi when wifi drops, or for the device list once a
	 * renderer appears; otherwise it stays.
	 */
	private void handleSupportState() {
		if (!isWifiConnected) {
			setCurrentState(STATE_NO_WIFI);
		}
		else {

			if ((devices != null) && (devices.length > 0)) {
				setCurrentState(STATE_DEVICES_FOUND);
			}
		}
	}
    
    /**
     * Opens the contact support screen.
     */
	private void sendSupportTicket() {	
		// launching the contact support activity.
		startActivity(new Intent(TroubleShootActivity.this, ContactSupportActivity.class));
		// Finishing here means backing out of the support screen does not return to
		// troubleshooting.
		finish();	

	}
	
	
	/**
	 * This is actually a Timer loop for the thread started in onresume.
	 */
	private void startThreadLoop() {
		
		isRunning = true;
		
		// The background thread only sleeps and posts. updateStates itself always runs on the UI
		// thread, because it touches views.
		thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						while(isRunning){
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									updateStates();
								}
							});
		
		
							try {
								Thread.sleep(REFRESH_RATE);
							} catch (final InterruptedException e) {
								// restore the interrupt flag
								Thread.currentThread().interrupt();
								
							}
						}
					}
				});
		thread.start();		
	}
	
	private void stopThreadLoop() {
		isRunning = false;
		if (thread != null) {
	    	try {
				thread.join();
			} catch (final InterruptedException e) {
			}
		thread = null;
		}
	}
	
	@Override
	public void onItemClick(final AdapterView<?> list, final View arg1,
			final int position, final long id) {
		if(list.getId() == R.id.renderers){
			// The position maps into renderers, the list given to this view's adapter.
			final ParcelableDevice dev = renderers.get(position);
			// An entry whose UDN is the string "-2" is ignored; any other device returns its UDN
			// in the deviceUDN extra and closes the screen.
			if(!dev.getUdn().equals(String.valueOf(-2))) {
			final Intent data = new Intent();
			data.putExtra("com.rallerex.imspersonal.newsan.deviceUDN",dev.getUdn());
			setResult(Activity.RESULT_OK, data);
			finish();
			}
		}
	}
}
