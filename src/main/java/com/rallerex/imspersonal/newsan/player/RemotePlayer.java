package com.rallerex.imspersonal.newsan.player;

import android.os.RemoteException;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.player.event.ErrorEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackFinishingEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackPositionEvent;
import com.rallerex.imspersonal.newsan.player.event.PlayerEvent;
import com.rallerex.imspersonal.newsan.player.event.StateChangeEvent;
import com.rallerex.imspersonal.newsan.player.event.VolumeChangeEvent;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.AdItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.MediaController;
import com.rallerex.imspersonal.newsan.util.Duration;

import java.util.Observable;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player on the renderer chosen in the device list, a UPnP renderer or an Apple TV, driven
 * through the sharing service's MediaController. Renderer calls run one after the other on a
 * worker thread; the updater thread has the worker poll the renderer every second for its state
 * and position. In BACKGROUND mode, with no player screen, the updater goes on through the media
 * item queue and ends when it is empty.
 */
public class RemotePlayer extends Observable implements Player {
	private static final String TAG = "IMS:RemotePlayer";

	/** Remaining seconds at which the player screen is told to count down to the next item. */
	private static final int FINISHING_TIME = 15;

	public enum PlayerMode {
		FOREGROUND, BACKGROUND
	}

	public static UpdaterThread remotePlayUpdaterThread;

	private static RemotePlayer instance;
	private static volatile int[] lastPosition = { 0, 0 };
	private static volatile String nowPlayingTitle = "";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile String udn;
	private volatile PlayerMode mode = PlayerMode.FOREGROUND;
	private volatile Queue<ControllerItem> mediaItemQueue;
	private volatile int photoSlideMode = MediaController.DEFAULT;
	private volatile State state = State.STOPPED;
	private volatile ControllerItem mediaItem;
	private volatile int position;
	private volatile int duration;
	private int pendingSeek;
	private boolean finishingSent;
	/** When the renderer accepted the item now preparing (ms), 0 before. */
	private volatile long acceptedAt;

	public static synchronized RemotePlayer getInstance() {
		if (instance == null)
			instance = new RemotePlayer();
		return instance;
	}

	/** True while an updater follows a renderer, also after the player screen has closed. */
	public static boolean isActive() {
		UpdaterThread updater = remotePlayUpdaterThread;
		return updater != null && updater.isAlive();
	}

	/** {position, duration} in seconds, as the renderer last reported them. */
	public static int[] getLastPosition() {
		return lastPosition;
	}

	public static String getNowPlayingTitle() {
		return nowPlayingTitle;
	}

