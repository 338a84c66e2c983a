/*
 * Plays a content or ad item on the phone's own MediaPlayer, drawn on the SurfaceHolder the
 * UIHelper supplies, and sends state, position, start, finish, error and ad tracking events to its
 * Observable observers. play() either ignores a repeat of the current item, shows a photo, resumes
 * a paused item, or prepares a new one. A new item is prepared only once a valid surface exists,
 * either at once or later from surfaceCreated, with the blocking prepare() run on the executor.
 * Playback starts only after both onPrepared and a non-zero onVideoSizeChanged have arrived. A
 * SeekBarUpdater then reports the position each second while the state is PLAYING.
 */
package com.rallerex.imspersonal.newsan.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.player.event.AdPlayerEvent;
import com.rallerex.imspersonal.newsan.player.event.ErrorEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackFinishingEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackPositionEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackStartingEvent;
import com.rallerex.imspersonal.newsan.player.event.PlayerEvent;
import com.rallerex.imspersonal.newsan.player.event.StateChangeEvent;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.upnp.av.controller.AdItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton instance of the phone's own media player
 * Handles the volume events.
 * Reports about state change, seekbar progression
 * and video dimension to the observers
 */
public class LocalPlayer extends Observable
	implements Player, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, 
		MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback {

	/**
	 * Both flags must be true before startVideoPlayback runs; doCleanUp clears them for each new
	 * item and on stop.
	 */
	private boolean isVideoSizeKnown = false;
	private boolean isVideoReadyToBePlayed = false;
	private boolean isSurfaceCreated = false;
	/**
	 * Seek target in seconds applied after start; -1 means no seek.
	 */
	private int videoPosition = -1;
	private int videoDuration = 0;
		
	/**
	 * Runs the prepare tasks and the SeekBarUpdater loops; release() shuts it down and nulls it,
	 * and only resume() creates it again.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private UIHelper uiHelper;
	private VolumeControl volumeController;
	/**
	 * Static, so it outlives release() and the next instance; onSeekComplete consumes a saved
	 * PAUSED by pausing after the seek.
	 */
	private static Player.State savedPlaybackState = null;
	private MediaPlayer mediaPlayer;
	private ControllerItem mediaItem;
	private int videoWidth;
	private int videoHeight;
	private static LocalPlayer instance = null;
	private State state = State.STOPPED;
	
	/**
	 * Creates the instance on the first call and again after release() has set it to null.
	 */
	public static LocalPlayer getInstance()
	{
		if (instance == null)
			instance = new LocalPlayer();
		return instance;
	}
	
	private LocalPlayer() 
	{
		super();
		volumeController = new VolumeControlHandler();
	}
	
	public int getVideoDuration() {
		return videoDuration;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setAudioManager(AudioManager audioManager)
	{
		if (volumeController != null)
			((VolumeControlHandler)volumeController).setAudio(audioManager);
	}
	
	public void setUiHelper(UIHelper uiHelper)
	{
		this.uiHelper = uiHelper;
	}
	
	/**
	 * Returns whole seconds, for example 12 750 ms gives 12; 0 when no player exists.
	 */
	public synchronized int getCurrentPosition() 
	{
		return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition()/1000;
	}
	
	public boolean isPlaying()
	{
		return this.state == State.PLAYING ;
	}
	
	public boolean isPaused()
	{
		return this.state == State.PAUSED ;
	}

	public boolean isAdPlaying()
	{
		// An ad also counts while PREPARING or PAUSED, because only STOPPED excludes it.
		return this.state != State.STOPPED && mediaItem instanceof AdItem;
	}

	public State getState()
	{
		return this.state;
	}
	
	public void saveState()
	{
		savedPlaybackState = this.state;
	}

	public void clearState()
	{
		savedPlaybackState = null;
	}

	public void play(ControllerItem mediaItem, int seekPosition) throws Exception
	{
		
			// The repeat check needs the class to be exactly ControllerItem, so an item of any
			// other class never matches and falls through to the later branches; it reads
			// this.mediaItem, which is set whenever the state is PLAYING or PREPARING.
			if ((state == State.PLAYING || state == State.PREPARING) &&
					ControllerItem.class.equals(mediaItem.getClass()) && 
					mediaItem.getNodeId().equals(this.mediaItem.getNodeId()))
				;
			else if (mediaItem.isPhoto())
			{
				// A photo only stores the item; no MediaPlayer is made and the state is not
				// changed.
				uiHelper.showMyPhonePlayerSurface(true);
				uiHelper.displayAdsOnScreen(false);
				this.mediaItem = mediaItem;

			}
			else if (state == State.PAUSED &&
					ControllerItem.class.equals(mediaItem.getClass()) && 
					mediaItem.getNodeId().equals(this.mediaItem.getNodeId()))
				resume();
			else 
			{				
				// A surface that is already valid counts even when surfaceCreated was not received
				// by this instance.
				if (uiHelper.getSurfaceHolder().getSurface().isValid() )
					isSurfaceCreated = true;				
				// Without a surface, playVideo is left to surfaceCreated, which runs it for the
				// mediaItem stored below.
				if (!isSurfaceCreated) {
					uiHelper.showMyPhonePlayerSurface(true);
					uiHelper.displayAdsOnScreen(false);
				}
				this.mediaItem = mediaItem;
				this.videoPosition = seekPosition;
				this.state = State.PREPARING;
				StateChangeEvent event = new StateChangeEvent();
				event.setState(state);
				event.setMessageResId(R.string.lstr_please_wait_message);
				notifyObserversEvent(event);

				if (isSurfaceCreated)
					playVideo();
			}
		
	}
	
	public synchronized void stop() throws Exception 
	{
		// Setting STOPPED first ends the SeekBarUpdater loop on its next check.
		setState(State.STOPPED);
		this.videoDuration = 0;
		boolean stoppedWhenPlaying = false;
		if(mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				stoppedWhenPlaying = true;
			if(! isVideoReadyToBePlayed)
				mediaPlayer.reset();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		// An ad reports "stop" if the player was still playing, otherwise "complete".
		if (mediaItem instanceof AdItem )
		{
			AdPlayerEvent adEvent = new AdPlayerEvent(stoppedWhenPlaying ? "stop" : "complete", (AdItem)mediaItem);
			notifyObserversEvent(adEvent);
		}
		doCleanUp();
		this.uiHelper.showMyPhonePlayerSurface(false);
		this.uiHelper.displayAdsOnScreen(false);
		
	}
	
	public void pause() throws Exception 
	{
		// Needs a player made by playVideo; the PAUSED change also ends the SeekBarUpdater loop.
		setState(State.PAUSED);
		mediaPlayer.pause();
		uiHelper.displayAdsOnScreen(true);
		if (mediaItem instanceof AdItem )
		{
			AdPlayerEvent adEvent = new AdPlayerEvent("pause", (AdItem)mediaItem);
			notifyObserversEvent(adEvent);
		}
	}
	
	/**
	 * Restarts playback, repeats the start event with the known size and duration, and starts a
	 * fresh SeekBarUpdater.
	 */
	public void resume() throws Exception {
		uiHelper.showMyPhonePlayerSurface(true);
		uiHelper.displayAdsOnScreen(false);
		setState(State.PLAYING);
		mediaPlayer.start();
		PlaybackStartingEvent event = new PlaybackStartingEvent(videoWidth, videoHeight, videoDuration);
		event.setAd(mediaItem instanceof AdItem);
		notifyObserversEvent(event);
		if (mediaItem instanceof AdItem )
		{
			AdPlayerEvent adEvent = new AdPlayerEvent("resume", (AdItem)mediaItem);
			notifyObserversEvent(adEvent);
			
		}

		if (executor == null)
		{
			executor = Executors.newCachedThreadPool();
		}
		executor.execute(new SeekBarUpdater());

	}
	
	public void seek(int seekPosition) throws Exception 
	{
		// Seconds become milliseconds, for example 30 gives 30000; ignored when no player exists.
		if(mediaPlayer != null)
			mediaPlayer.seekTo(seekPosition*1000);
	}
	
	public synchronized void release() 
	{
		// Observers are removed first, so nothing that follows reaches them; savedPlaybackState is
		// not cleared here.
		deleteObservers();
		if (volumeController != null)
		{
			volumeController.stopVolumeControl();
			volumeController = null;
		}
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
		uiHelper = null;
		instance = null;
		
	}
	
	public void startVolumeControl() 
	{
		volumeController.startVolumeControl();

	}

	public void stopVolumeControl() 
	{	
		volumeController.stopVolumeControl();
	}

	public void volumeUp(int volumeByDistance) 
	{
		volumeController.volumeUp(volumeByDistance);

	}
	
	public void volumeDown(int volumeByDistance) 
	{
		volumeController.volumeDown(volumeByDistance);
	}
	
	public void onCompletion(MediaPlayer mp) 
	{
		// The state is left as it is, so a PLAYING state stays PLAYING after the end is reported.
		PlaybackFinishingEvent event = new PlaybackFinishingEvent();
		event.setAd(mediaItem instanceof AdItem);
		event.setRemainingTime(0);
		notifyObserversEvent(event);
	}
	
	public void onPrepared(MediaPlayer mp) 
	{
		// The two callbacks can come in either order; whichever arrives second finds the other
		// flag set and starts playback, and the guard blocks a second start once both are true.
		if (!isVideoReadyToBePlayed || !isVideoSizeKnown)
		{
			isVideoReadyToBePlayed = true;
			if (isVideoSizeKnown)
			{
				startVideoPlayback();
			}
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int videoWidth,int videoHeight) 
	{
		// A zero width or height does not count as a known size.
		if (videoWidth != 0 && videoHeight != 0 && (!isVideoReadyToBePlayed || !isVideoSizeKnown))
		{
			isVideoSizeKnown = true;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			if (isVideoReadyToBePlayed)
			{
				startVideoPlayback();
			}
		}
	}

	public void onSeekComplete(MediaPlayer mp)
	{
		if(state == State.PLAYING) {
			uiHelper.showMyPhonePlayerSurface(true);
			uiHelper.displayAdsOnScreen(false);
		}
		
		// A saved PAUSED state is used once: it is cleared, the player paused, and the ad "start"
		// event skipped for this seek.
		if(savedPlaybackState == State.PAUSED) {
			clearState();
		
			try {
				pause();
				return;
			}
			catch(Exception e) {
				Log.e("PlayerActivity", "error: "+ e.getMessage(), e);
			}
		}
		
		// The ad "start" event is sent only if that tracking type is not yet consumed.
		if (mediaItem instanceof AdItem && !((AdItem)mediaItem).isTrackingEventTypeConsumed("start"))
		{
			AdPlayerEvent adEvent = new AdPlayerEvent("start", (AdItem)mediaItem);
			notifyObserversEvent(adEvent);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{		
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		// Starts the stored item, if any, as soon as the surface exists.
		this.isSurfaceCreated = true;
		if (mediaItem != null)
			playVideo();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.isSurfaceCreated = false;		
	}

	/*******************************************
	* 
	* Private part
	* 	
	*******************************************/

	private void setState(State newState)
	{
		// Sends a StateChangeEvent without a message, on the calling thread.
		this.state = newState;
		StateChangeEvent event = new StateChangeEvent();
		event.setState(state);
		notifyObserversEvent(event);
	}
	
	private void notifyObserversEvent(PlayerEvent event)
	{
		// Observable delivers only when the changed flag is set, so it is set before every
		// notification.
		setChanged();
		notifyObservers(event);
	}

	private void startVideoPlayback() 
	{
		// Duration is kept in whole seconds, like the positions.
		this.videoDuration = mediaPlayer.getDuration()/1000;
		PlaybackStartingEvent event = new PlaybackStartingEvent(videoWidth, videoHeight, videoDuration);
		event.setAd(mediaItem instanceof AdItem);
		notifyObserversEvent(event);
		if (mediaItem instanceof AdItem && !((AdItem)mediaItem).isTrackingEventTypeConsumed("impression"))
		{
			AdPlayerEvent adEvent = new AdPlayerEvent("impression", (AdItem)mediaItem);
			notifyObserversEvent(adEvent);
		}
		// The updater loops only while state is PLAYING. This callback can come before the prepare
		// task sets it, so it is set here too. It ends by itself after a stop or pause.
		this.state = State.PLAYING;
		// The updater is queued before start() and loops while the state just set stays PLAYING.
		executor.execute(new SeekBarUpdater());
		mediaPlayer.start();
		// The channel view count rises only for a plain ControllerItem with a channel started from
		// the beginning, that is videoPosition -1 or 0.
		if  (ControllerItem.class.equals(mediaItem.getClass()) && mediaItem.getChannel() != null && videoPosition <= 0)
				AdManager.increaseViewCount(mediaItem.getChannel().getChannelId());
		// Only -1 skips the seek; 0 seeks to the start.
		if (videoPosition != -1)
			mediaPlayer.seekTo(videoPosition*1000);
	}
	
	private void doCleanUp() 
	{
		videoWidth = 0;
		videoHeight = 0;
		isVideoReadyToBePlayed = false;
		isVideoSizeKnown = false;
	}

	private void playVideo() 
	{
		doCleanUp();
		
		String path = null;
		// With no item, observers get the format error and no player is made.
		if(mediaItem == null) {
			ErrorEvent event = new ErrorEvent();
			event.setMessageResId(R.string.lstr_player_error_video_format_message);
			notifyObserversEvent(event);
			return;
		}
		else if (mediaItem instanceof AdItem)
			path = mediaItem.getOriginalUrl();
		else  //resource
			if ((mediaItem.getDirectLink()!=null) && (mediaItem.getDirectLink().startsWith("http")))
			{
				// An http direct link is played as is, and the playback report goes out on its own
				// thread so this call does not wait for it.
				path = mediaItem.getDirectLink();
				new Thread(){
					public void run() {
						RemoteGateway.reportPlayback(mediaItem, "1");
					}
				}.start();						
			} 
			else path = mediaItem.getResource();
			
		
		// Create a new media player and set the listeners; one made for an earlier surface or item
		// is released first.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(uiHelper.getSurfaceHolder());
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		// The music stream is the same one the VolumeControlHandler changes.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// Final copies let the task use this exact player even if mediaPlayer is replaced
		// meanwhile.
		final String s = path;
		final MediaPlayer player = mediaPlayer;
		// prepare() blocks, so it runs on the executor. The PLAYING state change is therefore sent
		// to observers from that worker thread, unless a stop or a newer player came meanwhile.
		executor.execute(new Runnable() {
							public void run() {
								try {
									player.setDataSource(s);
									player.prepare();
									synchronized (LocalPlayer.this) {
										if (player == mediaPlayer)
											setState(State.PLAYING);
									}
								} catch (IllegalStateException e) {
									// Only logged: observers get no ErrorEvent and the state stays
									// PREPARING.
									Log.e("PlayerActivity", "error: "+ e.getMessage(), e);
								} catch (IOException e)  {
									Log.e("PlayerActivity", "error: "+ e.getMessage(), e);
									// A data source or prepare I/O failure reports the format
									// error message.
									ErrorEvent event = new ErrorEvent();
									event.setMessageResId(R.string.lstr_player_error_video_format_message);
									notifyObserversEvent(event);
								}
							}
						});
		
	}


	//Inner classes 
	
	class VolumeControlHandler implements VolumeControl
	{
		/**
		 * Set through setAudioManager; the volume methods use it directly.
		 */
		private AudioManager audio;


		
		public void setAudio(AudioManager audio) {
			this.audio = audio;
		}



		public void startVolumeControl() 
		{
			
		}

		public void stopVolumeControl() 
		{
			
		}

		/**
		 * Clamps at the stream maximum, for example volume 13, max 15, step 5 gives 15; an ad gets
		 * "unmute" only when going from 0 to above 0.
		 */
		public void volumeUp(int volumeByDistance)
		{
			int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int newVol = Math.min(volume + volumeByDistance, max);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, AudioManager.FLAG_SHOW_UI);
			if (mediaItem instanceof AdItem && volume == 0 && newVol > 0)
			{
				AdPlayerEvent adEvent = new AdPlayerEvent("unmute", (AdItem)mediaItem);
				notifyObserversEvent(adEvent);
			}
		}
		
		public void volumeDown(int volumeByDistance)
		{
			int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Clamps at 0, for example 3 minus 5 gives 0; an ad gets "mute" only when moving from
			// above 0 to 0.
			int newVol = Math.max(volume - volumeByDistance, 0);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, AudioManager.FLAG_SHOW_UI);
			if (mediaItem instanceof AdItem && newVol == 0 && volume > 0)
			{
				AdPlayerEvent adEvent = new AdPlayerEvent("mute", (AdItem)mediaItem);
				notifyObserversEvent(adEvent);
			}
		}
	}

	/**
	 * Reports the position each second and sends ad quartile events as the marks are passed.
	 */
	class SeekBarUpdater implements Runnable
	{
		public void run()
		{
			// Ends when the state leaves PLAYING or the thread is interrupted, as by shutdownNow
			// in release().
			while (isPlaying())
			{
				int currentPos = getCurrentPosition();
				PlaybackPositionEvent event = new PlaybackPositionEvent();
				event.setPosition(currentPos);
				event.setDuration(videoDuration);
				event.setAd(mediaItem instanceof AdItem);
				notifyObserversEvent(event);
				if (mediaItem instanceof AdItem )
				{
					AdItem adItem = (AdItem)mediaItem;
					// Marks are checked from the highest down, so a tick sends at most one, and an
					// already consumed higher mark lets the next lower one be tried; with integer
					// math a 30 s ad gives marks at 22, 15 and 7 s.
					if (currentPos >= Math.round(videoDuration * 3/4)  && !adItem.isTrackingEventTypeConsumed("thirdQuartile"))
					{
						AdPlayerEvent adEvent = new AdPlayerEvent("thirdQuartile", adItem);
						notifyObserversEvent(adEvent);
					}
					else if (currentPos >= Math.round(videoDuration/2) && !adItem.isTrackingEventTypeConsumed("midpoint"))
					{
						AdPlayerEvent adEvent = new AdPlayerEvent("midpoint", adItem);
						notifyObserversEvent(adEvent);						
					}
					else if (currentPos >= Math.round(videoDuration/4) && !adItem.isTrackingEventTypeConsumed("firstQuartile"))					
					{
						AdPlayerEvent adEvent = new AdPlayerEvent("firstQuartile", adItem);
						notifyObserversEvent(adEvent);						
					}
				}
				try {
					Thread.sleep(1000);
				}catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}





}
