/*
 * Base activity for the app's screens. It sets orientation (landscape on extra-large screens,
 * portrait elsewhere except PlayerActivity) and reports start and stop to analytics. It also keeps
 * a now-playing button current: onResume starts a thread that polls the remote player and updates
 * the button on the UI thread, and onPause interrupts that thread. Player screens start through
 * updateNowPlaying, startController and resumeController, which choose the player activity by
 * screen size.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.player.PlayerActivity;
import com.rallerex.imspersonal.newsan.player.RemotePlayer;
import com.rallerex.imspersonal.newsan.ui.view.MarqueeViewSingle;
import com.rallerex.imspersonal.newsan.ui.xlarge.PlayerControllerActivityXLarge;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.flurry.android.FlurryAgent;
import com.urbanairship.UAirship;

public abstract class AmsActivity extends Activity {

	/**
	 * Starts at -1 so the first getNextBigArtwork call returns index 0.
	 */
	private static int currentIndex = -1;
	private static int resId[] = {R.drawable.artwork01,
	                              R.drawable.artwork02,
	                              R.drawable.artwork03,
	                              R.drawable.artwork04,
	                              R.drawable.artwork05};
	private Thread nowPlayingMonitor;
	
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (AmsApplication.isXLarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (!this.getClass().equals(PlayerActivity.class)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		handler = new Handler();		
	}

	@Override
	protected void onStart() {
		super.onStart();
		UAirship.shared().getAnalytics().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		UAirship.shared().getAnalytics().activityStopped(this);
	}
	
	/**
	 * Subclasses call this after their layout is set; a tap resumes the player with requestCode
	 * -1, that is, with startActivity.
	 */
	protected void initNowPlayingButton() {
		if (findViewById(R.id.now_playing) != null) {
			findViewById(R.id.now_playing).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							resumeController(-1);
						}
					});
		}
	}

	protected void onResume() {
		super.onResume();
		// The transition timer started in onPause is stopped here, so it runs only between one
		// screen pausing and the next resuming.
		AmsApplication.getApplication().stopActivityTransitionTimer();
		if (findViewById(R.id.now_playing) != null) {
			if (RemotePlayer.isActive()) {
				if (AmsApplication.isXLarge()) {
					Button button = (Button)findViewById(R.id.now_playing);
					button.setVisibility(View.VISIBLE);					
				} else {
					MarqueeViewSingle button = (MarqueeViewSingle) findViewById(R.id.now_playing);
					// Index 0 is the position and index 1 the duration; the time suffix appears
					// only when both are positive.
					int state[] = RemotePlayer.getLastPosition();
					int pos = state[0];
					int dur = state[1];
					
					StringBuilder sSource = new StringBuilder(RemotePlayer.getNowPlayingTitle());
					if (pos > 0 && dur > 0) {
						sSource.append(" (" + Duration.format(pos, false) + "/" + Duration.format(dur, false)+ ")");
					}
						
					button.setText(sSource.toString());
					button.setVisibility(View.VISIBLE);
					button.startMarquee(RemotePlayer.getNowPlayingTitle());
				}
				
				// A new monitor is created on every resume while the player is active; it polls
				// every 500 ms until the player stops.
				nowPlayingMonitor = new Thread() {
					public void run() {
						while (RemotePlayer.isActive()) {
							int state[] = RemotePlayer.getLastPosition();
							int pos = state[0];
							int dur = state[1];
							if (pos > 0 && dur > 0) {
								final String time = " ("+ Duration.format(pos, false) + "/"
										+ Duration.format(dur, false) + ")";
								runOnUiThread(new Runnable() {
									public void run() {
										if (AmsApplication.isXLarge()) {
											Button button = (Button) findViewById(R.id.now_playing);										
											button.setText(getString(R.string.lstr_now_playing_button) + time);
										} else {
											MarqueeViewSingle button = (MarqueeViewSingle) findViewById(R.id.now_playing);
											// On small screens the UI runnable reads the position
											// again instead of using the captured time, and shows
											// it after the title.
											int state[] = RemotePlayer.getLastPosition();
											int pos = state[0];
											int dur = state[1];

											StringBuilder sSource = new StringBuilder(RemotePlayer.getNowPlayingTitle());
											if (pos > 0 && dur > 0) {
												sSource.append(" (" + Duration.format(pos, false) + "/" + Duration.format(dur, false)+ ")");
											}

											button.setText(sSource.toString());
										}
									}
								});
							}
							try {								
								// An interrupt from onPause ends the thread here without hiding
								// the button.
								Thread.sleep(500);
							} catch(Exception e) {
								// interrupted while paused: leave the button as it is
								return;
							}
						}
						// Reached only when the player stops being active, so the button is
						// hidden.
						runOnUiThread(new Runnable() {
							public void run() {
								if (AmsApplication.isXLarge()) {
									Button button = (Button)findViewById(R.id.now_playing);
									hideButton(button);
								} else {
									MarqueeViewSingle button = (MarqueeViewSingle)findViewById(R.id.now_playing);
									button.stopMarquee(false);
									hideButton(button);
								}
							}
						});
					}
				};
				nowPlayingMonitor.start();				
			} else {
				hideButton(findViewById(R.id.now_playing));
			}
		}
	}	
	
	/**
	 * On extra-large screens, Home, RemoteSelectorV2 and Selector keep the button's space with
	 * INVISIBLE; elsewhere GONE removes it from the layout.
	 */
	private void hideButton(View v) {
		if (((this instanceof HomeActivity) || (this instanceof RemoteSelectorV2) || (this instanceof Selector)) && AmsApplication.isXLarge()) {
			v.setVisibility(View.INVISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	protected void onPause() {
		super.onPause();
		if (nowPlayingMonitor != null) {
			nowPlayingMonitor.interrupt();
		}
		if (!AmsApplication.isXLarge() && findViewById(R.id.now_playing) != null) {
			if (RemotePlayer.isActive()) {
				MarqueeViewSingle button = (MarqueeViewSingle) findViewById(R.id.now_playing);
				// The marquee is stopped only on small screens while playback is active.
				button.stopMarquee(true);
			}
		}
		AmsApplication.getApplication().startActivityTransitionTimer();
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Static and synchronized, so all screens share one rotation through the five artworks: 0, 1,
	 * 2, 3, 4, then 0 again.
	 */
	public static synchronized int getNextBigArtwork() {
		if (++currentIndex > 4) {
			currentIndex = 0;
		}
		return resId[currentIndex];
	}

    public void onDialogCanceled(){

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	public void startRemoteControl(Intent intent){
		startActivity(intent);
	}

	public void onInnerDialogCanceled(){


	}
	
	public void updateNowPlaying(ControllerItem item, int position, String parent, boolean startController) {
		updateNowPlaying(item, position, parent, startController, false);
	}

	/**
	 * A non-null parent overrides the item's own parent ID. If the sharing service call fails, the
	 * error is logged and containerId stays empty, but the controller still starts.
	 */
	public void updateNowPlaying(ControllerItem item, int position, String parent, boolean startController, boolean myPhone) {		
		String containerId = "";
		try {
			String parentId="";
			if (parent != null)
				parentId = parent;
			else
				parentId = item.getParentID();
			containerId = AmsApplication.getApplication().getSharingService().updateNowPlaying(item.getNodeId(), item.getMediaType(), item.getSourceType(), parentId);
		} catch(Exception e) {
			Log.w("IMS:" + getClass().getSimpleName(), "Unable to update 'Now playing' list.", e);
		}
		if (startController)
			startController(item, position, containerId, myPhone);		
	}
	
	private void startController(ControllerItem item, int position, String containerId, boolean myPhone) {
		startController(item, position, containerId, -1, myPhone);
	}

	/**
	 * requestCode -1 starts the player without expecting a result; any other value uses
	 * startActivityForResult. Player state is cleared before the new item's extras are sent.
	 */
	protected void startController(ControllerItem item, int position, String containerId, int requestCode, boolean myPhone) {
		PlayerActivity.clearState();
		
		Intent intent;
		if (AmsApplication.isXLarge()) {
			intent = new Intent(this, PlayerControllerActivityXLarge.class);								
		} else {
			intent = new Intent(this,
					PlayerActivity.class);				
		}
		
		intent.putExtra("com.rallerex.imspersonal.newsan.itemId",
				item.getNodeId());		
		
		intent.putExtra("com.rallerex.imspersonal.newsan.myPhone", myPhone);

		intent.putExtra("com.rallerex.imspersonal.newsan.itemPosition", position);
		intent.putExtra("com.rallerex.imspersonal.newsan.containerId", containerId);
		FlurryAgent.logEvent("Show Player View", true);
		if (requestCode == -1) startActivity(intent);
		else startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Only the resume flag is sent, so the player continues its current item rather than loading a
	 * new one.
	 */
	private void resumeController(int requestCode) {
		Intent intent;
		if (AmsApplication.isXLarge()) {
			intent = new Intent(this, PlayerControllerActivityXLarge.class);
			
		} else {
			intent = new Intent(this,
					PlayerActivity.class);				
		}
		
		intent.putExtra("com.rallerex.imspersonal.newsan.resumeController", true);

		FlurryAgent.logEvent("Show Player View", true);
		if (requestCode == -1) startActivity(intent);
		else startActivityForResult(intent, requestCode);
	}
	
	
}
