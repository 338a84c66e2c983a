/*
 * Runs the phone's UPnP media server. It builds a content tree of phone picture, music and video
 * directories, plus remote channel directories fetched from a gateway. It registers media formats
 * and answers extra HTTP GET paths with HTML or JSON listings. start either rebuilds the whole
 * tree through initMediaDirectories or refreshes the existing phone directories. It then either
 * sets an advertiser on a mobile connection or sends SSDP searches and starts the base server. The
 * channels list and mediaDirectories map are filled together by initMediaDirectories and read by
 * getChannels, updateDirectory and clearDir, while now-playing containers are refilled by
 * updateNowPlaying.
 */
package com.rallerex.imspersonal.newsan.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.http.HTTPHeader;
import com.rallerex.imspersonal.newsan.http.HTTPRequest;
import com.rallerex.imspersonal.newsan.http.HTTPResponse;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.service.audio.AudioDirectory;
import com.rallerex.imspersonal.newsan.service.photo.PhotoDirectory;
import com.rallerex.imspersonal.newsan.service.remote.RemoteDirectory;
import com.rallerex.imspersonal.newsan.service.video.VideoDirectory;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.MediaController;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.server.Directory;
import com.rallerex.imspersonal.newsan.upnp.av.server.HTMLOutputFormat;
import com.rallerex.imspersonal.newsan.upnp.av.server.JSONOutputFormat;
import com.rallerex.imspersonal.newsan.upnp.av.server.MediaServer;
import com.rallerex.imspersonal.newsan.upnp.av.server.OutputFormat;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentProperty;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FormatNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.ItemNode;
import com.rallerex.imspersonal.newsan.upnp.device.Advertiser;
import com.rallerex.imspersonal.newsan.upnp.device.InvalidDescriptionException;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.LogWrapper;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;
import com.rallerex.imspersonal.newsan.util.ResourceUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This object extends CDS  Server; it hosts the 3 content directories (Pictures, Music and Videos).
 * Also this object is responsible of initializing the media from the phone
 * 
 */
