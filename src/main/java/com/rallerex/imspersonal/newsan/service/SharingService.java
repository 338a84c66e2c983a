/*
 * Builds the phone's media server and its control point once, in initialize(), then runs every
 * start and stop of sharing in order on one background thread and reports results to registered
 * clients through broadcast(). A client binds, calls initialize(), then startSharing(); start()
 * takes the multicast lock on Wi-Fi, starts the server, and starts the controller only on Wi-Fi.
 * The ims, sharing and controlPointStarted fields are shared between binder threads and the
 * executor thread, hence volatile. Most binder methods delegate straight to ims or controller, so
 * they may only be called after initialize() has succeeded.
 */
package com.rallerex.imspersonal.newsan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsEvent;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.controller.AdItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.GetPositionInfoResponse;
import com.rallerex.imspersonal.newsan.upnp.av.controller.MediaController;
import com.rallerex.imspersonal.newsan.upnp.av.controller.UPnPException;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ResourceUtil;
import com.rallerex.imspersonal.newsan.youtube.Config;
import com.rallerex.imspersonal.newsan.youtube.URLHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the phone's media server (IMSServer) and the control point on its content directory
 * (MediaController), and answers ISharingService through them. It runs in the app's process:
 * the server and the controller report progress and devices back through
 * AmsApplication.getSharingService(), and the listeners registered here hear about them.
 */
public class SharingService extends Service {
	/**
	 * Log tag, also used as the name of the multicast lock.
	 */
	private static final String TAG = "IMS:SharingService";

	/** Device description and the SCPDs of ContentDirectory, ConnectionManager and the registrar. */
	private static final String[] DESCRIPTIONS = { "description/MediaServer.xml", "description/ContentDirectory.xml",
			"description/ConnectionManager.xml", "description/MediaReceiverRegistrar.xml" };

	/**
	 * Static, so registrations belong to the process rather than to one service instance;
	 * sessionStarted calls them in the order added, and adding the same listener twice notifies it
	 * twice.
	 */
	private static final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();

	/** Listeners are told apart by their binder, never by equals(). */
	private final List<ISharingServiceListener> listeners = new CopyOnWriteArrayList<ISharingServiceListener>();

	/** Starts and stops run here in the order they were asked for, off the caller's thread. */
	private final ExecutorService sharingExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Null until initialize() succeeds; non-null also means controller has been set, since
	 * controller is written before this volatile field.
	 */
	private volatile IMSServer ims;
	private MediaController controller;
	/**
	 * Becomes true only after the server started, and is cleared first thing in stop().
	 */
	private volatile boolean sharing;
	/**
	 * Records whether controller.start() ran, so stop() only stops a control point that was
	 * started.
	 */
	private volatile boolean controlPointStarted;
	/**
	 * Created lazily on the first Wi-Fi start and reused; not reference-counted, so one release
	 * undoes any number of acquires.
	 */
	private WifiManager.MulticastLock multicastLock;

