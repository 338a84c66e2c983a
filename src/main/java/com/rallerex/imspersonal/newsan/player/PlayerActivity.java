/*
 * Plays a gallery of media items either on the phone (LocalPlayer) or on a chosen remote renderer
 * (RemotePlayer), showing a seek bar, title, shuffle/repeat controls and a renderer selector
 * around the video surface. onCreate builds the UI from items fetched from the sharing service;
 * onResume then either reattaches to a remote player that is still running or calls startPlaying,
 * which picks a player for the selected device, attaches an EventDispatcher and starts a
 * PlayAsyncTask that may play an ad first. Player events come back through the on...Event
 * handlers, which hop to the UI thread; finishing events drive playNext, at once for local
 * playback and through a countdown thread for remote playback. Mode, position, category and index
 * survive between instances in the static savedState bundle, which savePlayerState writes and the
 * end of onResume clears. finishHim closes the screen, deciding whether a remote player stops or
 * keeps running in the background.
 */
package com.rallerex.imspersonal.newsan.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.MainActivity;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.facebook.FacebookUtil;
import com.rallerex.imspersonal.newsan.player.Player.State;
import com.rallerex.imspersonal.newsan.player.event.ErrorEvent;
import com.rallerex.imspersonal.newsan.player.event.EventDispatcher;
import com.rallerex.imspersonal.newsan.player.event.ExitEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackFinishingEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackPositionEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackStartingEvent;
import com.rallerex.imspersonal.newsan.player.event.PlayerEvent;
import com.rallerex.imspersonal.newsan.player.event.PlayerEventHandler;
import com.rallerex.imspersonal.newsan.player.event.StateChangeEvent;
import com.rallerex.imspersonal.newsan.player.event.VolumeChangeEvent;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.service.ISharingServiceListener;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.ui.SharingServiceListenerAdapter;
import com.rallerex.imspersonal.newsan.ui.VideoItemsGalleryAdapter;
import com.rallerex.imspersonal.newsan.ui.view.DeviceSelector;
import com.rallerex.imspersonal.newsan.ui.view.RenderersAdapter;
import com.rallerex.imspersonal.newsan.upnp.av.controller.AdItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.CommonUtil;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.rallerex.imspersonal.newsan.util.ShareUtils;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PlayerActivity extends DeviceSelectorActivity implements OnClickListener, OnItemClickListener, OnItemSelectedListener, VolumeControl, SurfaceHolder.Callback, OnSeekBarChangeListener, PlayerEventHandler {
	private static final String TAG = "PlayerActivity";
	/**
	 * Page size for getVideoItems: a category holding more than this many items is fetched in
	 * ranges of this size instead of with a single call.
	 */
	private static final int VIDEOS_CHUNK_SIZE = 20;
	/**
	 * Preference keys set to true once the matching first-use overlay (audio, image, or anything
	 * else) has been dismissed; showOverlay reads them and onDismissOverlay writes them.
	 */
	public static final String IS_OVERLAY_MUSIC_CONSUMED = "IS_OVERLAY_MUSIC_CONSUMED";
	public static final String IS_OVERLAY_PHOTOS_CONSUMED = "IS_OVERLAY_PHOTOS_CONSUMED";
	public static final String IS_OVERLAY_REMOTE_VIDEO_CONSUMED = "IS_OVERLAY_REMOTE_VIDEO_CONSUMED";

	/**
	 * User Idle Interval in milliseconds
	 */
	private static final long USER_IDLE_INTERVAL = 3000L;

	private Toast toast;
	private SeekBar timeline;
	/**
	 * Elapsed-realtime of the last user action, used by the idle check in onPlaybackPositionEvent;
	 * clearPanels sets it to 0, which turns the auto-hide off until the next action records a new
	 * time.
	 */
	long lastActionTime = 0;
	private Gallery gallery;
	private String categoryName;
	/**
	 * Set on the UI thread when a drag starts and cleared by the seek thread after the seek call
	 * returns; while it is true, position events from the player are dropped so they do not move
	 * the thumb under the finger.
	 */
	private volatile boolean isSeeking = false;
	/**
	 * Gallery position of the item the player is working on; it can differ from the gallery's
	 * selected position while the user scrolls, and several handlers compare the two before
	 * touching the play icon or seek bar.
	 */
	private int currentPlayingIndex;
	private ImageView playIcon;

	private WakeLock wakeLock;

	/**
	 * Countdown thread that waits out the remaining time of a remote item before calling playNext;
	 * finishHim and newer finishing events interrupt it.
	 */
	private Thread nextPlaybackTask;
	/**
	 * LocalPlayer or RemotePlayer in use; null between players, after onPause has released a local
	 * player, and after finishHim.
	 */
	private Player currentPlayer;
	private AlertDialog errorDialog;
	/**
	 * Shown and hidden only through the synchronized showProgress and hideProgress, so at most one
	 * dialog is referenced at a time.
	 */
	private volatile ProgressDialog progressDialog;

	/**
	 * Static so it outlives this activity instance; savePlayerState fills it, onResume, initUI,
	 * getVideoItems and startPlaying read it, and the end of onResume or clearState discards it.
	 */
	private static Bundle savedState;

	private Dialog overlayDialog;

	private UIHelper uiHelper;

	/**
	 * Last state event handled, kept so an event equal to it is ignored by onStateChangeEvent.
	 */
	private StateChangeEvent lastStateChangeEvent;

	enum ShuffleMode {
		OFF,
		ON
	}

	/**
	 * toggleRepeat cycles OFF, ALL, TRACK and back to OFF; playNext wraps around the gallery for
	 * ALL and replays the same index for TRACK.
	 */
	enum RepeatMode {
		OFF,
		ALL,
		TRACK
	}

	private ShuffleMode shuffleMode = ShuffleMode.OFF;
	private RepeatMode repeatMode = RepeatMode.OFF;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and before initUI inflates the layout, otherwise
		// the full-screen no-title style would not apply to the views.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		super.onCreate(savedInstanceState);

		// Must run first: gallery, timeline, playIcon and uiHelper are created here and used by
		// every later step, including the onResume that follows.
		initUI();
		initAds(getResources().getConfiguration().orientation);
		PowerManager powerManager = (PowerManager) AmsApplication.getContext().getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, while the player is shown; released in onPause and finishHim
		// and taken again in onResume.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PlayerActivity");
		wakeLock.acquire();

		// register sharing service
		ISharingService sharingService = AmsApplication.getApplication().getSharingService();
		if (sharingService != null) {
			try {
				// Registers the listener at the end of this class, which closes the player when
				// the current media server disappears; finishHim and a finishing onPause
				// unregister it.
				sharingService.registerSharingListener(listener);
			} catch (RemoteException e) {
				// should not occur
			}
		}

		FlurryAgent.onPageView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause released the lock, so it is taken again on every return to the foreground.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		// Restores modes and category stored by savePlayerState in an earlier instance or before a
		// pause.
		if (savedState != null) {
			shuffleMode = (ShuffleMode) savedState.getSerializable("shuffle");
			repeatMode = (RepeatMode) savedState.getSerializable("repeat");
			categoryName = savedState.getString("categoryName");
		}

		// Realigns the gallery with the item actually being played, which may have changed while
		// the activity was paused.
		if (this.currentPlayingIndex != gallery.getSelectedItemPosition()) {
			gallery.setSelection(this.currentPlayingIndex);
		}

		if (getIntent().getBooleanExtra("com.rallerex.imspersonal.newsan.myPhone", false)) {
			// The my-phone extra forces playback on this device, replacing whatever device the
			// selector held.
			selectedDevice = deviceSelector.getDeviceById(DeviceSelector.MY_PHONE);
			selectedDevice.isSelected = true;
		}

		ControllerItem playerSelectedItem = getItem();

		// With no device chosen, or the phone chosen for an M3U8 stream or a photo, nothing starts
		// here and the device panel is toggled instead so the user can pick a renderer.
		if ((selectedDevice == null) || ((selectedDevice != null) && (selectedDevice.id == DeviceSelector.MY_PHONE) && (playerSelectedItem != null) && ((playerSelectedItem.isM3U8()) || (playerSelectedItem.isPhoto())))) {
			toggleDevicePanel(false);
		} else if (getIntent().getBooleanExtra("com.rallerex.imspersonal.newsan.resumeController", false) || RemotePlayer.isActive()) {
			// Resuming a controller, or a remote player still active in the background: the player
			// held by the updater thread is reused, given a new dispatcher for this activity,
			// brought to the foreground and its pending queue cleared; seeking stays disabled
			// while an ad plays.
			currentPlayer = RemotePlayer.remotePlayUpdaterThread.getCurrentRemotePlayer();
			currentPlayer.addObserver(new EventDispatcher(this));
			((RemotePlayer) currentPlayer).activate();
			((RemotePlayer) currentPlayer).setMode(RemotePlayer.PlayerMode.FOREGROUND);
			((RemotePlayer) currentPlayer).setMediaItemQueue(null);
			uiHelper.displayAdsOnScreen(true);
			if (!currentPlayer.isAdPlaying()) {
				timeline.setEnabled(true);
			}
		} else {
			// Fresh start; startPlaying reads vid_pos from savedState, which is why savedState is
			// only cleared after this branch.
			startPlaying();
		}
		// Consuming savedState here means a later resume without a new save starts from defaults
		// rather than stale values.
		if (savedState != null) {
			savedState.clear();
			savedState = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The state is saved before the local player is stopped so vid_pos holds the real position
		// rather than the position after stop.
		if (currentPlayer != null) {
			savePlayerState();
			if (currentPlayer instanceof LocalPlayer) {
				currentPlayer.saveState();
			}
		}
		// Local playback never survives a pause: the player is stopped and released, and a later
		// resume builds a new one through startPlaying, seeking to the saved position.
		if (currentPlayer instanceof LocalPlayer) {
			try {
				currentPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
			currentPlayer.release();
			currentPlayer = null;
		}

		hideProgress();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Only a finishing activity drops the service listener and a remote player; a remote
		// player that is merely paused keeps running.
		if (isFinishing()) {
			// unregister sharing service
			ISharingService sharingService = AmsApplication.getApplication().getSharingService();
			if (sharingService != null) {
				try {
					sharingService.unregisterSharingListener(listener);
				} catch (RemoteException e) {
					// should not occur
				}
			}
			// Local players were already released above, so only a remote player can still be set
			// here.
			if (currentPlayer instanceof RemotePlayer) {
				currentPlayer.release();
				currentPlayer = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == AmsConstants.RequestCodes.PLAY_ON_MY_PHONE) {
			// Whatever result the phone player returns, this screen closes without keeping the
			// remote updater running.
			finishHim(true, false);
		} else if (requestCode == AmsConstants.RequestCodes.TROUBLESHOOTING_GUIDE && resultCode == RESULT_OK && data.hasExtra("com.rallerex.imspersonal.newsan.deviceUDN")) {
			// device selected on the troubleshooting screen
			savedState = null;
			// A renderer chosen on the troubleshooting screen is found by UDN in the renderer list
			// and clicked programmatically, so selection runs through the same path as a user tap;
			// savedState is dropped first so the new device starts without old position or modes.
			ListView deviceList = (ListView) findViewById(R.id.renderers);
			String selectedUdn = data.getStringExtra("com.rallerex.imspersonal.newsan.deviceUDN");
			RenderersAdapter adapter = (RenderersAdapter) deviceList.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				IconedListItem listItem = (IconedListItem) adapter.getItem(i);
				if (selectedUdn.equals(listItem.udn)) {
					deviceList.performItemClick(null, i, 0);
					break;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true tells the framework the key was handled; false lets the default handling
		// run.
		boolean result = true;
		lastActionTime = SystemClock.elapsedRealtime();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// With local playback the volume keys are not consumed, leaving the phone's own volume
			// handling to act; for a remote player each press changes the remote volume by one
			// step.
			if (currentPlayer instanceof LocalPlayer) {
				result = false;
			} else {
				volumeUp(1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (currentPlayer instanceof LocalPlayer) {
				result = false;
			} else {
				volumeDown(1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back in landscape during local playback with the panels showing only hides the
			// panels; any other Back closes the screen.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && findViewById(R.id.top_panel) != null && currentPlayer instanceof LocalPlayer && findViewById(R.id.top_panel).getVisibility() == View.VISIBLE && currentPlayer.isPlaying()) {
				clearPanels();
			} else {
				// keepUpdater is true only when a remote player is playing, so remote playback and
				// its update thread carry on after the screen closes; otherwise the updater thread
				// is stopped.
				finishHim(true, (currentPlayer != null && currentPlayer instanceof RemotePlayer) ? currentPlayer.isPlaying() : false);
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void deviceSelected(IconedListItem remoteDevice) {
		startPlaying();
	}

	@Override
	protected ControllerItem getItem() {
		// Returns the gallery's selected item, which is not necessarily the item at
		// currentPlayingIndex.
		return (ControllerItem) gallery.getSelectedItem();
	}

	/**
	 * Drops the saved state and stops the remote update thread, so the next PlayerActivity starts
	 * without restored settings or a background remote player to reattach to.
	 */
	public static void clearState() {
		savedState = null;
		if (RemotePlayer.remotePlayUpdaterThread != null) {
			RemotePlayer.remotePlayUpdaterThread.interrupt();
			RemotePlayer.remotePlayUpdaterThread = null;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);

		// Only taps on the thumbnail gallery with a live player act here; other lists are left to
		// the superclass call above.
		if ((parent.getId() == R.id.thumbNailImage) && currentPlayer != null) {
			ControllerItem selectedItem = getItem();
			try {
				// Tapping the item already being played toggles it: playing pauses, paused
				// resumes, and any other state plays it again from position 0.
				if (this.currentPlayingIndex == position) {
					// just resume or pause the current item
					if (currentPlayer.isPlaying()) {
						currentPlayer.pause();
					} else if (currentPlayer.isPaused()) {
						currentPlayer.resume();
					} else {
						currentPlayer.play(selectedItem, 0);
					}
				} else {
					// stop player before creating new one
					if (currentPlayer instanceof LocalPlayer) {
						currentPlayer.stop();
					}

					// normal flow
					this.currentPlayingIndex = position;

					updateVideoTitle(currentPlayingIndex);
					updateNavBarButtons(currentPlayingIndex);

					// Resets the timeline to zero against the item's listed duration before the
					// player reports a real one.
					updateSeekBar(0, selectedItem.getDuration());

					// Played through PlayAsyncTask so an ad can be substituted before the item
					// starts.
					PlayAsyncTask playAsyncTask = new PlayAsyncTask(selectedItem, 0);
					playAsyncTask.execute();
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
				// On any failure the play icon is shown so the user can retry, except for photos,
				// which never show it.
				if (!selectedItem.isPhoto()) {
					playIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Runs for every gallery selection, including scrolling, so title, buttons and seek bar follow
	 * the focused item; only photos start playing on selection, other media need a tap.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		updateVideoTitle(position);
		updateNavBarButtons(position);
		updateSeekBar(position);
		ControllerItem item = getItem(position);

		if (item != null && item.isPhoto() && (this.currentPlayingIndex != position)) {
			try {
				if (currentPlayer instanceof RemotePlayer) {
					// Slide direction for the remote photo show: moving from index 3 to 5 gives 1,
					// from 5 to 3 gives -1.
					int direction = ((position >= currentPlayingIndex) ? 1 : -1);
					((RemotePlayer) currentPlayer).setPhotoSlideMode(direction);
				}
				// The index is set before setSelection so the selection event that follows sees
				// the same position and does not start a second play.
				this.currentPlayingIndex = position;
				gallery.setSelection(currentPlayingIndex);

				currentPlayer.play(item, 0);
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The first switch records activity for these four controls, which keeps the landscape
		// panels from auto-hiding; the second switch performs the action.
		case R.id.video_details_player: // start/stop the device selector slider
		case R.id.pc_repeat:
		case R.id.pc_shuffle:
		case R.id.pc_close:
			lastActionTime = SystemClock.elapsedRealtime();
			break;
		}

		switch (v.getId()) {
		case R.id.video_details_player:
			toggleDevicePanel(false);
			break;
		case R.id.pc_shuffle:
			toggleShuffle();
			break;
		case R.id.pc_repeat:
			toggleRepeat();
			break;
		case R.id.pc_close:
			finishHim(true, (currentPlayer != null && currentPlayer instanceof RemotePlayer) ? currentPlayer.isPlaying() : false);
			break;
		}
	}

	// SeekBar implementation start
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also runs for the setProgress calls made by updateSeekBar, so it fires during normal
		// playback and not only when dragging.
		if (currentPlayer != null) {
			int videoDuration = currentPlayer.getVideoDuration();
			if (videoDuration > 0) {
				updateSeekBar(progress, videoDuration);
				// Past the halfway point of a non-ad item on the "yt" channel, its original URL is
				// published once with the remaining time: duration 200 and progress 120 publish
				// 80; the URL is recorded only on success, so a failed publish is tried again on
				// the next update.
				if (!currentPlayer.isAdPlaying() && progress > (videoDuration / 2)) {
					ControllerItem playingItem = getItem(currentPlayingIndex);
					if (playingItem != null && playingItem.getChannel() != null && playingItem.getChannel().getCode().equals("yt")) {
						String shareUrl = playingItem.getOriginalUrl();
						if (!ShareUtils.sharedUrls.contains(shareUrl)) {
							int duration = videoDuration - progress;
							if (FacebookUtil.publishOnTimeline(shareUrl, duration)) {
								ShareUtils.sharedUrls.add(shareUrl);
								showToast("Video is shared on your Facebook timeline");
							}
						}
					}
				}
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Blocks incoming position events until the seek thread finishes.
		isSeeking = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek runs on its own thread; the bar is disabled and is enabled again by the first
		// non-ad position event, and isSeeking is cleared even when seek throws, with the
		// exception discarded.
		final int seekPosition = timeline.getProgress();
		timeline.setEnabled(false);
		Thread seekTask = new Thread(new Runnable() {
			public void run() {
				try {
					currentPlayer.seek(seekPosition);
				} catch (Exception e) {
				}
				isSeeking = false;
			}
		});

		seekTask.start();
	}

	// SeekBar implementation end

	// components implementation start

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only local playback reacts: turning to portrait brings the panels back, and the surface
		// is resized to the video's size for the new orientation.
		super.onConfigurationChanged(newConfig);

		if (currentPlayer instanceof LocalPlayer) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				showPanels();
			}
			this.uiHelper.updateSize(((LocalPlayer) currentPlayer).getVideoWidth(), ((LocalPlayer) currentPlayer).getVideoHeight());
		}
	}

	/**
	 * The volume methods forward to the current player and do nothing when no player is set.
	 */
	public void startVolumeControl() {
		if (currentPlayer != null) {
			currentPlayer.startVolumeControl();
		}
	}

	public void volumeUp(int volumeByDistance) {
		if (currentPlayer != null) {
			currentPlayer.volumeUp(volumeByDistance);
		}
	}

	public void volumeDown(int volumeByDistance) {
		if (currentPlayer != null) {
			currentPlayer.volumeDown(volumeByDistance);
		}
	}

	public void stopVolumeControl() {
		if (currentPlayer != null) {
			currentPlayer.stopVolumeControl();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Surface callbacks matter only to the local player, which renders into this surface; a
		// remote player ignores them.
		if (currentPlayer != null && currentPlayer instanceof LocalPlayer) {
			((LocalPlayer) currentPlayer).surfaceChanged(holder, format, width, height);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (currentPlayer != null && currentPlayer instanceof LocalPlayer) {
			((LocalPlayer) currentPlayer).surfaceCreated(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (currentPlayer != null && currentPlayer instanceof LocalPlayer) {
			((LocalPlayer) currentPlayer).surfaceDestroyed(holder);
		}
	}

	// components implementation end

	// inner classes implementation start

	class PlayAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Starts as the requested item and may be replaced by an ad in doInBackground.
		 */
		private ControllerItem item;
		private int seekPosition;

		public PlayAsyncTask(ControllerItem item, int seekPosition) {
			this.item = item;
			this.seekPosition = seekPosition;
			// The constructor runs on the thread that creates the task, so the seek bar is reset
			// before the background step begins.
			updateSeekBar(seekPosition, item.getDuration());
		}

		@Override
		protected Void doInBackground(Void... params) {
			// check the ads
			if (item.getChannel() != null) {
				// The ad check is keyed by the item's channel, but the ads are fetched for the
				// channel of the gallery's selected item; when any come back, the first ad is
				// played from position 0, tagged with the original channel id, in place of the
				// item.
				int chId = item.getChannel().getChannelId();
				if (AdManager.isCheckForAds(chId) && getItem().getChannel() != null) {
					AdItem[] ads = AdManager.getAds(getItem().getChannel().getChannelId());
					if (ads != null && ads.length != 0) {
						item = ads[0];
						((AdItem) item).setChannelId(chId);
						seekPosition = 0;
					}
				}
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			try {
				// Playback starts from onPostExecute, so play is called on the UI thread; failures
				// are only logged.
				currentPlayer.play(item, seekPosition);
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	}

	// inner classes implementation end

	// auxiliary methods implementation start

	private Player getPlayer(IconedListItem remoteDevice) {
		// No device gives no player; the phone gives the LocalPlayer instance and every other
		// device the RemotePlayer instance, both obtained through getInstance.
		return (remoteDevice == null) ? null : (remoteDevice.id == DeviceSelector.MY_PHONE) ? LocalPlayer.getInstance() : RemotePlayer.getInstance();
	}

	synchronized void showProgress(String message) {
		// Any earlier dialog is removed first so only one spinner shows; while the activity is
		// finishing no new one is created.
		hideProgress();
		if (!isFinishing()) {
			progressDialog = ProgressDialog.show(this, "", message, true, true);
		}
	}

	synchronized void hideProgress() {
		// The dialog is dismissed and forgotten only when it is showing and the activity is not
		// finishing; otherwise the reference is kept.
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	void showAlert(String message) {
		if (errorDialog != null && errorDialog.isShowing()) {
			hideAlert();
		}
		// Error dialogs cannot be cancelled and their single button closes the screen, so every
		// player error ends this activity.
		errorDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(getString(R.string.lstr_button_ok_title), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishHim(true, false);
					}
				})
				.setCancelable(false)
				.show();
	}

	void hideAlert() {
		if (errorDialog != null && errorDialog.isShowing()) {
			try {
				errorDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	void showToast(String s) {
		if (s != null) {
			// A single Toast is reused, so a new message replaces the text of the one on screen
			// instead of queueing another.
			if (toast != null) {
				toast.setText(s);
			} else {
				toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	void onSurfaceClicked() {
		// Tapping the surface toggles playback, except that in landscape with the panels hidden a
		// tap on playing media only brings the panels back.
		if (currentPlayer != null) {
			lastActionTime = SystemClock.elapsedRealtime();

			// tell the player to start or stop playing
			try {
				if (currentPlayer.isPlaying()) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && findViewById(R.id.top_panel).getVisibility() == View.GONE) {
						uiHelper.displayAdsOnScreen(false);
						showPanels();
					} else {
						currentPlayer.pause();
					}
				} else {
					currentPlayer.resume();
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	}

	void onSurfaceFlinged() {
		// A fling applies only to local playback: it pauses if playing and hides the phone surface
		// so the ads view shows.
		if (currentPlayer instanceof LocalPlayer) {
			lastActionTime = SystemClock.elapsedRealtime();

			if (currentPlayer.isPlaying()) {
				try {
					currentPlayer.pause();
				} catch (Exception e) {
					Log.w(TAG, "error: " + e.getMessage(), e);
				}
			}
			uiHelper.showMyPhonePlayerSurface(false);
			uiHelper.displayAdsOnScreen(true);
		}
	}

	boolean isCurrentlyPausedPosition(int position) {
		// True only for the item being played while the player is paused, and false when there is
		// no player.
		return (this.currentPlayingIndex == position) && currentPlayer != null && currentPlayer.isPaused();
	}

	boolean isAdPlaying() {
		return currentPlayer != null && currentPlayer.isAdPlaying();
	}

	int getCurrentPlayingIndex() {
		return this.currentPlayingIndex;
	}

	void updateVideoTitle(int position) {
		ControllerItem item = getItem(position);
		if (item != null) {
			TextView textView = (TextView) findViewById(R.id.thumbNailTitle);
			String thumbNailTitle = getItem(position).getTitle();
			textView.setText(thumbNailTitle);
		}
	}

	void updateNavBarButtons(int position) {
		// Repeat and shuffle are hidden for a shared single item, photos and "yt" items;
		// extra-large screens keep the holders' space by making them invisible, other screens
		// remove the buttons themselves.
		int repeatVisibility = View.VISIBLE, shuffleVisibility = View.VISIBLE, repeatButtonVisibility = View.VISIBLE, shuffleButtonVisibility = View.VISIBLE;
		ControllerItem item = getItem(position);
		if ((item != null) && (MainActivity.sharedUri != null || (item.isPhoto() || (item != null) && (item.getChannel() != null) && "yt".equals(item.getChannel().getCode())))) {
			// launching video player for single photo/video/youtube
			if (AmsApplication.isXLarge()) {
				repeatVisibility = View.INVISIBLE;
				shuffleVisibility = View.INVISIBLE;
			} else {
				repeatButtonVisibility = View.GONE;
				shuffleButtonVisibility = View.GONE;
			}
		}

		// show/hide repeats and shuffle elements
		if (findViewById(R.id.pc_repeat_holder) != null) {
			findViewById(R.id.pc_repeat_holder).setVisibility(repeatVisibility);
		}
		if (findViewById(R.id.pc_shuffle_holder) != null) {
			findViewById(R.id.pc_shuffle_holder).setVisibility(shuffleVisibility);
		}
		if (findViewById(R.id.pc_repeat) != null) {
			findViewById(R.id.pc_repeat).setVisibility(repeatButtonVisibility);
		}
		if (findViewById(R.id.pc_shuffle) != null) {
			findViewById(R.id.pc_shuffle).setVisibility(shuffleButtonVisibility);
		}
	}

	// private methods

	private List<ControllerItem> getVideoItems() {
		// Returns an empty list when the sharing service is missing; on a remote failure the error
		// is logged and the items gathered so far are returned.
		List<ControllerItem> videoItems = new ArrayList<ControllerItem>();
		try {
			if (AmsApplication.getApplication().getSharingService() != null) {
				if (getIntent().getBooleanExtra("com.rallerex.imspersonal.newsan.singleItem", false)) {
					videoItems.add(AmsApplication.getApplication().getSharingService().getItem(getIntent().getStringExtra("com.rallerex.imspersonal.newsan.itemId")));
				} else {
					// Category comes from the intent, falling back to the saved category when the
					// intent has none.
					this.categoryName = getIntent().getStringExtra("com.rallerex.imspersonal.newsan.containerId");
					if (categoryName == null && savedState != null) {
						categoryName = savedState.getString("categoryName");
					}
					int totalItemsCount = AmsApplication.getApplication().getSharingService().getItemsCountById(categoryName);
					// Large categories are read in windows: 45 items give calls with from/till
					// 0-20, 20-40 and 40-60, the last window reaching past the count.
					if (totalItemsCount > VIDEOS_CHUNK_SIZE) {
						int from = 0;
						int till = VIDEOS_CHUNK_SIZE;
						while (from < totalItemsCount) {
							for (ControllerItem chunkItem : AmsApplication.getApplication().getSharingService().getItemsByIdInRange(categoryName, true, from, till)) {
								videoItems.add(chunkItem);
							}
							from += VIDEOS_CHUNK_SIZE;
							till += VIDEOS_CHUNK_SIZE;
						}
					} else {
						for (ControllerItem item : AmsApplication.getApplication().getSharingService().getItemsById(categoryName, true)) {
							videoItems.add(item);
						}
					}
				}
			}
		} catch (RemoteException ex) {
			Log.e(TAG, "error: " + ex.getMessage(), ex);
		}

		return videoItems;
	}

	private ControllerItem getItem(int position) {
		// Returns null when no adapter is set or the position is past the end, so callers check
		// for null before using the item.
		ListAdapter adapter = (ListAdapter) gallery.getAdapter();
		return (adapter != null && adapter.getCount() > position) ? (ControllerItem) adapter.getItem(position) : null;
	}

	private void initUI() {
		// uiHelper is created right after the layout is set because playback and event handlers
		// use it to resize the surface and toggle the ads view.
		setContentView(R.layout.player_controller_layout);

		this.uiHelper = new UIHelper(this);

		// The player-controller device selector is used except in a floating window on an
		// extra-large screen.
		if (!(getWindow().isFloating() && AmsApplication.isXLarge())) {
			setDeviceSelectorType(DeviceSelectorType.PLAYER_CONTROLLER_SELECTOR);
		}

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		if (font != null) {
			TextView txt = ((TextView) findViewById(R.id.thumbNailTitle));
			txt.setTypeface(font);

			TextView startTimeText = (TextView) findViewById(R.id.timeline_start_time);
			if (startTimeText != null) {
				startTimeText.setTypeface(font);
			}

			TextView endTimeText = (TextView) findViewById(R.id.timeline_end_time);
			if (endTimeText != null) {
				endTimeText.setTypeface(font);
			}

			TextView chooseScreenTitle = (TextView) findViewById(R.id.choose_screen_title);
			if (chooseScreenTitle != null) {
				chooseScreenTitle.setTypeface(font);
			}
		}

		// Start index comes from the intent, else the saved gallery index, else 0.
		this.currentPlayingIndex = getIntent().getIntExtra("com.rallerex.imspersonal.newsan.itemPosition", -1);
		if (currentPlayingIndex == -1 && savedState != null) {
			currentPlayingIndex = savedState.getInt("gallerySelectedItem", -1);
		}
		if (this.currentPlayingIndex == -1) {
			this.currentPlayingIndex = 0;
		}

		// initialize gallery thumbnails
		gallery = (Gallery) findViewById(R.id.thumbNailImage);

		gallery.setOnTouchListener(new TouchListener(R.id.thumbNailImage, this));
		// The adapter must be set before setSelection so the index refers to loaded items; an
		// index past the end leaves getItem returning null.
		gallery.setAdapter(new VideoItemsGalleryAdapter(getVideoItems(), this));
		gallery.setOnItemClickListener(this);
		gallery.setSelection(this.currentPlayingIndex);
		gallery.setOnItemSelectedListener(this);
		findViewById(R.id.video_details_player).setOnClickListener(this);

		findViewById(R.id.pc_close).setOnClickListener(this);
		findViewById(R.id.pc_repeat).setOnClickListener(this);
		findViewById(R.id.pc_shuffle).setOnClickListener(this);

		findViewById(R.id.surface1).setOnTouchListener(new TouchListener(R.id.surface1, this));

		View bottomPanel = findViewById(R.id.bottom_panel);
		// Returning true consumes every touch on the bottom panel, so taps there do not fall
		// through to the views underneath.
		bottomPanel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		timeline = (SeekBar) findViewById(R.id.pc_seek_bar);
		timeline.setOnSeekBarChangeListener(this);

		// The timeline starts disabled and is enabled by the first non-ad position event.
		disableSeekBar();

		playIcon = (ImageView) findViewById(R.id.pc_play_pause);
		// Hidden until a stop, pause or error shows it.
		playIcon.setVisibility(View.GONE);

		SurfaceView mPreview = (SurfaceView) findViewById(R.id.surface1);
		mPreview.setClickable(true);

		SurfaceHolder holder = mPreview.getHolder();
		holder.addCallback(this);

		// Push-buffer surfaces are what the local media player renders into; the surface takes its
		// size from the layout until uiHelper resizes it.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setSizeFromLayout();

		updateVideoTitle(currentPlayingIndex);
		updateNavBarButtons(currentPlayingIndex);

		ControllerItem currentItem = getItem(currentPlayingIndex);
		// Photos have no timeline, so the bottom panel is removed; on extra-large landscape
		// screens the title is shifted 48 px from the left edge instead.
		if (currentItem != null && currentItem.isPhoto()) {
			findViewById(R.id.bottom_panel).setVisibility(View.GONE);
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && AmsApplication.isXLarge()) {
				LinearLayout titleHolder = (LinearLayout) findViewById(R.id.thumbNailTitleLayout);
				if (titleHolder != null) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleHolder.getLayoutParams();
					params.setMargins(48, 0, 0, 0);
					titleHolder.setLayoutParams(params);
				}
			}
		} else {
			findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		}
	}

	private void initAds(int orientation) {
	}

	private void toggleShuffle() {
		// Flips the mode, swaps the button image directly on extra-large screens, lets uiHelper
		// update its own icon, and confirms the change with a toast.
		if (shuffleMode == ShuffleMode.OFF) {
			shuffleMode = ShuffleMode.ON;
		} else {
			shuffleMode = ShuffleMode.OFF;
		}
		String message = null;

		if (shuffleMode == ShuffleMode.ON) {
			if (AmsApplication.isXLarge()) {
				((ImageView) findViewById(R.id.pc_shuffle)).setImageResource(R.drawable.shuffle_active);
			}
			message = getString(R.string.lstr_player_rc_shuffle_on_message);
		} else {
			if (AmsApplication.isXLarge()) {
				((ImageView) findViewById(R.id.pc_shuffle)).setImageResource(R.drawable.pc_shuffle_button);
			}
			message = getString(R.string.lstr_player_rc_shuffle_off_message);
		}
		
		uiHelper.updateShuffleIcon(shuffleMode);

		if (message != null) {
			showToast(message);
		}
	}

	private void toggleRepeat() {
		String message = null;

		// Each press moves one step through OFF, ALL and TRACK, then back to OFF.
		switch (repeatMode) {
		case OFF:
			repeatMode = RepeatMode.ALL;
			message = getString(R.string.lstr_player_rc_repeat_on_message);
			break;
		case ALL:
			repeatMode = RepeatMode.TRACK;
			message = getString(R.string.lstr_player_rc_repeat_current_message);
			break;
		case TRACK:
			repeatMode = RepeatMode.OFF;
			message = getString(R.string.lstr_player_rc_repeat_off_message);
			break;
		}
		
		uiHelper.updateRepeatIcon(repeatMode);

		if (message != null) {
			showToast(message);
		}
	}

	private boolean showOverlay() {
		boolean isShowed = false;
		// Never shown when resuming a controller; otherwise a first-use hint is picked by MIME
		// type prefix (audio, image, or anything else), and returns true only when it was shown,
		// in which case the caller leaves playback to onDismissOverlay.
		if (!getIntent().getBooleanExtra("com.rallerex.imspersonal.newsan.resumeController", false)) {
			ControllerItem item = getItem();
			if (item != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());

				RelativeLayout mainLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.player_controller_overlay, null);
				ImageView overlay = (ImageView) mainLayout.findViewById(R.id.overlay_body);

				ImageView dismissImage = (ImageView) mainLayout.findViewById(R.id.dismiss_image);
				TextView dismissText = (TextView) mainLayout.findViewById(R.id.dismiss_text);

				OnClickListener dismissListener = new OnClickListener() {
					public void onClick(View v) {
						overlayDialog.dismiss();
						onDismissOverlay();
					}
				};

				dismissText.setOnClickListener(dismissListener);
				dismissImage.setOnClickListener(dismissListener);
				// Tapping anywhere on the overlay, its text or its image dismisses it the same
				// way.
				mainLayout.setOnClickListener(dismissListener);

				boolean showOverlay = false;
				if (item.getMediaType().startsWith("audio")) {
					overlay.setImageResource(R.drawable.over_music);
					showOverlay = !preferences.getBoolean(IS_OVERLAY_MUSIC_CONSUMED, false);
				} else if (item.getMediaType().startsWith("image")) {
					overlay.setImageResource(R.drawable.over_photo);
					showOverlay = !preferences.getBoolean(IS_OVERLAY_PHOTOS_CONSUMED, false);
				} else {
					overlay.setImageResource(R.drawable.over_video_remote);
					showOverlay = !preferences.getBoolean(IS_OVERLAY_REMOTE_VIDEO_CONSUMED, false);
				}

				if (showOverlay) {
					// An overlay still on screen from an earlier call is closed before a new
					// dialog is built.
					if (overlayDialog != null) {
						if (overlayDialog.isShowing()) {
							overlayDialog.dismiss();
						}
						overlayDialog = null;
					}

					overlayDialog = new Dialog(this, R.style.PlayerControllerOverlayStyle);
					overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					overlayDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					overlayDialog.setContentView(mainLayout);
					overlayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back on key-up marks the hint consumed and starts playback;
							// returning false keeps the dialog's normal Back handling, which
							// closes it.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
								onDismissOverlay();
							}
							return false;
						}
					});

					if (overlayDialog != null && !overlayDialog.isShowing()) {
						overlayDialog.show();
					}

					isShowed = true;
				}
			}
		}
		return isShowed;
	}

	private void onDismissOverlay() {
		// Records the kind of the selected item as seen so its overlay never shows again, then
		// plays that item from 0, so a saved seek position is not used after an overlay.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		Editor editor = preferences.edit();

		ControllerItem item = getItem();
		if (item.getMediaType().startsWith("audio")) {
			editor.putBoolean(IS_OVERLAY_MUSIC_CONSUMED, true);
		} else if (item.getMediaType().startsWith("image")) {
			editor.putBoolean(IS_OVERLAY_PHOTOS_CONSUMED, true);
		} else {
			editor.putBoolean(IS_OVERLAY_REMOTE_VIDEO_CONSUMED, true);
		}

		editor.commit();

		new PlayAsyncTask(item, 0).execute();
	}

	private void clearPanels() {
		// Landscape only; lastActionTime is set to 0 so the idle timer stays off until the user
		// acts again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && findViewById(R.id.top_panel) != null && findViewById(R.id.bottom_panel) != null) {
			lastActionTime = 0;
			findViewById(R.id.top_panel).setVisibility(View.GONE);
			findViewById(R.id.bottom_panel).setVisibility(View.GONE);
			findViewById(R.id.thumbNailTitleLayout).setVisibility(View.GONE);
		}
	}

	private void showPanels() {
		// Works only when the top panel exists and is hidden, and restarts the idle timer so the
		// panels stay up for at least the idle interval.
		if (findViewById(R.id.top_panel) != null && findViewById(R.id.top_panel).getVisibility() != View.VISIBLE && findViewById(R.id.bottom_panel) != null) {
			lastActionTime = SystemClock.elapsedRealtime();
			findViewById(R.id.top_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.thumbNailTitleLayout).setVisibility(View.VISIBLE);
		}
	}

	private void startPlaying() {
		// An empty gallery cannot play anything: an error toast is shown and the screen closes.
		if (gallery.getCount() == 0) {
			showToast(getString(R.string.lstr_player_error_message));
			finishHim(true, false);
		} else {
			try {
				// -1 marks no position to restore; savedState can supply vid_pos.
				int seekPosition = -1;
				if (savedState != null) {
					seekPosition = savedState.getInt("vid_pos", -1);
				}

				// stop player before creating new one
				if (currentPlayer != null) {
					// When the gallery still shows the playing item, the old player's live
					// position wins over the saved one, so switching devices continues from the
					// same point.
					if (gallery.getSelectedItemPosition() == currentPlayingIndex) {
						seekPosition = currentPlayer.getCurrentPosition();
					}
					currentPlayer.stop();
					currentPlayer.release();
					currentPlayer = null;
				} else if (RemotePlayer.remotePlayUpdaterThread != null && RemotePlayer.remotePlayUpdaterThread.getCurrentRemotePlayer() != null) {
					// stop remote player to avoid competition
					RemotePlayer oldPlayer = RemotePlayer.remotePlayUpdaterThread.getCurrentRemotePlayer();
					// With no player in this activity, a remote player left by the updater thread
					// is stopped so two players do not drive the renderer.
					oldPlayer.stop();
					oldPlayer.release();
				}

				// A true result means a special device took over and no player is created here.
				if (!checkSpecialPlayer(seekPosition)) {
					currentPlayer = getPlayer(selectedDevice);
					currentPlayer.addObserver(new EventDispatcher(this));
					if (currentPlayer instanceof RemotePlayer) {
						((RemotePlayer) currentPlayer).setRemoteDevice(selectedDevice);
						((RemotePlayer) currentPlayer).setMode(RemotePlayer.PlayerMode.FOREGROUND);
						((RemotePlayer) currentPlayer).setMediaItemQueue(null);
						uiHelper.displayAdsOnScreen(true);
					} else if (currentPlayer instanceof LocalPlayer) {
						((LocalPlayer) currentPlayer).setUiHelper(this.uiHelper);
						((LocalPlayer) currentPlayer).setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
					}
					// The played index follows the gallery selection, which may differ from the
					// index used in initUI.
					this.currentPlayingIndex = gallery.getSelectedItemPosition();
					if (!showOverlay()) {
						// Without an overlay, playback starts now with the restored or
						// carried-over position.
						new PlayAsyncTask(getItem(), seekPosition).execute();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	}
	
	private boolean checkSpecialPlayer(int seekPosition) {
		boolean isSpecialPlayer = false;
		
		// Relies on selectedDevice being set by the caller.
		ControllerItem item = getItem();
		
		if (selectedDevice.id == DeviceSelector.MY_PHONE) {
			// The phone is passed to handleMyPhone with the play-on-my-phone request code, and its
			// result decides whether this is treated as special.
			isSpecialPlayer = handleMyPhone(item, AmsConstants.RequestCodes.PLAY_ON_MY_PHONE, seekPosition);
		} else if (selectedDevice.id > DeviceSelector.MY_PHONE && selectedDevice.id < 0) {
			// Ids strictly between MY_PHONE and 0 are always special and are handed to
			// handleSpecialPlayer.
			isSpecialPlayer = true;
			handleSpecialPlayer(item, selectedDevice.id);
		}
		
		return isSpecialPlayer;
	}

	private void playNext(boolean isAd) {
		// youtube items do not advance to a next item
		if (getItem(currentPlayingIndex).getChannel() != null && "yt".equals(getItem(currentPlayingIndex).getChannel().getCode())) {
			return;
		}
		int nextIndex;
		if (isAd) {
			// After an ad the same index is played again, so the real item follows its ad.
			nextIndex = currentPlayingIndex;
		} else {
			// Advances when shuffle is on, repeat is on, or the item is not the last; otherwise
			// playback ends, stopping a local player, and nothing else is queued.
			if (shuffleMode != ShuffleMode.OFF || repeatMode != RepeatMode.OFF || !isLast()) {
				int gallerySize = gallery.getCount();
				// With 5 items, index 4 and repeat ALL, 4+1 gives 5 and wraps to 0; TRACK keeps
				// index 4; shuffle asks CommonUtil for a random index, and both bounds checks
				// still apply to its result.
				nextIndex = currentPlayingIndex + 1;
				if (repeatMode == RepeatMode.TRACK) {
					nextIndex = currentPlayingIndex;
				} else if (shuffleMode == ShuffleMode.ON) {
					nextIndex = CommonUtil.nextRandom(currentPlayingIndex, gallerySize - 1);
				}
				if (nextIndex >= gallerySize) {
					nextIndex = 0;
				}
				if (nextIndex < 0) {
					// A negative index wraps to the last item.
					nextIndex = gallerySize - 1;
				}
			} else {
				if (currentPlayer != null && currentPlayer instanceof LocalPlayer) {
					try {
						currentPlayer.stop();
					} catch (Exception e) {
						Log.e(TAG, "error: " + e.getMessage(), e);
					}
				}
				return;
			}
		}

		// update ui
		updateVideoTitle(nextIndex);
		updateNavBarButtons(nextIndex);

		// update current player if need
		if (currentPlayer == null) {
			// A missing player, as after a local player was released on pause, is recreated for
			// the selected device; if the first-use overlay appears, playback waits for its
			// dismissal.
			currentPlayer = getPlayer(selectedDevice);
			currentPlayer.addObserver(new EventDispatcher(this));
			if (currentPlayer instanceof RemotePlayer) {
				((RemotePlayer) currentPlayer).setRemoteDevice(selectedDevice);
			} else if (currentPlayer instanceof LocalPlayer) {
				((LocalPlayer) currentPlayer).setUiHelper(this.uiHelper);
				((LocalPlayer) currentPlayer).setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
			}
			if (showOverlay()) {
				return;
			}
		} else {
			try {
				// An existing player is stopped unless it already is, before the next item starts.
				if (currentPlayer != null && currentPlayer.getState() != State.STOPPED) {
					currentPlayer.stop();
				}
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}

		// disable seek bar
		disableSeekBar();

		// play selected item
		this.currentPlayingIndex = nextIndex;
		gallery.setSelection(currentPlayingIndex);
		PlayAsyncTask playAsyncTask = new PlayAsyncTask(getItem(), 0);
		playAsyncTask.execute();
	}

	private boolean isLast() {
		// True for the last gallery position; for an empty gallery the index would have to be -1.
		return this.currentPlayingIndex == gallery.getCount() - 1;
	}

	private void disableSeekBar() {
		// Shows zero progress against the playing item's listed duration and blocks dragging until
		// playback reports positions again.
		clearSeekBar();
		timeline.setEnabled(false);
	}

	private void clearSeekBar() {
		ControllerItem item = getItem(currentPlayingIndex);
		updateSeekBar(0, item == null ? 0 : item.getDuration());
	}

	private void updateSeekBar(int position) {
		// For the playing index the bar shows the player's position and its duration when the
		// player reports a nonzero one, else the listed duration; any other position shows 0 with
		// that item's listed duration.
		int currentPosition = 0;
		int duration = 0;
		if (currentPlayingIndex == position) {
			ControllerItem item = getItem();
			duration = item.getDuration();
			if (currentPlayer != null) {
				currentPosition = currentPlayer.getCurrentPosition();
				if (currentPlayer.getVideoDuration() != 0) {
					duration = currentPlayer.getVideoDuration();
				}
			}
		} else {
			ControllerItem item = getItem(position);
			duration = item.getDuration();
		}
		updateSeekBar(currentPosition, duration);
	}

	private void updateSeekBar(int position, int duration) {
		// Position is clamped into the duration before a negative duration becomes 0; position 130
		// with duration 120 shows 120 on the bar.
		if (position < 0) {
			position = 0;
		} else if (position > duration) {
			position = duration;
		}
		if (duration < 0) {
			duration = 0;
		}
		// update ui
		timeline.setMax(duration);
		timeline.setProgress(position);
		TextView videoCurrentPositionView = (TextView) findViewById(R.id.timeline_start_time);
		if (videoCurrentPositionView != null) {
			videoCurrentPositionView.setText(Duration.format(position, false));
		}

		TextView videoTotalTimeView = (TextView) findViewById(R.id.timeline_end_time);
		if (videoTotalTimeView != null) {
			if (duration > 0) {
				// The end label counts down: position 30 of duration 120 shows "-" followed by the
				// formatted 90; with no known duration it shows 00:00.
				videoTotalTimeView.setText("-" + Duration.format(duration - position, false));
			} else {
				videoTotalTimeView.setText("00:00");
			}
		}
	}

	/**
	 * With keepUpdater, state is saved and the remote update thread keeps running; otherwise that
	 * thread is stopped. With stopPlayer false, or a remote playing a non-photo item, the remote
	 * player goes to background mode instead of being stopped.
	 */
	private void finishHim(boolean stopPlayer, boolean keepUpdater) {
		// Dialogs are closed first so none outlives the finishing activity.
		this.hideProgress();
		this.hideAlert();

		// Keeping the updater saves state for the next instance and asks the player to save its
		// own state if playing; otherwise the update thread is interrupted and forgotten, so
		// nothing can be reattached.
		if (keepUpdater) {
			savePlayerState();
			if (currentPlayer != null && currentPlayer.isPlaying()) {
				currentPlayer.saveState();
			}
		} else {
			if (RemotePlayer.remotePlayUpdaterThread != null && RemotePlayer.remotePlayUpdaterThread.isAlive()) {
				RemotePlayer.remotePlayUpdaterThread.interrupt();
				RemotePlayer.remotePlayUpdaterThread = null;
			}
		}

		// Local players are always stopped and released on exit.
		if (currentPlayer instanceof LocalPlayer) {
			try {
				currentPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "exception: " + e.getMessage());
			}
			currentPlayer.release();
			currentPlayer = null;
		} else if (currentPlayer instanceof RemotePlayer) {
			// A remote player is sent to the background instead of stopped when stopPlayer is
			// false, or when it is playing something other than a photo, for example Back during a
			// remote video; photos and idle players are stopped and released.
			if (!stopPlayer || (currentPlayer.isPlaying() && !getItem(this.currentPlayingIndex).isPhoto())) {
				((RemotePlayer) currentPlayer).deactivate();
				((RemotePlayer) currentPlayer).setMode(RemotePlayer.PlayerMode.BACKGROUND);
				// If an ad is playing, the selected item is handed over as a queue of one for the
				// background player.
				if (currentPlayer.isAdPlaying()) {
					Queue<ControllerItem> autoadvanceQueue = new LinkedList<ControllerItem>();
					autoadvanceQueue.add(getItem());
					((RemotePlayer) currentPlayer).setMediaItemQueue(autoadvanceQueue);
				}
				currentPlayer = null;
			} else {
				try {
					currentPlayer.stop();
				} catch (Exception e) {
				}
				currentPlayer.release();
				currentPlayer = null;
			}
		}

		if (nextPlaybackTask != null) {
			// Interrupting the countdown makes its sleep throw, so the thread returns without
			// calling playNext on a closed screen.
			nextPlaybackTask.interrupt();
			nextPlaybackTask = null;
		}

		// unregister listener
		ISharingService sharingService = AmsApplication.getApplication().getSharingService();
		if (sharingService != null) {
			try {
				// Unregistered here as well as in onPause, since finishHim can close the screen
				// from any path.
				sharingService.unregisterSharingListener(listener);
			} catch (RemoteException e) {
				// should not occur
			}
		}
		// Releases the wake lock taken in onCreate or onResume.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		// Closes the timed analytics event for this view and logs that it was hidden.
		FlurryAgent.endTimedEvent("Show Player View");
		FlurryAgent.logEvent("Hide Player View");

		finish();
	}

	private void savePlayerState() {
		// The bundle is created once and then overwritten key by key; during an ad vid_pos is left
		// as it was, so an ad position is never restored.
		if (savedState == null) {
			savedState = new Bundle();
		}
		// Visibility of the renderer list is stored as well.
		savedState.putInt("dev_sel_vis", findViewById(R.id.vd_renderers).getVisibility());

		if (currentPlayer != null) {
			if (!currentPlayer.isAdPlaying()) {
				savedState.putInt("vid_pos", currentPlayer.getCurrentPosition());
			}
		}

		savedState.putSerializable("repeat", repeatMode);
		savedState.putSerializable("shuffle", shuffleMode);
		savedState.putString("categoryName", categoryName);
		savedState.putInt("gallerySelectedItem", this.currentPlayingIndex);
	}

	public void onPlaybackStartingEvent(final PlayerEvent event) {
		// Player events may arrive off the UI thread, so the views are only touched inside
		// runOnUiThread.
		final PlaybackStartingEvent playbackEvent = (PlaybackStartingEvent) event;

		runOnUiThread(new Runnable() {
			public void run() {
				if (currentPlayer instanceof LocalPlayer) {
					// Local playback resizes the surface to the reported video size and restarts
					// the idle timer so the panels stay up briefly.
					uiHelper.updateSize(playbackEvent.getVideoWidth(), playbackEvent.getVideoHeight());
					// update last action time
					lastActionTime = SystemClock.elapsedRealtime();
				}
				// During an ad seeking and the device panel button are disabled; both come back
				// when the real item starts.
				timeline.setEnabled(!playbackEvent.isAd());
				findViewById(R.id.video_details_player).setEnabled(!playbackEvent.isAd());
			}
		});
	}

	public void onErrorEvent(final PlayerEvent event) {
		final ErrorEvent errEvent = (ErrorEvent) event;
		// A message id of 0 falls back to the generic player error; the alert then closes the
		// screen when acknowledged.
		final String message = (errEvent.getMessageResId() != 0) ? getString(errEvent.getMessageResId()) : getString(R.string.lstr_player_error_message);
		runOnUiThread(new Runnable() {
			public void run() {
				showAlert(message);
			}
		});
	}

	public void onStateChangeEvent(final PlayerEvent event) {
		final StateChangeEvent stateEvent = (StateChangeEvent) event;
		// An event equal to the last one is ignored, and the last event is recorded even for
		// states not handled below.
		if ((lastStateChangeEvent == null || !lastStateChangeEvent.equals(stateEvent))) {
			State state = stateEvent.getState();
			switch (state) {
			case PLAYING:
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						// The play icon is hidden only if the gallery still shows the playing
						// item.
						if (currentPlayingIndex == gallery.getSelectedItemPosition()) {
							playIcon.setVisibility(View.GONE);
						}
					}
				});
				break;
			case STOPPED:
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						// Stopping hides the spinner, shows the play icon for non-photo items and
						// resets the timeline to zero, disabling it.
						ControllerItem item = (ControllerItem) gallery.getAdapter().getItem(currentPlayingIndex);
						if (item != null && !item.isPhoto()) {
							playIcon.setVisibility(View.VISIBLE);
						}

						disableSeekBar();
					}
				});
				break;
			case PAUSED:
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						// A pause in landscape with hidden panels brings the panels back so the
						// controls are reachable.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&findViewById(R.id.top_panel).getVisibility() == View.GONE) {
							uiHelper.displayAdsOnScreen(false);
							showPanels();
						}
						
						ControllerItem item = (ControllerItem) gallery.getAdapter().getItem(currentPlayingIndex);
						if (item != null && !item.isPhoto()) {
							playIcon.setVisibility(View.VISIBLE);
						}
					}
				});
				break;
			case PREPARING:
				runOnUiThread(new Runnable() {
					public void run() {
						if (currentPlayer instanceof LocalPlayer) {
							uiHelper.displayAdsOnScreen(false);
						}
						String message = null;
						// The event's own message is used when it has one; otherwise the waiting
						// message has %1 replaced by the selected device's name.
						if (stateEvent.getMessageResId() != 0) {
							message = getString(stateEvent.getMessageResId());
						} else {
							message = StringUtil.getString(R.string.lstr_player_waiting_message).replace("%1",
									DeviceSelectorActivity.selectedDevice.text);
						}
						// Replaces any spinner already shown, and the next PLAYING, STOPPED or
						// PAUSED event hides it.
						showProgress(message);
					}
				});
				break;
			}
			lastStateChangeEvent = stateEvent;
		}
	}

	/**
	 * This method used to update seek bar progress
	 */
	public void onPlaybackPositionEvent(PlayerEvent event) {
		// Dropped while a seek is in progress; the runnable checks isSeeking again before hiding
		// panels.
		if (!isSeeking) {
			final PlaybackPositionEvent posEvent = (PlaybackPositionEvent) event;
			final int position = posEvent.getPosition();
			final int duration = posEvent.getDuration();

			runOnUiThread(new Runnable() {
				public void run() {
					// The first non-ad position re-enables the timeline after a seek or a
					// disableSeekBar call.
					if (!posEvent.isAd() && !timeline.isEnabled()) {
						timeline.setEnabled(true);
					}

					if (currentPlayer instanceof LocalPlayer) {
						// Local playback in landscape hides the panels once the last action is
						// more than 3000 ms old and the renderer list is hidden: an action at
						// 10000 and a check at 13500 give 3500, so the panels go.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && lastActionTime > 0 && SystemClock.elapsedRealtime() - lastActionTime > USER_IDLE_INTERVAL && findViewById(R.id.vd_renderers).getVisibility() == View.GONE && !isSeeking) {
							uiHelper.displayAdsOnScreen(false);
							clearPanels();
						}
					}

					if (posEvent.isAd()) {
						TextView t = (TextView) findViewById(R.id.thumbNailTitle);
						// During an ad the title shows the ad label followed by duration minus
						// position as a countdown.
						t.setText(getString(R.string.lstr_ad_title) + " " + String.valueOf(duration - position));
					}

					// The seek bar only moves when the gallery shows the playing item and the
					// player is playing.
					if (currentPlayingIndex == gallery.getSelectedItemPosition()) {
						if (currentPlayer != null && currentPlayer.isPlaying()) {
							updateSeekBar(position, duration);
						}
					}
				}
			});
		}
	}

	public void onPlaybackFinishingEvent(PlayerEvent event) {
		final PlaybackFinishingEvent finishedEvent = (PlaybackFinishingEvent) event;
		// Local playback advances straight away on the UI thread; remote playback waits out the
		// remaining time in a countdown thread first.
		if (currentPlayer instanceof LocalPlayer) {
			runOnUiThread(new Runnable() {
				public void run() {
					playNext(finishedEvent.isAd());
				}
			});
		} else if (currentPlayer instanceof RemotePlayer) {
			// A countdown still running is kept when the event reports zero remaining time. Any
			// other finishing event interrupts it and starts a fresh one. If the interrupt throws,
			// the reference is dropped and no new countdown starts.
			if (nextPlaybackTask != null && nextPlaybackTask.isAlive()) {
				if (finishedEvent.getRemainingTime() == 0) {
					return;
				}

				try {
					nextPlaybackTask.interrupt();
				} catch (Exception e) {
					nextPlaybackTask = null;
					return;
				}
			}

			nextPlaybackTask = new Thread(new Runnable() {
				public void run() {
					// The loop ends when the player stops, is cleared, or has no time left. An
					// interrupt makes sleep throw, and the thread returns without calling
					// playNext, so a replaced countdown never advances the list.
					// currentPlayer is read once for each check, as closing the player clears it on
					// the UI thread.
					Player player;
					while ((player = currentPlayer) != null && player.getState() != State.STOPPED) {
						try {
							// The remaining time is multiplied by 1000 before sleeping, so player
							// times are taken as seconds: duration 300 at position 290 sleeps
							// 10000 ms, while 100 left sleeps the 15000 ms cap and then checks
							// again.
							int durationIntervalMillis = player.getVideoDuration() - player.getCurrentPosition();
							durationIntervalMillis *= 1000;

							// If no more, just leave the thread loop...
							if (durationIntervalMillis <= 0) {
								break;
							} else {
								// Waiting durationIntervalMillis before
								// playNext() task is called
								durationIntervalMillis = (durationIntervalMillis < 15000) ? durationIntervalMillis : 15000;
								Thread.sleep(durationIntervalMillis);
							}
						} catch (Exception e) {
							return;
						}

						// A paused player is polled every second and the remaining time is
						// computed afresh once it resumes.
						while ((player = currentPlayer) != null && player.isPaused()) {
							try {
								// While paused, waiting to re-evaluate duration
								// next iteration
								Thread.sleep(1000L);
							} catch (Exception e) {
								return;
							}
						}
					}

					// When the loop ends, the next item is queued on the UI thread with the same
					// ad flag.
					runOnUiThread(new Runnable() {
						public void run() {
							playNext(finishedEvent.isAd());
						}
					});
				}
			});
			nextPlaybackTask.start();
		}
	}

	public void onExitEvent(PlayerEvent event) {
		ExitEvent exitEvent = (ExitEvent) event;
		boolean savePlayerState = exitEvent.isSavePlayerState();
		boolean stopRemotePlayer = exitEvent.isStopRemotePlayer();
		// The event's stop flag becomes stopPlayer and its save flag becomes keepUpdater.
		finishHim(stopRemotePlayer, savePlayerState);
	}

	public void onVolumeChangeEvent(final PlayerEvent event) {
		runOnUiThread(new Runnable() {
			public void run() {
				String msg = null;
				int vol = ((VolumeChangeEvent) event).getVolume();
				Log.w("VOLUME", "[onVolumeChangeEvent] volume = " + vol);
				// A volume of -1 means the renderer cannot report its volume, shown as a
				// not-available message.
				if (vol == -1) {
					msg = getString(R.string.lstr_player_rc_volume_na_message);
				} else {
					msg = getString(R.string.lstr_player_rc_volume_title) + " " + vol;
				}
				showToast(msg);
			}
		});
	}

	private final ISharingServiceListener.Stub listener = new SharingServiceListenerAdapter() {

		public void onDeviceRemoved(String type, final ParcelableDevice device) throws RemoteException {
			// Only media server removals matter, and only when the removed server's UDN is the
			// sharing service's current one; then the screen shows a disconnect toast and closes
			// on the UI thread.
			if (type.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
				// media server is removed, check if it is current
				ISharingService sharingService = AmsApplication.getApplication().getSharingService();
				if (sharingService != null) {
					String currentUdn = sharingService.getCurrentMediaServerUDN();
					if (device.getUdn().equals(currentUdn)) {
						runOnUiThread(new Runnable() {
							public void run() {
								showToast(StringUtil.getString(R.string.lstr_disconnected_from_device_message).replace("%1", device.getFriendlyName()));
								finishHim(true, false);
							}
						});
					}
				}
			}
		}
	};
}
