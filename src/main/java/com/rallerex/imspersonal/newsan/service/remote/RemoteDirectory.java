/*
 * Exposes one remote channel as a browsable UPnP directory tree whose folders and items are filled
 * on demand from a gateway HTTP service. update() sets the category count, and updateVideoDir()
 * picks a loading path from the channel code and the requested node ID: the "fb" branch is three
 * levels deep, the "pi" branch two, and other channels have category folders holding items plus an
 * optional search-results folder. Every path fetches through download(), which sends encrypted
 * parameters and parses a compressed JSON page into FeedItems. createRemoteItem() then turns each
 * valid FeedItem into a RemoteItemNode. The static date parser and the static search-folder ID
 * counter are shared by all instances.
 */
package com.rallerex.imspersonal.newsan.service.remote;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.Session;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsContentProvider;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.exception.LoginException;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;
import com.rallerex.imspersonal.newsan.service.ItemNodeUpdater;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.upnp.av.format.JPEGFormat;
import com.rallerex.imspersonal.newsan.upnp.av.format.MPEGVideoFormat;
import com.rallerex.imspersonal.newsan.upnp.av.server.Directory;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.RemoteItemNode;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.CryptUtil;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.JSONUtils;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDirectory extends Directory {
	
	private static final String TAG = "IMS:RemoteDirectory"; 

	public static final String FRIENDS_PREFIX = "FR_";
	
	/**
	 * The 'Z' is quoted, so it is matched as literal text; the static block's UTC zone is what
	 * makes parsed times UTC.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

	private MPEGVideoFormat mpeg4 = new MPEGVideoFormat();
	private JPEGFormat jpeg = new JPEGFormat();

	/**
	 * Set only by update(); when search is supported it includes one extra slot for the
	 * search-results folder.
	 */
	private int categoriesCount = 0;
	/**
	 * Negative sentinels never collide with real filter IDs, which download() treats as 0 or
	 * above.
	 */
	protected static final int GET_CATEGORIES = -1;
	protected static final int GET_CATEGORIES_COUNT = -2;

	private boolean supportsSearch = true;
	private Channel channel;

	static {
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The channel must be non-null because its title is read here; later methods dereference it
	 * freely.
	 */
	public RemoteDirectory(Channel channel) {
		super(channel.getTitle());
		this.supportsSearch = channel.isSupportsSearch();
		this.channel = channel;

	}

	@Override
	public boolean isPhotoDirectory() {

		return false;
	}

	@Override
	public int getPosition() {
		return channel.getChannelId();
	}

	@Override
	public int getCategoriesCount() {
		return categoriesCount;
	}

	/**
	 * Update categories count
	 */
	@Override
	public boolean update() {
		// Example: a "pi" download reporting 12 totalResults with search supported gives 13. When
		// offline, download() yields 0, so the count becomes 0 or 1. If an exception is thrown,
		// the previous count is kept and false is returned.
		try {
			String token = null;
			if (channel.getCode().equals("fb")) {
				token = getFacebookToken();
				FeedResult res;
				// The "fb" branch starts at index 1 and the "pi" branch at 0.
				res = download(GET_CATEGORIES_COUNT, token, 1);
				categoriesCount = res.getTotalResults();
			} else if (channel.getCode().equals("pi")) {
				token = getPicasaToken();
				FeedResult res;
				res = download(GET_CATEGORIES_COUNT, token, 0);
				categoriesCount = res.getTotalResults();
			} else {
				categoriesCount = channel.getCategoriesCount();
			}
			if (supportsSearch) {
				categoriesCount++;
			}
		} catch (Exception e) {
			Log.w(TAG, "could not update the categories count.", e);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean updateDir() {
		return true;
	}

	/**
	 * Falls back to filter 1 when no channel is set.
	 */
	private int getSearchFilterId() {
		return channel != null ? channel.getSearchFilterId() : 1;
	}
	
	/**
	 * Shared by every instance from 10000 upward; each createSearchResults() call takes the next
	 * value as the folder ID.
	 */
	private static int currentID = 10000;

	private void createVideoDir(FeedItem feedItem, String nodeID) {
		// The child ID is the parent ID, "-", then the feed ID, so "root" and "42" give "root-42".
		// The feed ID must parse as an int to become the tag, or a NumberFormatException is
		// thrown. The duration field supplies the child count.
		ContainerNode videosNode = createVideoDir(feedItem.getTitle(),
				Integer.parseInt(feedItem.getId()), nodeID + "-"
						+ feedItem.getId(), false, feedItem.getDuration());
		
		videosNode.setItem(feedItem);
		addContentNode(videosNode);
	}
	
	private ContainerNode createVideoDir(String title, int filterId, String nodeID,
			boolean isSearchContainer, int childCount) {

		ContainerNode  videosNode = new ContainerNode();
		videosNode.setTitle(title);
		videosNode.setID(nodeID);
		videosNode.setSearchResultsContainer(isSearchContainer);
		videosNode.setChildCount(childCount);
		// updateVideoDir() reads this tag back as an Integer filter ID.
		videosNode.setTag(filterId);
		videosNode.setUPnPClass("object.container.storageFolder");
		return videosNode;
	}

	private void createSearchResults() {
		ContainerNode searchDir = createVideoDir(
				StringUtil.getString(R.string.lstr_search_results_title),
				getSearchFilterId(),
				String.valueOf(currentID++), true, 0);

		addContentNode(searchDir);
	}

	/**
	 * Returns the number of children the node represents, or 0 when a leaf load fails or is
	 * skipped.
	 */
	public int updateVideoDir(String nodeID, int categoriesStartIndex,
			String query) throws IOException, JSONException {

		ContainerNode videosNode = (ContainerNode) findContentNodeByID(nodeID);
		
		int res = 0;
		if (channel.getCode().equals("fb")) {
			res = loadFacebookAlbums(nodeID, categoriesStartIndex, query);
		} else if (channel.getCode().equals("pi")) {
			res = loadPicasaAlbums(nodeID, categoriesStartIndex, query);
		} else if (nodeID.equals(getID())) {
			FeedResult dwld = download(GET_CATEGORIES, null,
					categoriesStartIndex);
			List<FeedItem> items = dwld.getItems();
			for (FeedItem item : items) {
				// Zero-duration categories are dropped and subtracted from the total: 10 reported
				// with 2 dropped gives 8, plus 1 for search makes 9.
				if (item.getDuration() > 0) {
					createVideoDir(item, nodeID);
				} else {
					// ignorar
					dwld.setTotalResults(dwld.getTotalResults() - 1);
				}
			}
			if (supportsSearch) {
				createSearchResults(); // adiciona nó de resultados de busca
			}

			// Signals to the content directory that the tree changed.
			getContentDirectory().updateSystemUpdateID();
			res = dwld.getTotalResults() + (supportsSearch ? 1 : 0);
		} else {
			int filterId = ((Integer) videosNode.getTag()).intValue();
			// A search folder with no query is left empty and returns 0; any other folder always
			// downloads.
			if (filterId != getSearchFilterId() || query != null) {
				try {
					
					// For "fbnf" the query slot carries the Facebook token instead of the search
					// text, which may be null otherwise.
					FeedResult dwld = download(filterId, channel
							.getCode().equals("fbnf") ? getFacebookToken() : query,
							categoriesStartIndex);

					List<FeedItem> items = dwld.getItems();
					for (FeedItem item : items) {
						RemoteItemNode remoteItem = createRemoteItem(item);
						if (remoteItem != null) {
							videosNode.addContentNode(remoteItem);
							// The ID is set after insertion as an md5 of url$code$filterId, so the
							// same item under the same filter gets the same ID on every refresh.
							remoteItem.setID(StringUtil.md5(remoteItem.getUrl()
									+ "$" + remoteItem.getChannel().getCode()
									+ "$" + filterId));

						}
					}

					getContentDirectory().updateSystemUpdateID();
					res = dwld.getTotalResults();
				} catch (Exception ex) {
					Log.w(TAG, "Error updating videos directory", ex);
				}
			}
		}

		return res;
	}

	private String getFacebookToken() {
		Session session = new Session.Builder(AmsApplication.getContext())
				.setApplicationId("YOUR_FACEBOOK_APP_ID").build();
		return session.getAccessToken();
	}

	/**
	 * Dispatches on the node ID. The root lists friend folders ("FR_" + id), an "FR_" node lists
	 * album folders ("AL_" + id), and any other ID is treated as an album whose pictures are
	 * loaded. Exceptions are logged and whatever res holds is returned.
	 */
	private int loadFacebookAlbums(String nodeID, int categoriesStartIndex,
			String query) throws IOException, JSONException {
		int res = 0;
		try {
			if (nodeID.equals(getID())) // category
			{
				String at = getFacebookToken();
				FeedResult dwld = download(GET_CATEGORIES, at,
						categoriesStartIndex);

				// Records the total on this directory, such as "TOTAL_25".
				setTag("TOTAL_"
						+ String.valueOf(dwld.getTotalResults()));

				List<FeedItem> items = dwld.getItems();
				for (FeedItem item : items) {
					ContainerNode friendNode = new ContainerNode();

					if (item.getTitle() == null) {
						item.setTitle("[Unknown]");
					}
					String title = item.getTitle();
					// Example: "A&B <x>" becomes "A_B _x_".
					title = title.replace("&", "_");
					title = title.replace(">", "_");
					title = title.replace("<", "_");
					friendNode.setTitle(title);

					friendNode.setID(FRIENDS_PREFIX+item.getId());
					friendNode.setUPnPClass("object.container.storageFolder");
					friendNode.setChildCount(item.getDuration());
					friendNode.setTag(item.getId());
					friendNode.setItem(item);
					addContentNode(friendNode);
				}
				res = dwld.getTotalResults();
			} else if (nodeID.startsWith(FRIENDS_PREFIX)) {
				ContainerNode friendNode = (ContainerNode) findContentNodeByID(nodeID);
				String at = getFacebookToken();
				// The query is the token, "&", then the friend's tag. This branch leaves res at 0.
				FeedResult dwld = download(0, at + "&"
						+ friendNode.getTag(), 1);

				List<FeedItem> items = dwld.getItems();
				for (FeedItem item : items) {
					ContainerNode albumNode = new ContainerNode();
					if (item.getTitle() == null) {
						item.setTitle("[Unknown]");
					}
					String title = item.getTitle();
					title = title.replace("&", "_");
					title = title.replace(">", "_");
					title = title.replace("<", "_");

					albumNode.setTitle(title);
					albumNode.setID("AL_" + item.getId());
					albumNode.setUPnPClass("object.container.storageFolder");
					albumNode.setChildCount(item.getDuration());
					albumNode.setTag(item.getId());
					albumNode.setItem(item);
					friendNode.addContentNode(albumNode);
				}
			} else {
				ContainerNode albumNode = (ContainerNode) findContentNodeByID(nodeID);
				String at = getFacebookToken();
				
				// The "&album" suffix is what distinguishes a picture request from the
				// friend-level album request.
				FeedResult pictures = download(0, at + "&"
						+ albumNode.getTag() + "&album", 1);
				
				if (pictures.getTotalResults() > 0) {
					// Photos get sequential positions 0, 1, 2 and so on, which createRemoteItem()
					// stores for photo-storage channels.
					int directoryIndex = 0;
					List<FeedItem> items = pictures.getItems();
					for (FeedItem item : items) {
						RemoteItemNode remoteItem = createRemoteItem(item,
								directoryIndex++, "");
						if (remoteItem != null) {
							albumNode.addContentNode(remoteItem);
						}
					}

				}
				res = pictures.getTotalResults();
			}
			getContentDirectory().updateSystemUpdateID();
		} catch (Exception ex) {
			Log.w(TAG, "warning: " + ex.getMessage(), ex);
		}
		return res;
	}

	/**
	 * Uses the cached token if there is one; otherwise decrypts the stored password and logs in.
	 * Returns null when settings are missing, decryption fails or login throws a LoginException.
	 */
	private String getPicasaToken() {
		String at = PicasaLogin.getAuthToken();
		if (at == null) {
			AmsDbHelper db = new AmsDbHelper(AmsApplication.getContext());
			String user = db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString());
			String pass = db.getSetting(AmsContentProvider.Settings.PICASA_PASS.toString());
			if (user != null && pass != null) {
				try {
					pass = CryptUtil.decrypt("CRYPT_KEY_PLACEHOLDER", pass);
				} catch (Exception ex) {
					return at;
				}
				try {
					at = PicasaLogin.login(user, pass);
				} catch (LoginException lex) {
				}
			}
		}
		return at;
	}

	/**
	 * Returns 0 without touching the tree when no token is available. Unlike the "fb" path, IO and
	 * JSON errors propagate to the caller.
	 */
	private int loadPicasaAlbums(String nodeID, int categoriesStartIndex,
			String query) throws IOException, JSONException {
		String at = getPicasaToken();
		if (at == null) {
			return 0;
		}

		int res;
		if (nodeID.equals(getID())) {
			// Albums always come from filter 0 at start 1; categoriesStartIndex is not used.
			FeedResult dwld = download(0, at, 1);

			List<FeedItem> items = dwld.getItems();
			for (FeedItem item : items) {
				ContainerNode albumNode = new ContainerNode();
				if (item.getTitle() == null) {
					item.setTitle("[Unknown]");
				}
				String title = item.getTitle();
				title = title.replace("&", "_");
				title = title.replace(">", "_");
				title = title.replace("<", "_");
				albumNode.setTitle(title);
				// The album ID is an md5 of "Picasa" plus the feed ID.
				albumNode.setID(StringUtil.md5("Picasa" + item.getId()));
				albumNode.setUPnPClass("object.container.storageFolder");
				albumNode.setChildCount(item.getDuration());
				albumNode.setTag(item.getId());
				albumNode.setItem(item);
				addContentNode(albumNode);
			}
			res = dwld.getTotalResults();
		} else {
			ContainerNode albumNode = (ContainerNode) findContentNodeByID(nodeID);
			// The query is the token, "&", then the album's tag.
			FeedResult pictures = download(0, at + "&" + albumNode.getTag(),
					1);

			if (pictures.getTotalResults() > 0) {
				int directoryIndex = 0;
				List<FeedItem> items = pictures.getItems();
				for (FeedItem item : items) {
					RemoteItemNode remoteItem = createRemoteItem(item,
							directoryIndex++, "");
					if (remoteItem != null) {
						albumNode.addContentNode(remoteItem);
					}
				}

			}

			res = pictures.getTotalResults();
		}

		getContentDirectory().updateSystemUpdateID();

		return res;
	}

	public void clear() {
		removeAllContentNodes();
	}

	/**
	 * "fbnf" items carry their category as additional info; the directory index is always 0 here.
	 */
	public RemoteItemNode createRemoteItem(FeedItem feedItem) {
		String additionalInfo = "";
		if (channel.getCode().equals("fbnf")) {
			additionalInfo = feedItem.getCategory();
		}
		return createRemoteItem(feedItem, 0, additionalInfo);
	}

	/**
	 * Returns null for invalid feed items, and every caller skips nulls.
	 */
	private RemoteItemNode createRemoteItem(FeedItem feedItem, int directoryIndex, String additionalInfo) {
		RemoteItemNode item = new RemoteItemNode();
		item.setContentDirectory(getContentDirectory());

		if (!feedItem.isValid()) {
			item = null;
		} else {
			item.setMimeType(feedItem.getContentType());

			// The format is looked up by content type, falling back to JPEG for photo-storage
			// channels and MPEG video otherwise.
			if (feedItem.getContentType() != null) {
				item.setFormat(getContentDirectory().getFormat(
						feedItem.getContentType()));
			}

			if (channel.isPhotoStorage()) {
				if (item.getFormat() == null) {
					item.setFormat(jpeg);
				}
				// Photos are labelled by prefix and position rather than by display name.
				item.setUseDisplayName(false);
				item.setDisplayPrefix("Photo");
				item.setDirectoryIndex(directoryIndex);
			} else {
				if (item.getFormat() == null) {
					item.setFormat(mpeg4);
				}
				item.setUseDisplayName(true);
				if (feedItem.getTitle() != null) {
					String title = feedItem.getTitle();
					title = title.replace("&", "_");
					title = title.replace(">", "_");
					title = title.replace("<", "_");
					item.setDisplayName(title);
				} else {
					item.setDisplayName("[Unknown]");
				}
			}

			// For "yt" the URL is built from the ID, so "abc" gives "abc.mp4".
			if (channel.getCode().equals("yt")) {
				item.setUrl(feedItem.getId() + ".mp4");
			} else {
				item.setUrl(feedItem.getUrl());
			}
			item.setThumbnailUrl(feedItem.getThumbnailUrl());
			item.setResolution(feedItem.getResolution());
			item.setDuration(String.valueOf(feedItem.getDuration()));
			try {
				// Uses the published time, then the updated time, then the current time; a parse
				// failure also falls back to the current time.
				if (feedItem.getPublished() != null) {
					item.setLastModified(SDF.parse(feedItem.getPublished())
							.getTime());
				} else if (feedItem.getUpdated() != null) {
					item.setLastModified(SDF.parse(feedItem.getUpdated())
							.getTime());
				} else {
					item.setLastModified((new Date()).getTime());
				}
			} catch (Exception ocurredException) {
				item.setLastModified((new Date()).getTime());
			}
			item.setSize(feedItem.getSize());

			item.setChannel(channel);
			item.setAdditionalInfo(additionalInfo);
			item.setItem(feedItem);
			
			// Runs after every field has been set on the item.
			ItemNodeUpdater.update(item);
		}
		return item;
	}

	/**
	 * When offline, returns an empty list with totalResults 0 instead of throwing.
	 */
	private FeedResult download(int filterId, String query, int start)
			throws IOException, JSONException {
		FeedResult result = new FeedResult();
		List<FeedItem> items = new LinkedList<FeedItem>();

		if (NetworkUtil.isOnline()) {
			String url = "http://gateway.example:8080/app/";
			AmsProperties params = AmsProperties.getDefaultInstance();
			params.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.BROWSE_REMOTE_SERVICE);
			params.setProperty(RemoteGateway.Parameter.CHANNEL, channel.getCode());
			params.setProperty(RemoteGateway.Parameter.FILTER_ID, String.valueOf(filterId));
			params.setProperty(RemoteGateway.Parameter.START_INDEX, String.valueOf(start));
			if (channel.getSubChannel() != null) {
				params.setProperty(RemoteGateway.Parameter.SUB_CHANNEL, channel.getSubChannel());
			}
			if (query != null) {
				params.setProperty(RemoteGateway.Parameter.QUERY, query);
			}

			// The SIM operator is optional; lookup failures are ignored and a null operator is
			// left out.
			String simOperator = null;
			try {
				TelephonyManager tm = (TelephonyManager) AmsApplication.getContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				simOperator = tm.getSimOperator();
			} catch (Exception ex) {
			}

			if (simOperator != null) {
				params.setProperty(RemoteGateway.Parameter.OPERATOR, simOperator);
			}

			// All parameters are encrypted into the URL path, followed by the ".browse" suffix.
			url += ParamCrypt.encrypt(params) + ".browse";

			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();

			// Connect timeout of 10 s and read timeout of 20 s.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setDoOutput(false);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			byte[] buff;
			try {
				int resp = conn.getResponseCode();

				// Any status other than 200 becomes an IOException; the finally block still
				// disconnects.
				if (resp != HttpURLConnection.HTTP_OK) {
					throw new IOException("Invalid response code: " + resp);
				}

				buff = IOUtils.readStreamAsByte(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
			// An empty body is also treated as an IOException.
			if (buff.length == 0) {
				throw new IOException("No response.");
			}
			String json = new String(ParamCrypt.getInstance()
					.decompress(buff), "UTF8");

			JSONObject jsonObj = new JSONObject(json);
			JSONArray arr = jsonObj.getJSONArray("items");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				FeedItem item = new FeedItem();
				JSONUtils.populate(item, jobj, channel);
				// On extra-large screens, category listings use smallThumbnailUrl unless it is
				// missing or the text "null".
				if (filterId == GET_CATEGORIES && AmsApplication.isXLarge() && jobj.has("smallThumbnailUrl")) {
					String thumb = jobj.getString("smallThumbnailUrl");
					if (thumb != null && !thumb.equalsIgnoreCase("null")) {
						item.setThumbnailUrl(thumb);
					}
				}
				if (AmsApplication.isXLarge() && channel.getCode().equals("yt") && filterId >= 0) {
					String thumb = item.getThumbnailUrl();
					// Example: ".../default.jpg" becomes ".../mqdefault.jpg"; URLs already
					// containing mqdefault are left alone. replace() changes every occurrence.
					if (thumb != null && thumb.indexOf("default") != -1 && thumb.indexOf("mqdefault") == -1) {
						thumb = thumb.replace("default", "mqdefault");
						item.setThumbnailUrl(thumb);
					}
				}
				items.add(item);
			}

			// totalResults is the server's overall count, so it can exceed the number of items in
			// this page.
			result.setTotalResults(jsonObj.getInt("totalResults"));
		}

		result.setItems(items);
		return result;
	}
}