	public class UpdaterThread extends Thread {
		public RemotePlayer getCurrentRemotePlayer() {
			return RemotePlayer.this;
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted() && worker.submit(RemotePlayer.this::update).get())
					sleep(1000);
			} catch (Exception e) {
				// interrupted, or the player was released
			}
			synchronized (RemotePlayer.class) {
				if (remotePlayUpdaterThread == this)
					remotePlayUpdaterThread = null;
			}
		}
	}

	private interface Command {
		void run(ISharingService service) throws Exception;
	}

	/** Queues a renderer call; fails at once when the sharing service is not bound. */
	private void execute(final Command command) throws RemoteException {
		final ISharingService service = AmsApplication.getApplication().getSharingService();
		if (service == null)
			throw new RemoteException("sharing service not bound");
		worker.execute(() -> {
			try {
				command.run(service);
			} catch (Exception e) {
				Log.w(TAG, "renderer call failed", e);
			}
		});
	}

	public void setRemoteDevice(IconedListItem device) {
		udn = device.udn;
	}

	public void setMode(PlayerMode mode) {
		this.mode = mode;
	}

	public void setMediaItemQueue(Queue<ControllerItem> queue) {
		mediaItemQueue = queue;
	}

	/** 1 or -1: the next photo slides in from the right or the left (Apple TV). */
	public void setPhotoSlideMode(int direction) {
		photoSlideMode = direction;
	}

	/** The player screen is back: it hears the current state. */
	public void activate() {
		notifyState();
	}

	/** The player screen is gone: nobody listens any more. */
	public void deactivate() {
		deleteObservers();
	}

	public void play(final ControllerItem item, final int seekPosition) throws RemoteException {
		final int slide = photoSlideMode;
		photoSlideMode = MediaController.DEFAULT;
		execute(service -> {
			mediaItem = item;
			nowPlayingTitle = item.getTitle() == null ? "" : item.getTitle();
			position = 0;
			duration = item.getDuration();
			lastPosition = new int[] { 0, duration };
			pendingSeek = seekPosition;
			finishingSent = false;
			acceptedAt = 0;
			setState(State.PREPARING);
			String error = (item instanceof AdItem) ? (service.playAd((AdItem) item, udn) ? null : "")
					: service.play(udn, item.getNodeId(), slide);
			if (error != null) {
				Log.w(TAG, "renderer refused " + item.getNodeId() + ": " + error);
				state = State.STOPPED;
				notifyEvent(new ErrorEvent());
			} else if (item.isPhoto()) {
				setState(State.PLAYING);
			} else {
				acceptedAt = System.currentTimeMillis();
			}
		});
		startUpdater();
	}

	private void startUpdater() {
		synchronized (RemotePlayer.class) {
			if (remotePlayUpdaterThread != null && remotePlayUpdaterThread.getCurrentRemotePlayer() == this
					&& remotePlayUpdaterThread.isAlive())
				return;
			if (remotePlayUpdaterThread != null)
				remotePlayUpdaterThread.interrupt();
			remotePlayUpdaterThread = new UpdaterThread();
			remotePlayUpdaterThread.start();
		}
	}

	/** One poll of the renderer, on the worker thread; false ends the updater. */
	private boolean update() throws RemoteException {
		ControllerItem item = mediaItem;
		if (state == State.STOPPED || item == null || item.isPhoto())
			return mode == PlayerMode.FOREGROUND || state != State.STOPPED || playNextInQueue();
		String[] info = AmsApplication.getApplication().getSharingService().getPositionInfo(udn, position);
		if (info == null || state == State.STOPPED)
			return true;
		String transport = info[0];
		if ("PLAYING".equals(transport) || "PAUSED_PLAYBACK".equals(transport)) {
			position = Duration.parse(info[1]);
			int reported = Duration.parse(info[2]);
			if (reported > 0)
				duration = reported;
			lastPosition = new int[] { position, duration };
			setState("PLAYING".equals(transport) ? State.PLAYING : State.PAUSED);
			if (pendingSeek > 0 && state == State.PLAYING) {
				AmsApplication.getApplication().getSharingService().seek(udn, pendingSeek);
				pendingSeek = 0;
			}
			PlaybackPositionEvent event = new PlaybackPositionEvent();
			event.setPosition(position);
			event.setDuration(duration);
			event.setAd(item instanceof AdItem);
			notifyEvent(event);
			if (duration > 0 && duration - position <= FINISHING_TIME)
				finishing(duration - position);
		} else if (("STOPPED".equals(transport) || "NO_MEDIA_PRESENT".equals(transport)) && (state != State.PREPARING
				|| acceptedAt > 0 && duration > 0 && System.currentTimeMillis() - acceptedAt > duration * 1000L + 2000)) {
			// the renderer has come to the end of the item (or, still stopped longer than the item
			// lasts since it accepted it, played it between two polls or never started it)
			setState(State.STOPPED);
			finishing(0);
			if (mode == PlayerMode.BACKGROUND)
				return playNextInQueue();
		}
		return true;
	}

	private void finishing(int remainingTime) {
		if (!finishingSent) {
			finishingSent = true;
			PlaybackFinishingEvent event = new PlaybackFinishingEvent();
			event.setAd(mediaItem instanceof AdItem);
			event.setRemainingTime(remainingTime);
			notifyEvent(event);
		}
	}

	private boolean playNextInQueue() throws RemoteException {
		Queue<ControllerItem> queue = mediaItemQueue;
		ControllerItem next = (queue == null) ? null : queue.poll();
		if (next == null)
			return false;
		play(next, 0);
		return true;
	}

	public void pause() throws RemoteException {
		execute(service -> {
			if (service.pause(udn))
				setState(State.PAUSED);
		});
	}

	public void resume() throws RemoteException {
		execute(service -> {
			if (service.resume(udn))
				setState(State.PLAYING);
		});
	}

	public void stop() throws RemoteException {
		execute(service -> service.stopPlayback(udn));
		mediaItemQueue = null;
		setState(State.STOPPED);
	}

	public void seek(final int seekPosition) throws Exception {
		final ISharingService service = AmsApplication.getApplication().getSharingService();
		if (worker.submit(() -> service.seek(udn, seekPosition)).get())
			position = seekPosition;
	}

	/** Ends the updater and the worker; the next getInstance() makes a new player. */
	public void release() {
		deleteObservers();
		synchronized (RemotePlayer.class) {
			if (remotePlayUpdaterThread != null && remotePlayUpdaterThread.getCurrentRemotePlayer() == this) {
				remotePlayUpdaterThread.interrupt();
				remotePlayUpdaterThread = null;
			}
			if (instance == this)
				instance = null;
		}
		worker.shutdown();
	}

	public void saveState() {
	}

	public void clearState() {
	}

	public boolean isAdPlaying() {
		return state != State.STOPPED && mediaItem instanceof AdItem;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isPlaying() {
		return state == State.PLAYING;
	}

	public int getCurrentPosition() {
		return position;
	}

	public int getVideoDuration() {
		return duration;
	}

	public State getState() {
		return state;
	}

	public void startVolumeControl() {
	}

	public void stopVolumeControl() {
	}

	public void volumeUp(int step) {
		changeVolume(step);
	}

	public void volumeDown(int step) {
		changeVolume(-step);
	}

	/** The renderer's new volume, or -1 when it has none, goes to the observers. */
	private void changeVolume(final int delta) {
		try {
			execute(service -> notifyEvent(new VolumeChangeEvent(service.increaseVolume(udn, delta))));
		} catch (RemoteException e) {
			notifyEvent(new VolumeChangeEvent(-1));
		}
	}

	private void setState(State newState) {
		if (state != newState) {
			state = newState;
			notifyState();
		}
	}

	private void notifyState() {
		StateChangeEvent event = new StateChangeEvent();
		event.setState(state);
		notifyEvent(event);
	}

	private void notifyEvent(PlayerEvent event) {
		setChanged();
		notifyObservers(event);
	}
}