	public static void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub and so shares one server.
		return binder;
	}

	@Override
	public void onDestroy() {
		// Queued behind any pending start, so the sharing check sees its outcome; shutdown() still
		// lets this queued task run but accepts no new ones.
		sharingExecutor.execute(() -> {
			if (sharing)
				stop();
		});
		sharingExecutor.shutdown();
		super.onDestroy();
	}

	/**
	 * Lets broadcast() take lambdas that throw RemoteException.
	 */
	private interface ListenerCall {
		void call(ISharingServiceListener listener) throws RemoteException;
	}

	/**
	 * Each listener's failure is logged and skipped, so one dead client does not keep the rest
	 * from hearing the event; the copy-on-write list iterates a snapshot, so register or
	 * unregister during a broadcast does not disturb the loop.
	 */
	private void broadcast(ListenerCall call) {
		for (ISharingServiceListener listener : listeners) {
			try {
				call.call(listener);
			} catch (Exception e) {
				Log.w(TAG, "listener failed", e);
			}
		}
	}

	/**
	 * Turns any exception into the RemoteException the binder methods declare, with the cause's
	 * toString as the message and the cause attached.
	 */
	private static RemoteException failure(Exception e) {
		return (RemoteException) new RemoteException(e.toString()).initCause(e);
	}

	/**
	 * Any failure, including the server refusing to start, ends in START_FAILED and leaves sharing
	 * false.
	 */
	private void start(boolean reloadFeeds, boolean reloadLibrary) {
		try {
			// SSDP needs multicast, which Wi-Fi drops unless a lock is held; the control point only
			// runs on Wi-Fi, as IMSServer only searches there.
			boolean wifi = NetworkUtil.ConnectionType.WIFI.equals(NetworkUtil.getConnectionType());
			if (wifi) {
				if (multicastLock == null) {
					WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					multicastLock = wm.createMulticastLock(TAG);
					multicastLock.setReferenceCounted(false);
				}
				multicastLock.acquire();
			}
			// A false return is thrown so it takes the same failure path as an exception.
			if (!ims.start(reloadFeeds, reloadLibrary))
				throw new IllegalStateException("media server did not start");
			if (wifi)
				controller.start();
			// On mobile data the server runs without a control point, and search() then does
			// nothing.
			controlPointStarted = wifi;
			sharing = true;
			broadcast(l -> l.onSharingStarted());
		} catch (Exception e) {
			Log.w(TAG, "start failed", e);
			broadcast(l -> l.onSharingOperationFailed(AmsEvent.SharingError.START_FAILED));
		}
	}

	private void stop() {
		try {
			// Cleared before anything is torn down so search() stops touching the controller.
			sharing = false;
			if (controlPointStarted)
				controller.stop();
			controlPointStarted = false;
			ims.stop();
			// The lock exists only if some start ran on Wi-Fi; isHeld() skips the release when it
			// was not acquired this time.
			if (multicastLock != null && multicastLock.isHeld())
				multicastLock.release();
			broadcast(l -> l.onSharingStopped());
		} catch (Exception e) {
			Log.w(TAG, "stop failed", e);
			broadcast(l -> l.onSharingOperationFailed(AmsEvent.SharingError.STOP_FAILED));
		}
	}

	private final ISharingService.Stub binder = new ISharingService.Stub() {

		// Synchronized so concurrent first calls build a single server; later calls return without
		// a broadcast. The four assets are read as UTF-8 in DESCRIPTIONS order and passed in that
		// order. ims is assigned last, so a failure leaves it null and a later call retries from
		// scratch.
		public synchronized void initialize() throws RemoteException {
			if (ims != null)
				return;
			try {
				String[] xml = new String[DESCRIPTIONS.length];
				for (int i = 0; i < xml.length; i++)
					xml[i] = new String(ResourceUtil.byteContentsOfAsset(SharingService.this, DESCRIPTIONS[i]),
							StandardCharsets.UTF_8);
				IMSServer server = new IMSServer(xml[0], xml[1], xml[2], xml[3]);
				controller = new MediaController(server.getContentDirectoryService());
				server.setController(controller);
				controller.setServer(server);
				PreferenceManager.getDefaultSharedPreferences(SharingService.this)
						.registerOnSharedPreferenceChangeListener(server);
				ims = server;
			} catch (Exception e) {
				throw failure(e);
			}
			broadcast(l -> l.onMediaServerCreated());
		}

		public boolean isServerCreated() {
			return ims != null && controller != null;
		}

		// Returns at once; the outcome arrives later as onSharingStarted or
		// onSharingOperationFailed.
		public void startSharing(boolean reloadFeeds, boolean reloadLibrary) {
			sharingExecutor.execute(() -> start(reloadFeeds, reloadLibrary));
		}

		public void stopSharing() {
			sharingExecutor.execute(() -> {
				// Before initialize() there is nothing to stop, and no stop event is sent.
				if (ims != null)
					stop();
			});
		}

		public boolean isSharing() {
			return sharing;
		}

		// Does nothing unless sharing with a running control point.
		public void search() {
			if (sharing && controlPointStarted) {
				controller.search();
				controller.pingRenderers();
			}
		}

		public void cancel() {
			controller.cancel();
		}

		/** The address comes as WifiInfo.getIpAddress() gives it: the first octet in the low byte. */
		public void setServerIp(int ip) {
			HostInterface.setInterface((ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
					+ ((ip >> 24) & 0xff));
		}

		public void clearConnectionType() {
			NetworkUtil.clearConnectionType();
		}

		// Sets the static session values before telling session listeners, so they can already
		// read them; runs on the calling binder thread.
		public void sessionStarted(String sessionId, String rallerexIcon, String rallerexLink) {
			UPnP.gwSessionId = sessionId;
			IMSServer.rallerexIcon = rallerexIcon;
			IMSServer.rallerexLink = rallerexLink;
			for (SessionListener listener : sessionListeners)
				listener.onSessionStarted(sessionId);
		}

		public void setYoutubeDS(boolean enable) {
			Config.directStreaming = enable;
		}

		public void setFormulasLastUpdate(long lastUpdate) {
			URLHelper.formulasLastUpdate = lastUpdate;
		}

		// Relays a startup progress value to every listener.
		public void changeProgress(int status) {
			broadcast(l -> l.onStartupProgressChange(status));
		}

		public void deviceAdded(String deviceType, ParcelableDevice device) {
			broadcast(l -> l.onDeviceAdded(deviceType, device));
		}

		public void deviceRemoved(String deviceType, ParcelableDevice device) {
			broadcast(l -> l.onDeviceRemoved(deviceType, device));
		}

		// Removing first makes a repeated registration of the same client replace the old entry
		// instead of adding a second one.
		public void registerSharingListener(ISharingServiceListener listener) {
			unregisterSharingListener(listener);
			listeners.add(listener);
		}

		public void unregisterSharingListener(ISharingServiceListener listener) {
			IBinder b = listener.asBinder();
			// Proxies for one remote object share the same IBinder within a process, so identity
			// comparison finds a client even through a fresh proxy.
			listeners.removeIf(l -> l.asBinder() == b);
		}

		public void onServerNameChanged(String name) {
			ims.setFriendlyName(name);
		}

		public Channel[] getChannels() {
			return ims.getChannels();
		}

		public ControllerItem getItem(String nodeId) {
			return controller.getItem(nodeId);
		}

		public ControllerItem[] getItemsById(String nodeId, boolean flat) {
			// Both range bounds are passed as -1 here, where getItemsByIdInRange takes them from
			// the caller.
			return controller.getItems(nodeId, flat, -1, -1);
		}

		public ControllerItem[] getItemsByIdInRange(String nodeId, boolean flat, int from, int to) {
			return controller.getItems(nodeId, flat, from, to);
		}

		public int getItemsCountById(String nodeId) {
			return controller.getItemsCount(nodeId);
		}

		// Position matters to callers: phone pictures, songs and videos first, then network
		// playback counts for image, audio and video.
		public int[] getItemsCount() {
			return new int[] { controller.getItemsCount(UPnPAVConstants.ID.PHONE_PICTURES_ALL_PICTURES),
					controller.getItemsCount(UPnPAVConstants.ID.PHONE_AUDIO_SONGS),
					controller.getItemsCount(UPnPAVConstants.ID.PHONE_VIDEOS_ALL_VIDEOS),
					ContentDirectory.getMyNetworkPlaybackCount("image"),
					ContentDirectory.getMyNetworkPlaybackCount("audio"),
					ContentDirectory.getMyNetworkPlaybackCount("video") };
		}

		public String getChildCount(String nodeId) {
			return controller.getChildCount(nodeId);
		}

		public int updateRemoteService(String nodeId, int startIndex, String query) throws RemoteException {
			try {
				return ims.updateRemoteDir(nodeId, startIndex, query);
			} catch (Exception e) {
				throw failure(e);
			}
		}

		public void clearRemoteService(String rootId) {
			ims.clearDir(rootId);
		}

		public String updateNowPlaying(String nodeId, String mediaType, int sourceType, String parentId) {
			// The last argument is always null on this path.
			return ims.updateNowPlaying(nodeId, mediaType, sourceType, parentId, null);
		}

		public ControllerItem createSingleItem(Uri uri, String contentType) {
			return ims.createSingleItem(uri, contentType);
		}

		/** IMSServer keeps -2 until a PlayStation has fetched from the server. */
		public boolean isPS() {
			// Any value other than -2 counts as a PlayStation having fetched.
			return ims.getPS() != -2;
		}

		public AdItem[] getAds(int channelId, int viewCount) {
			return controller.getAds(channelId, viewCount);
		}

		public ParcelableDevice[] getRenderers() {
			return controller.getRenderers();
		}

		public ParcelableDevice[] getMediaServers() {
			return controller.getMediaServers();
		}

		// A browse failure comes back as a single item of source type ERROR whose title is the
		// error message, so callers must check the first item's type.
		public ControllerItem[] browseMediaServer(String nodeId, boolean isRoot) {
			try {
				return controller.browseMediaServer(nodeId, isRoot);
			} catch (UPnPException e) {
				ControllerItem error = new ControllerItem();
				error.setSourceType(ControllerItem.SourceType.ERROR);
				error.setTitle(e.getMessage());
				return new ControllerItem[] { error };
			}
		}

		public String getCurrentMediaServerUDN() {
			return controller.getCurrentMediaServerUDN();
		}

		public void increaseMyNetworkCount(String mediaType, String nodeId) {
			ContentDirectory.increaseMyNetworkPlaybackCount(mediaType, nodeId);
		}

		public String play(String udn, String nodeId, int nextPrev) {
			return controller.play(udn, nodeId, nextPrev);
		}

		public boolean playAd(AdItem adItem, String udn) {
			return controller.playAd(adItem, udn);
		}

		public boolean resume(String udn) {
			return controller.resume(udn);
		}

		public boolean pause(String udn) {
			return controller.pause(udn);
		}

		public boolean stopPlayback(String udn) {
			return controller.stopPlayback(udn);
		}

		public boolean seek(String udn, int seconds) {
			return controller.seek(udn, seconds);
		}

		public int increaseVolume(String udn, int delta) {
			return controller.increaseVolume(udn, delta);
		}

		public String[] getPositionInfo(String udn, int lastPosition) {
			GetPositionInfoResponse info = controller.getPositionInfo(udn, lastPosition);
			// Gives transport state, relative time and track duration in that order, or null when
			// the controller had no answer.
			return info == null ? null
					: new String[] { info.getCurrentTransportState(), info.getRelTime(), info.getTrackDuration() };
		}
	};
}