public class IMSServer extends MediaServer implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG = "IMSServer";

	/**
	 * Number of rounds of SSDP searches sent by start; each round covers every target in
	 * iSearchDeviceTypesList, so 2 rounds over 2 targets post 4 search requests.
	 */
	private static final int MSEARCH_REQUESTS_REPEAT_COUNT = 2;

	/** The common prefix for the format class names: */
	private static final String AMS_FORMATS_PACKAGE = "com.rallerex.imspersonal.newsan.upnp.av.format";

	/**
	 * Only rallerexIcon is read in this class; initMediaDirectories appends an icon-only channel
	 * when it is non-null.
	 */
	public static String rallerexLink;
	public static String rallerexIcon;

	private Context iAppContext = null;

	/**
	 * Keyed by "Images", "Audio" and "Videos" for the phone directories and by root ID for each
	 * remote channel directory; it is cleared and refilled on every reload.
	 */
	private Map<String, Directory> mediaDirectories = new HashMap<String, Directory>();

	/**
	 * Used by updateNowPlaying to resolve network sources; it stays null until setController is
	 * called.
	 */
	private MediaController controller;

	/**
	 * Fallback name for onSharedPreferenceChanged when "serverNamePref" has no value.
	 */
	private String iDefaultServerName = AmsApplication.getContext().getString(R.string.lstr_default_server_name);

	// {targets} used for SSDP search
	private String[] iSearchDeviceTypesList = { "urn:schemas-upnp-org:device:MediaRenderer:1",
			"urn:schemas-upnp-org:device:MediaServer:1" };

	/**
	 * Simple class names that createFormat joins to AMS_FORMATS_PACKAGE; a name without a matching
	 * class is logged and skipped, not fatal.
	 */
	private String[] iSupportedFormats = { "JPEGFormat", "PNGFormat", "GIFFormat", "MP3Format", "MPEGAudioFormat",
			"WindowsAudioFormat", "MPEGVideoFormat", "MPEG2VideoFormat", "AVIFormat", "ThreeGPPFormat",
			"QuicktimeFormat", "WindowsVideoFormat" };

	/**
	 * Defines the currently supported feeds (directories) on the IMS, as received from the IMS-GW.
	 */
	private List<Channel> channels;

	/**
	 * Starts at -2 and becomes -1 when the first matching request claims it with compareAndSet, so
	 * only one gateway notification thread is ever started. It finally holds the device ID
	 * returned by notifyGateway, so getPS tells the three stages apart.
	 */
	private final AtomicInteger ps = new AtomicInteger(-2);

	/**
	 * @param description
	 *            device description
	 * @param contentDirectorySCPD
	 *            service description
	 * @param connectionManagerSCPD
	 *            service description
	 * @param mediaReceiverRegistrarSCPD
	 *            service description
	 * @throws InvalidDescriptionException
	 *             thrown if the device contains invalid description file
	 */
	public IMSServer(String description, String contentDirectorySCPD,
			String connectionManagerSCPD, String mediaReceiverRegistrarSCPD)
			throws InvalidDescriptionException {
		// The base class must be built before the formats can be registered on it, which is why
		// initFormats runs after super and after the context is stored.
		super(description, contentDirectorySCPD, connectionManagerSCPD,
				mediaReceiverRegistrarSCPD);

		iAppContext = AmsApplication.getContext();
		initFormats();
	}

	/**
	 * The stored name (or the default string) gets the device manufacturer and model appended in
	 * brackets, e.g. "Server [Maker X1]" for a name "Server" on a device with manufacturer "Maker"
	 * and model "X1".
	 */
	private void setFriendlyNameFromPreferences() {
		Context ctx = AmsApplication.getContext();
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ctx);
		String friendlyName = preference.getString("serverNamePref", ctx.getString(R.string.lstr_default_server_name));
		friendlyName += " [" + Build.MANUFACTURER + " " + Build.MODEL + "]";
		setFriendlyName(friendlyName);
	}

	/**
	 * Starts the server, the parsing of the 3 contentDirectories and begins the advertising.
	 */
	public boolean start(boolean channelsUpdated, boolean reload) {
		// The name is set before any directory work, so the refreshed friendly name is in place
		// before advertising or super.start.
		setFriendlyNameFromPreferences();
		// reload rebuilds the whole tree and may refetch channels; otherwise the existing phone
		// directories are refreshed in place. That path expects a prior reload to have put the
		// "Audio", "Images" and "Videos" keys in the map; if a key is missing, the null cast
		// result throws and the catch only logs it.
		if (reload)
			initMediaDirectories(iAppContext.getContentResolver(), channelsUpdated);
		else {
			// isInitializing reports true for the whole refresh, including the now-playing repair,
			// and false again once it ends.
			this.initializing = true;
			try {
				AudioDirectory audio = (AudioDirectory) mediaDirectories.get("Audio");
				if (audio.isUpdated()) {
					// The flag is cleared before updateDir runs, so a change flagged during the
					// update is kept for the next start.
					audio.setUpdated(false);
					audio.updateDir();
				}
				PhotoDirectory photos = (PhotoDirectory) mediaDirectories.get("Images");
				if (photos.isUpdated()) {
					photos.setUpdated(false);
					photos.updateDir();
				}
				VideoDirectory videos = (VideoDirectory) mediaDirectories.get("Videos");
				if (videos.isUpdated()) {
					videos.setUpdated(false);
					videos.updateDir();
				}
			} catch (Exception e) {
				Log.w(TAG, "error starting ims server.", e);
			}
			updateAllNowPlaying();
			this.initializing = false;
		}
		// On a mobile connection only an Advertiser is set and the method returns true without
		// calling super.start. On any other connection, search failures are logged and the result
		// of the base start is returned.
		if (NetworkUtil.ConnectionType.MOBILE.equals(NetworkUtil.getConnectionType()))
			setAdvertiser(new Advertiser(this));
		else {
			try {
				sendMSearchPackets(MSEARCH_REQUESTS_REPEAT_COUNT);
			} catch (Exception e) {
				Log.w(TAG, "warning: " + e.getMessage());
			}
			return super.start();
		}
		return true;
	}

	private void sendMSearchPackets(int msearchRequestsRepeatCount) {
		for (int i = 0; i < msearchRequestsRepeatCount; i++) {
			// Each call posts one search request per device type in the target list.
			ssdpSearch(iSearchDeviceTypesList);
		}
	}

	private void ssdpSearch(String[] targets) {
		for (String target : targets) {
			postSearchRequest(target, 10);
		}
	}

	/** Initializes (static) supported format classes: */
	private void initFormats() {
		// Formats are registered in array order, and a null from createFormat is dropped.
		for (String format : iSupportedFormats) {
			Format mediaFormat = createFormat(format);
			if (mediaFormat != null)
				addFormat(mediaFormat);
		}
	}

	/**
	 * Creates and returns a format by it's name. The name should not include the path , e.g.: MP3Format, JPGFormat, etc.
	 * 
	 * @param formatClassName
	 *            The name of the format to be created.
	 * @return an instance of the format or null if the class is not found or it is not of type Format.
	 */
	@SuppressWarnings("unchecked")
	private static Format createFormat(String formatClassName) {
		// Builds the fully qualified name, e.g. "MP3Format" becomes AMS_FORMATS_PACKAGE +
		// ".MP3Format", then loads it by reflection and calls its no-argument constructor.
		String className = AMS_FORMATS_PACKAGE + "." + formatClassName;
		Format formatInstance = null;
		try {
			Class<Format> classDefinition = (Class<Format>) Class.forName(className);
			formatInstance = classDefinition.newInstance();
		} catch (InstantiationException e) {
			LogWrapper.d(TAG, e.toString());
		} catch (IllegalAccessException e) {
			LogWrapper.d(TAG, e.toString());
		} catch (ClassNotFoundException e) {
			LogWrapper.d(TAG, "Format class def not found for name: " + formatClassName);
		}
		return formatInstance;
	}

	/**
	 * @param resourceURI
	 *            image resource URI
	 * @return image data as array of bytes
	 */
	@Override
	public synchronized byte[] getImageData(String resourceURI) {
		// Only one leading slash is removed, turning "/icon.png" into the asset path "icon.png".
		// The result is null when there is no context or when reading the asset throws
		// IOException.
		if (resourceURI.startsWith("/")) {
			resourceURI = resourceURI.substring(1);
		}
		byte[] data = null;
		try {
			if (iAppContext != null) {
				data = ResourceUtil.byteContentsOfAsset(iAppContext, resourceURI);
			}
		} catch (IOException ex) {
		}
		return data;
	}

	/**
	 * Progress codes handed to the sharing service's changeProgress during initMediaDirectories,
	 * from the phone stages 0–2 through CHANNELS to COMPLETED at 100.
	 */
	public static class Status {
		public final static int INITIALIZING = -1;
		public final static int PHONE_PICTURES = 0;
		public final static int PHONE_MUSIC = 1;
		public final static int PHONE_VIDEOS = 2;
		public final static int FACEBOOK = 3;
		public final static int PICASA = 4;
		public final static int CHANNELS = 5;
		public final static int COMPLETED = 100;
	}

	/**
	 * Populates the in-memory tree of (static) media directories.
	 * 
	 * @param resolver
	 *            the resolver for the content provider
	 */
	private void initMediaDirectories(ContentResolver resolver, boolean reloadFeeds) {
		// Existing directories and map entries are dropped first so a reload does not register the
		// same directories twice.
		removeAllContentDirectories();
		mediaDirectories.clear();
		channels = new LinkedList<Channel>();

		try {
			// Progress reporting is best effort; any exception from the sharing service is ignored
			// so it never stops the tree from being built.
			AmsApplication.getApplication().getSharingService().changeProgress(Status.PHONE_PICTURES);
		} catch (Exception ignored) {
		}

		// The tree built here is root → pictures, audio and video containers, each holding its
		// phone directory. Remote channel directories are added later under pictures or video.
		ContainerNode pictures = new ContainerNode();
		pictures.setTitle(iAppContext.getString(R.string.lstr_feed_title_images));
		pictures.setID(UPnPAVConstants.ID.PICTURES);
		getContentDirectoryService().getRootNode().addContentNode(pictures);

		PhotoDirectory phonePictures = new PhotoDirectory(iAppContext.getString(R.string.lstr_feed_title_phone_images));
		phonePictures.setID(UPnPAVConstants.ID.PHONE_PICTURES);
		phonePictures.setUPnPClass("object.container.storageFolder");
		pictures.addContentNode(phonePictures);
		mediaDirectories.put("Images", phonePictures);
		this.addContentDirectory(phonePictures);

		try {
			AmsApplication.getApplication().getSharingService().changeProgress(Status.PHONE_MUSIC);
		} catch (Exception ignored) {
		}

		ContainerNode audio = new ContainerNode();
		audio.setTitle(iAppContext.getString(R.string.lstr_feed_audio));
		audio.setID(UPnPAVConstants.ID.AUDIO);
		getContentDirectoryService().getRootNode().addContentNode(audio);

		AudioDirectory phoneMusic = new AudioDirectory(iAppContext.getString(R.string.lstr_feed_title_phone_music));
		phoneMusic.setID(UPnPAVConstants.ID.PHONE_AUDIO);
		phoneMusic.setUPnPClass("object.container.storageFolder");
		audio.addContentNode(phoneMusic);
		mediaDirectories.put("Audio", phoneMusic);
		this.addContentDirectory(phoneMusic);

		try {
			AmsApplication.getApplication().getSharingService().changeProgress(Status.PHONE_VIDEOS);
		} catch (Exception ignored) {
		}

		ContainerNode video = new ContainerNode();
		video.setTitle(iAppContext.getString(R.string.lstr_feed_videos));
		video.setID(UPnPAVConstants.ID.VIDEOS);
		getContentDirectoryService().getRootNode().addContentNode(video);

		// The four local channels use negative IDs -1 to -4, so the directory loop further down
		// never turns them into remote directories.
		Channel phonePicturesChannel = new Channel();
		phonePicturesChannel.setChannelId(-1);
		phonePicturesChannel.setCode(String.valueOf(-1));
		phonePicturesChannel.setSelectorClass("PhotoSelector");
		phonePicturesChannel.setSupportsSearch(false);
		phonePicturesChannel.setTitle(iAppContext.getString(R.string.lstr_feed_title_my_photos));
		phonePicturesChannel.setPhotoStorage(true);
		phonePicturesChannel.setAllowed(true);
		phonePicturesChannel.setRootId(UPnPAVConstants.ID.PHONE_PICTURES);

		Channel phoneMusicChannel = new Channel();
		phoneMusicChannel.setChannelId(-2);
		phoneMusicChannel.setCode(String.valueOf(-2));
		phoneMusicChannel.setSelectorClass("MusicSelector");
		phoneMusicChannel.setSupportsSearch(false);
		phoneMusicChannel.setTitle(iAppContext.getString(R.string.lstr_feed_title_my_music));
		phoneMusicChannel.setPhotoStorage(false);
		phoneMusicChannel.setAllowed(true);
		phoneMusicChannel.setRootId(UPnPAVConstants.ID.PHONE_AUDIO);

		Channel phoneVideosChannel = new Channel();
		phoneVideosChannel.setChannelId(-3);
		phoneVideosChannel.setCode(String.valueOf(-3));
		phoneVideosChannel.setSelectorClass("VideoSelector");
		phoneVideosChannel.setSupportsSearch(false);
		phoneVideosChannel.setTitle(iAppContext.getString(R.string.lstr_feed_title_my_videos));
		phoneVideosChannel.setPhotoStorage(false);
		phoneVideosChannel.setAllowed(true);
		phoneVideosChannel.setRootId(UPnPAVConstants.ID.PHONE_VIDEOS);

		Channel myNetworkChannel = new Channel();
		myNetworkChannel.setChannelId(-4);
		myNetworkChannel.setCode(String.valueOf(-4));
		myNetworkChannel.setSelectorClass("NetworkSelector");
		myNetworkChannel.setSupportsSearch(false);
		myNetworkChannel.setTitle(iAppContext.getString(R.string.lstr_my_network_title));
		myNetworkChannel.setPhotoStorage(false);
		myNetworkChannel.setAllowed(true);
		myNetworkChannel.setRootId(UPnPAVConstants.ID.MY_NETWORK);

		VideoDirectory phoneVideos = new VideoDirectory(iAppContext.getString(R.string.lstr_feed_title_phone_videos));
		phoneVideos.setID(UPnPAVConstants.ID.PHONE_VIDEOS);
		phoneVideos.setUPnPClass("object.container.storageFolder");
		video.addContentNode(phoneVideos);
		mediaDirectories.put("Videos", phoneVideos);
		this.addContentDirectory(phoneVideos);

		// These defaults are used for the local channels unless a gateway channel with code "fb"
		// supplies its group name and expanded state; index marks where that channel sits in the
		// list.
		String personalFeedsGroup = "PERSONAL";
		boolean personalFeedsEligibility = false;
		int index = 0;

		// Channels are fetched only when feeds must be reloaded and the device is online;
		// otherwise the list ends up holding just the local channels.
		if (reloadFeeds) {
			try {
				AmsApplication.getApplication().getSharingService().changeProgress(Status.CHANNELS);
			} catch (Exception ignored) {
			}
			if (NetworkUtil.isOnline()) {
				String mnc = null;
				try {
					TelephonyManager tm = (TelephonyManager) AmsApplication.getContext().getSystemService(
							Context.TELEPHONY_SERVICE);
					// The SIM operator code is optional; if the lookup throws, mnc stays null and
					// the operator parameter is not sent.
					mnc = tm.getSimOperator();

				} catch (Exception e) {
				}
				try {
					String urlString = "http://ims-gw.example:8080/app/";
					AmsProperties details = AmsProperties.getDefaultInstance();
					details.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.GET_CHANNELS);
					details.setProperty(RemoteGateway.Parameter.OS, "Android");
					try {
						String appId = RemoteGateway.getAppId(iAppContext);
						details.setProperty(RemoteGateway.Parameter.USER_ID, appId);
					} catch (Exception e) {
					}

					if (mnc != null)
						details.setProperty(RemoteGateway.Parameter.OPERATOR, mnc);

					// Request parameters are encrypted into the path and followed by ".browse";
					// the response body is decompressed through ParamCrypt before being read as
					// UTF-8 JSON.
					urlString += ParamCrypt.encrypt(details) + ".browse";

					URL url = new URL(urlString);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					// Both connect and read are capped at 15 seconds. Any failure in the fetch or
					// parse falls to the catch below and leaves whatever channels were already
					// added.
					con.setConnectTimeout(15 * 1000);
					con.setReadTimeout(15 * 1000);
					con.setDoOutput(false);
					con.setRequestProperty("Accept-Encoding", "gzip");
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						byte[] bytes = IOUtils.readStreamAsByte(con.getInputStream());
						if (bytes.length != 0) {
							String jsonString = new String(ParamCrypt.getInstance().decompress(bytes), "UTF8");
							JSONObject jFeeds = new JSONObject(jsonString);

							if (jFeeds.has("channels")) {
								JSONArray channels = jFeeds.getJSONArray("channels");
								// Channels kept without a code get sequential root IDs from "100"
								// upward, e.g. "100", "101", while "fb" and "pi" use fixed root
								// IDs.
								int rootId = 100;
								for (int i = 0; i < channels.length(); i++) {
									JSONObject jChannel = channels.getJSONObject(i);

									// only channels without a code or with code "fb" or "pi" are kept
									String code = null;
									if (jChannel.has("code")) {
										if ((code = jChannel.getString("code")).equals("fb") || code.equals("pi")) {
										} else
											continue;
									}

									Channel channel = new Channel();

									if (jChannel.has("channelId"))
										channel.setChannelId(jChannel.getInt("channelId"));
									if (jChannel.has("code"))
										channel.setCode(jChannel.getString("code"));
									if (jChannel.has("streamingServer"))
										channel.setStreamingServer(jChannel.getString("streamingServer"));
									if (jChannel.has("iconUrl"))
										channel.setIconUrl(jChannel.getString("iconUrl"));
									if (jChannel.has("smallIconUrl"))
										channel.setSmallIconUrl(jChannel.getString("smallIconUrl"));
									if (jChannel.has("photoStorage"))
										channel.setPhotoStorage(jChannel.getBoolean("photoStorage"));
									if (jChannel.has("searchFilterId"))
										channel.setSearchFilterId(jChannel.getInt("searchFilterId"));
									if (jChannel.has("selectorClass"))
										channel.setSelectorClass(jChannel.getString("selectorClass"));
									// The literal text "null" is treated as no sub-channel.
									if (jChannel.has("subChannel") && !jChannel.getString("subChannel").equals("null"))
										channel.setSubChannel(jChannel.getString("subChannel"));
									if (jChannel.has("supportsSearch"))
										channel.setSupportsSearch(jChannel.getBoolean("supportsSearch"));
									if (jChannel.has("title"))
										channel.setTitle(jChannel.getString("title"));
									if (jChannel.has("categoriesCount"))
										channel.setCategoriesCount(jChannel.getInt("categoriesCount"));
									if (jChannel.has("channelType"))
										channel.setChannelType(jChannel.getInt("channelType"));
									if (jChannel.has("allowed"))
										channel.setAllowed(jChannel.getBoolean("allowed"));
									if (jChannel.has("playTo"))
										channel.setPlayTo(jChannel.getInt("playTo"));
									if (jChannel.has("description"))
										channel.setDescription(jChannel.getString("description"));
									if (jChannel.has("groupName"))
										channel.setGroupName(jChannel.getString("groupName"));
									if (jChannel.has("autoplay"))
										channel.setAutoPlay(jChannel.getBoolean("autoplay"));
									if (jChannel.has("expanded"))
										channel.setGroupExpanded(jChannel.getBoolean("expanded"));

									if (channel.getCode().equals("fb")) {
										channel.setRootId(UPnPAVConstants.ID.FACEBOOK);
										// The size before the add is this channel's position in
										// the list, later used to place the local channels.
										index = this.channels.size();
										personalFeedsGroup = jChannel.getString("groupName");
										personalFeedsEligibility = channel.isGroupExpanded();
									} else if (channel.getCode().equals("pi")) {
										channel.setRootId(UPnPAVConstants.ID.PICASA);
									} else {
										channel.setRootId(String.valueOf(rootId));
										rootId++;
									}

									if (jChannel.has("showRecency"))
										channel.setShowRecency(jChannel.getBoolean("showRecency"));

									this.channels.add(channel);
								}
							}
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "could not load the channels.", e);
				}
			}
		}

		myNetworkChannel.setGroupName(personalFeedsGroup);
		myNetworkChannel.setGroupExpanded(personalFeedsEligibility);
		phoneVideosChannel.setGroupName(personalFeedsGroup);
		phoneVideosChannel.setGroupExpanded(personalFeedsEligibility);
		phoneMusicChannel.setGroupName(personalFeedsGroup);
		phoneMusicChannel.setGroupExpanded(personalFeedsEligibility);
		phonePicturesChannel.setGroupName(personalFeedsGroup);
		phonePicturesChannel.setGroupExpanded(personalFeedsEligibility);
		// Worked example: with [A, fb, B, C], index is 1 and networkIndex 3, so the network
		// channel goes before C. The three inserts at index then give [A, V, P, M, fb, B, N, C].
		// With index 0 the network channel goes first and the phone channels end up before it. The
		// clamp keeps networkIndex within the list, e.g. [fb, A] gives networkIndex 2, the end.
		int networkIndex = index + 2;
		if (index == 0)
			networkIndex = 0;
		if (networkIndex > channels.size())
			networkIndex = channels.size();
		channels.add(networkIndex, myNetworkChannel);
		channels.add(index, phoneMusicChannel);
		channels.add(index, phonePicturesChannel);
		channels.add(index, phoneVideosChannel);
		// Only allowed channels with a positive ID get a RemoteDirectory, placed under pictures
		// when photoStorage is set and under video otherwise, and registered under its root ID.
		for (Channel channel : channels) {
			if (channel.isAllowed()) {
				if (channel.getChannelId() > 0) {
					RemoteDirectory remoteDirectory = new RemoteDirectory(channel);
					remoteDirectory.setID(channel.getRootId());
					remoteDirectory.setUPnPClass("object.container.storageFolder");
					if (channel.isPhotoStorage())
						pictures.addContentNode(remoteDirectory);
					else
						video.addContentNode(remoteDirectory);
					mediaDirectories.put(channel.getRootId(), remoteDirectory);
					this.addContentDirectory(remoteDirectory);
				}
			}
		}

		// This channel is added after the directory loop, so it appears in getChannels but never
		// gets a directory.
		if (rallerexIcon != null) {
			Channel rallerex = new Channel();
			rallerex.setChannelId(-5);
			rallerex.setCode(String.valueOf(-5));
			rallerex.setIconUrl(rallerexIcon);
			channels.add(rallerex);
		}

		try {
			AmsApplication.getApplication().getSharingService().changeProgress(Status.COMPLETED);
		} catch (Exception ignored) {
		}
	}

	/** Returns the channels as an array: */
	public Channel[] getChannels() {
		// Returns a fresh array in list order; it needs a prior initMediaDirectories, since
		// channels is only assigned there.
		Channel[] channels = new Channel[this.channels.size()];
		for (int i = 0; i < channels.length; i++)
			channels[i] = this.channels.get(i);
		return channels;
	}

	/**
	 * Returns the live map, so callers see later reloads and can change its contents.
	 */
	public Map<String, Directory> getMediaDirectories() {
		return mediaDirectories;
	}

	public void updateDirectory(String rootId) {
		if (mediaDirectories != null) {
			// Unknown IDs are ignored, and update failures are only logged.
			if (mediaDirectories.containsKey(rootId))
				try {
					mediaDirectories.get(rootId).update();
				} catch (Exception e) {
					Log.w(TAG, "error updating dir with id: " + rootId, e);
				}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is not checked, so any preference change resets the name. Unlike
		// setFriendlyNameFromPreferences, no manufacturer and model suffix is appended here.
		String friendlyName = sharedPreferences.getString("serverNamePref", iDefaultServerName);
		setFriendlyName(friendlyName);
	}

	// reports the device to the gateway in the background and returns the id assigned to it
	private int notifyGateway(final HTTPRequest req, final String ua) {
		// The ID is taken before the thread starts, so it is returned at once while the report
		// runs in the background and any failure in it is dropped.
		final int result = MediaController.getNextDeviceId();
		new Thread() {
			@Override
			public void run() {
				try {
					AmsProperties details = AmsProperties.getDefaultInstance();
					details.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.DEVICE_DISCOVERY);
					details.setProperty(RemoteGateway.Parameter.DEVICE_ID, String.valueOf(result));
					// A blank or null user agent is replaced by a fixed default agent string.
					if (ua == null || ua.trim().length() <= 0)
						details.setProperty(RemoteGateway.Parameter.DEVICE_USER_AGENT, "PLAYSTATION 3");
					else
						details.setProperty(RemoteGateway.Parameter.DEVICE_USER_AGENT, ua);
					String extensions = "";
					// Collects headers whose lowercase name starts with "x-av-" as "Name: value "
					// pairs, e.g. "X-AV-Foo: 1 X-AV-Bar: 2 " with a trailing space.
					for (int i = 0; i < req.getNHeaders(); i++) {
						HTTPHeader header = req.getHeader(i);
						if (header.getName().toLowerCase().startsWith("x-av-"))
							extensions += header.getName() + ": " + header.getValue() + " ";
					}
					details.setProperty(RemoteGateway.Parameter.DEVICE_X_INFO, extensions);
					RemoteGateway.send(details);
				} catch (Exception e) {
				}
			}
		}.start();
		return result;
	}

	@Override
	protected void httpGetRequestReceived(final HTTPRequest req) {

		String pathOfUri = req.getURI();
		// The compareAndSet from -2 lets only the first request whose user agent matches start the
		// notification thread. That thread polls every 5 seconds until UPnP.gwSessionId is no
		// longer "-1", then stores the assigned device ID in ps.
		if (req.getUserAgent() != null && req.getUserAgent().toLowerCase().indexOf("playstation") != -1
				&& ps.compareAndSet(-2, -1)) {
			new Thread() {
				@Override
				public void run() {
					while (UPnP.gwSessionId.equals("-1")) {
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
						}
					}
					ps.set(notifyGateway(req, req.getUserAgent()));
				}
			}.start();
		}

		// Paths containing neither "/webaccess/" nor "/json/" go to the base server's handling.
		OutputFormat outputFormat = createOutputFormat(pathOfUri);
		if (outputFormat == null) {
			super.httpGetRequestReceived(req);
		}
		else {
			req.setConnection("close");
			String prefix = outputFormat.getPattern();
			// The object ID is the text after the first occurrence of the format's pattern; an
			// empty remainder selects the root node.
			String objectId = pathOfUri.substring(pathOfUri.indexOf(prefix) + prefix.length());
			if (objectId == null || objectId.length() == 0) {
				objectId = getContentDirectoryService().getRootNode().getID();
			}
			ContentNode node = getContentDirectoryService().findContentNodeByID(objectId);
			HTTPResponse httpRes = new HTTPResponse();
			httpRes.setStatusCode(200);
			httpRes.setContentType(outputFormat.getContentType());
			httpRes.setConnection("close");
			// preFormat and postFormat always run, so an unknown object ID still gets a 200
			// response containing only the output format's framing.
			outputFormat.init(pathOfUri, node);
			outputFormat.preFormat();
			if (node != null) {
				outputFormat.format();
			}
			outputFormat.postFormat();
			httpRes.setContent(outputFormat.getData());
			req.post(httpRes);
		}
	}

	public int getPS() {
		return this.ps.get();
	}

	private OutputFormat createOutputFormat(String pathOfUri) {
		OutputFormat outputFormat= null;
		if (pathOfUri != null) {
			if (pathOfUri.indexOf("/webaccess/") != -1) {
				outputFormat= new HTMLOutputFormat();
			} else if (pathOfUri.indexOf("/json/") != -1) {
				outputFormat= new JSONOutputFormat(this);
			}
		}
		return outputFormat;
	}

	/**
	 * Fills the now-playing container matching the MIME prefix from a source chosen by sourceType
	 * and returns that container's ID. It returns "" when there is no source, no matching
	 * container or an exception. All now-playing lists are cleared first, so even a "" result
	 * leaves them empty.
	 */
	public String updateNowPlaying(String nodeId, String mimeType, int sourceType, String parentId, ContentNode curFile) {

		try {
			clearAllNowPlaying();
			ContentNode source = null;

			if (sourceType == ControllerItem.SourceType.NETWORK)
				source = controller.findNodeInCurrentMediaServer(parentId);
			else if (sourceType == ControllerItem.SourceType.OTHER)
				source = curFile;
			else if (sourceType == ControllerItem.SourceType.PHONE)
				source = getContentDirectoryService().getRootNode().findContentNodeByID(parentId);
			else {
				// For any other source type, nodeId's original location is used as the source
				// container.
				ContentNode object = getContentDirectoryService().getRootNode().findContentNodeByID(nodeId);
				if (object != null) {
					source = getContentDirectoryService().getRootNode().findContentNodeByID(object.getOriginalLocation());
				}
			}
			if (source == null)
				return "";

			// if we play from "Now Playing"
			if (source.isNowPlayingNode())
				return source.getID();

			ContainerNode nowPlayingRoot = null, audioAddons = null;

			if (mimeType.startsWith("image")) {
				nowPlayingRoot = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_PHOTOS_PLAYLIST_NOW_PLAYING);
			} else if (mimeType.startsWith("audio")) {
				nowPlayingRoot = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_AUDIO_NOW_PLAYING);
				audioAddons = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_AUDIO_PLAYLIST_NOW_PLAYING);
			} else if (mimeType.startsWith("video")) {
				nowPlayingRoot = (ContainerNode) getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_VIDEO_PLAYLIST_NOW_PLAYING);
			}

			if (nowPlayingRoot == null)
				return "";

			// A container source adds its children, skipping now-playing nodes. For network
			// sources the loop stops after i == 999, so at most 1000 children are copied; an item
			// source is added on its own.
			if (!(source instanceof ItemNode)) {
				for (int i = 0; i < source.getNNodes(); i++) {
					ContentNode content = source.getContentNode(i);
					if (!content.isNowPlayingNode())
						nowPlayingRoot.addContentNode(content, true);
					if (sourceType == ControllerItem.SourceType.NETWORK && i == 999)
						break;
				}
			} else {
				nowPlayingRoot.addContentNode(source, true);
			}
			// Only audio has this second playlist. It is emptied and refilled from the same source
			// without the now-playing filter, using the same 1000-child cap for network sources.
			if (audioAddons != null) {
				audioAddons.removeAllContentNodes();
				if (!(source instanceof ItemNode)) {
					for (int i = 0; i < source.getNNodes(); i++) {
						ContentNode content = source.getContentNode(i);
						audioAddons.addContentNode(content, true);
						if (sourceType == ControllerItem.SourceType.NETWORK && i == 999)
							break;
					}
				} else
					audioAddons.addContentNode(source, true);
			}
			// Bumping the system update ID tells clients the directory has changed.
			getContentDirectoryService().updateSystemUpdateID();
			// A standalone item from createSingleItem is reparented under the now-playing root it
			// was added to.
			if (sourceType == ControllerItem.SourceType.OTHER)
				source.setParentID(nowPlayingRoot.getID());
			return nowPlayingRoot.getID();

		} catch (Exception e) {
			Log.w(TAG, "error: " + e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Empties the photo, audio, audio playlist and video now-playing containers; any that are not
	 * in the tree are skipped.
	 */
	public void clearAllNowPlaying() {
		ContentNode root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_PHOTOS_PLAYLIST_NOW_PLAYING);
		if (root != null)
			root.removeAllContentNodes();
		root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_AUDIO_NOW_PLAYING);
		if (root != null)
			root.removeAllContentNodes();
		root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_AUDIO_PLAYLIST_NOW_PLAYING);
		if (root != null)
			root.removeAllContentNodes();
		root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_VIDEO_PLAYLIST_NOW_PLAYING);
		if (root != null)
			root.removeAllContentNodes();
	}

	/*
	 * The purpose of this method to see if there are files in the Now Playing root or sub-structure. If there are, then a possible 0.0.0.0
	 * host in their resource URLs is replaced with the current interface address.
	 */

	private void updateAllNowPlaying() {
		ContentNode root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_PHOTOS_PLAYLIST_NOW_PLAYING);
		if (root != null && root.getNNodes() > 0)
			repair(root);
		root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_AUDIO_NOW_PLAYING);
		if (root != null && root.getNNodes() > 0)
			repair(root);
		root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_AUDIO_PLAYLIST_NOW_PLAYING);
		if (root != null && root.getNNodes() > 0)
			repair(root);
		root = getContentDirectoryService().getRootNode().findContentNodeByID(UPnPAVConstants.ID.PHONE_VIDEO_PLAYLIST_NOW_PLAYING);
		if (root != null && root.getNNodes() > 0)
			repair(root);
	}

	private void repair(ContentNode root) {
		for (int i = 0; i < root.getNNodes(); i++) {
			if (!(root.getContentNode(i) instanceof ItemNode)) {
				repair(root.getContentNode(i));
				continue;
			}
			ItemNode item = (ItemNode) root.getContentNode(i);
			if (item.getResource() != null && item.getResource().indexOf("0.0.0.0") != -1) {
				for (ContentProperty prop : item.getProperties("res")) {
					if (prop.getValue().indexOf("0.0.0.0") != -1)
						prop.setValue(prop.getValue().replace("0.0.0.0", HostInterface.getInterface()));
				}
			}
		}
	}

	/**
	 * Walks up from nodeId to the nearest RemoteDirectory and loads a page into it, returning its
	 * result count. It returns 0 for an unknown node or when the walk reaches the root "0". A
	 * query starting at index 1 first empties the start node so a new search does not mix with old
	 * results.
	 */
	public int updateRemoteDir(String nodeId, int startIndex, String query) throws Exception {
		ContentNode startNode = getContentDirectoryService().findContentNodeByID(nodeId);
		int totalResults = 0;
		if (startNode != null) {
			if (startIndex == 1 && query != null)
				startNode.removeAllContentNodes();
			do {
				if (startNode instanceof RemoteDirectory)
					break;
				if (startNode.getID().equals("0"))
					return totalResults;
				startNode = (ContentNode) startNode.getParentNode();
			} while (true);
			RemoteDirectory rDir = (RemoteDirectory) startNode;
			totalResults = rDir.updateVideoDir(nodeId, startIndex, query);
			getContentDirectoryService().updateSystemUpdateID();
		}
		return totalResults;
	}

	/**
	 * A missing root ID gives null and nothing is cleared, but the system update ID is still
	 * bumped.
	 */
	public void clearDir(String rootId) {
		RemoteDirectory rDir = (RemoteDirectory) mediaDirectories.get(rootId);
		if (rDir != null)
			rDir.clear();
		getContentDirectoryService().updateSystemUpdateID();
	}

	public MediaController getController() {
		return controller;
	}

	public void setController(MediaController controller) {
		this.controller = controller;
	}

	/**
	 * Only start's refresh path sets this, and isInitializing reads it.
	 */
	private boolean initializing = false;

	/**
	 * Picks a creator by URI scheme prefix, so "https" counts as "http", and any other scheme
	 * yields no item. The new node becomes the now-playing entry before the sharing service is
	 * asked for its item. Any exception, including a URI without a scheme, is logged and gives
	 * null.
	 */
	public ControllerItem createSingleItem(Uri uri, String contentType) {
		ControllerItem item = null;
		try {
			FormatNode f = null;
			if (uri.getScheme().startsWith("file"))
				f = SingleItemCreator.createFromFile(uri, contentType, getContentDirectoryService());
			else if (uri.getScheme().startsWith("content"))
				f = SingleItemCreator.createFromContentUri(uri, contentType, getContentDirectoryService());
			else if (uri.getScheme().startsWith("http"))
				f = SingleItemCreator.createFromWebLink(uri, contentType, getContentDirectoryService());

			if (f != null) {
				updateNowPlaying(f.getID(), f.getFormat().getMimeType(), ControllerItem.SourceType.OTHER, null, f);
				item = AmsApplication.getApplication().getSharingService().getItem(f.getID());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error creating single item", e);
		}
		return item;
	}

	public boolean isInitializing() {
		return initializing;
	}
}
