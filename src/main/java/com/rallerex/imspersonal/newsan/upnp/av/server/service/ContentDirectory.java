/*
 * Serves the ContentDirectory actions over a tree that starts at one root node, which is given
 * this service so every node below can find it. Registered directories are nodes already in the
 * tree; registering one lets it update and raises the system update id. That id is changed under
 * the object's lock and then published through the service's state variable. Browse looks up the
 * object by id, refreshes it if it is a registered directory, then returns either the object
 * itself or a window of its children as DIDL-Lite. Formats are matched in registration order.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.service;

import com.rallerex.imspersonal.newsan.http.HTTPPacket;
import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.Icon;
import com.rallerex.imspersonal.newsan.upnp.MediaServiceWrapper;
import com.rallerex.imspersonal.newsan.upnp.StateVariable;
import com.rallerex.imspersonal.newsan.upnp.UPnPStatus;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.server.Directory;
import com.rallerex.imspersonal.newsan.upnp.av.server.MediaServer;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.DIDLLite;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.RootNode;
import com.rallerex.imspersonal.newsan.upnp.control.ActionListener;
import com.rallerex.imspersonal.newsan.upnp.control.QueryListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ContentDirectory service: the content tree under the root node, Browse with DIDL-Lite
 * results, SystemUpdateID, the server's formats and the URLs the tree's media are exported at.
 */
public class ContentDirectory extends MediaServiceWrapper implements ActionListener, QueryListener {
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

	public static final String BROWSE = "Browse";
	public static final String GET_SYSTEM_UPDATE_ID = "GetSystemUpdateID";
	public static final String GET_SEARCH_CAPABILITIES = "GetSearchCapabilities";
	public static final String GET_SORT_CAPABILITIES = "GetSortCapabilities";
	public static final String BROWSE_METADATA = "BrowseMetadata";
	public static final String BROWSE_DIRECT_CHILDREN = "BrowseDirectChildren";
	public static final String SYSTEM_UPDATE_ID = "SystemUpdateID";

	/** Path of the exported media, "<id>.<suffix>"; thumbnails are under EXPORT_PATH + "tn/". */
	public static final String EXPORT_PATH = "/ExportContent/";
	public static final String THUMBNAIL_PATH = EXPORT_PATH + "tn/";

	public static final int NO_SUCH_OBJECT = 701;

	/**
	 * Static, so the counts are shared by every instance; the two static synchronized methods
	 * guard them with the class lock.
	 */
	private static final Map<String, Integer> myNetworkPlays = new HashMap<String, Integer>();

	private final RootNode rootNode = new RootNode();
	/**
	 * Copy-on-write, so format matching and protocol-info building can iterate while other threads
	 * add formats, without ConcurrentModificationException.
	 */
	private final List<Format> formats = new CopyOnWriteArrayList<Format>();
	private final List<Directory> directories = new CopyOnWriteArrayList<Directory>();
	/**
	 * Guarded by this object's lock; only getSystemUpdateID and updateSystemUpdateID touch it.
	 */
	private int systemUpdateID = 0;

	public ContentDirectory(MediaServer server, String serviceSCPD) {
		super(server, serviceSCPD);
		// Set before any directory is added, so getContentDirectory on any node in the tree
		// reaches this service.
		rootNode.setContentDirectory(this);
		// Publishes 0 at start; this relies on the media server already returning a service for
		// SERVICE_TYPE.
		publishSystemUpdateID(0);
		setActionListener(this);
		setQueryListener(this);
	}

	protected String serviceType() {
		return SERVICE_TYPE;
	}

	// Content

	public RootNode getRootNode() {
		return rootNode;
	}

	public ContentNode findContentNodeByID(String id) {
		return rootNode.findContentNodeByID(id);
	}

	/** Registers a directory that is already placed in the tree, and lets it update. */
	public boolean addDirectory(Directory dir) {
		// The directory is wired to this service before its update runs, so the update can use it.
		dir.setContentDirectory(this);
		directories.add(dir);
		dir.update();
		updateSystemUpdateID();
		return true;
	}

	/** Empties the tree. */
	public void removeAllDirectories() {
		directories.clear();
		// Detaches the root's owned children, then counts the change once.
		rootNode.removeAllContentNodes();
		updateSystemUpdateID();
	}

	public synchronized int getSystemUpdateID() {
		return systemUpdateID;
	}

	/** Counts a change of the tree and sends it to the subscribers. */
	public void updateSystemUpdateID() {
		int id;
		synchronized (this) {
			// The increment happens under the lock, so concurrent changes each get a distinct id.
			id = ++systemUpdateID;
		}
		publishSystemUpdateID(id);
	}

	private void publishSystemUpdateID(int id) {
		StateVariable var = getMediaServer().getService(SERVICE_TYPE).getStateVariable(SYSTEM_UPDATE_ID);
		// A missing state variable is skipped.
		if (var != null)
			var.setValue(id);
	}

	// Formats

	public void addFormat(Format format) {
		formats.add(format);
	}

	List<Format> getFormatList() {
		return formats;
	}

	public Format getFormat(File file) {
		// The first registered format that matches wins, so registration order decides overlaps.
		for (Format format : formats)
			if (format.matches(file))
				return format;
		return null;
	}

	/** The format of the file among those of the upnp:class's kind (image, audio, video), else any. */
	public Format getFormat(File file, String upnpClass) {
		String[] parts = upnpClass.split("\\.");
		// For "object.item.audioItem.musicTrack" the kind is "object.item.audioItem", so only
		// formats whose media class starts with that qualify. A class with fewer than three parts,
		// such as "object.item", is used whole. Without a match the file's format is chosen
		// regardless of kind.
		String kind = parts.length > 2 ? "object.item." + parts[2] : upnpClass;
		for (Format format : formats)
			if (format.matches(file) && format.getMediaClass().startsWith(kind))
				return format;
		return getFormat(file);
	}

	public Format getFormat(String mimeType) {
		for (Format format : formats)
			if (format.getMimeType().equalsIgnoreCase(mimeType))
				return format;
		return null;
	}

	// URLs

	public String getInterfaceAddress() {
		return getMediaServer().getInterfaceAddress();
	}

	public int getHTTPPort() {
		return getMediaServer().getHTTPPort();
	}

	private String getBaseURL() {
		return "http://" + getInterfaceAddress() + ":" + getHTTPPort();
	}

	/** URL of the media of "<nodeId>.<suffix>". */
	public String getContentExportURL(String id) {
		return getBaseURL() + EXPORT_PATH + id;
	}

	/** URL of the thumbnail of "<nodeId>.<suffix>". */
	public String getContentExportTNURL(String id) {
		return getBaseURL() + THUMBNAIL_PATH + id;
	}

	/** URL of the server's widest PNG icon, or null. */
	public String getDefaultIconURL() {
		Icon widest = null;
		for (Icon icon : getMediaServer().getIconList())
			if ("image/png".equals(icon.getMimeType()) && (widest == null || width(icon) > width(widest)))
				widest = icon;
		return widest == null ? null : getBaseURL() + widest.getURL();
	}

	private static int width(Icon icon) {
		try {
			return Integer.parseInt(icon.getWidth().trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// Plays of other servers' media

	public static synchronized void increaseMyNetworkPlaybackCount(String mediaType, String id) {
		Integer count = myNetworkPlays.get(mediaType);
		// The first play of a media type stores 1; each later play adds 1.
		myNetworkPlays.put(mediaType, count == null ? 1 : count + 1);
	}

	/** Plays counted for MIME types starting with the prefix ("image", "audio", "video"). */
	public static synchronized int getMyNetworkPlaybackCount(String mimePrefix) {
		int count = 0;
		for (Map.Entry<String, Integer> entry : myNetworkPlays.entrySet())
			if (entry.getKey().startsWith(mimePrefix))
				count += entry.getValue();
		return count;
	}

	// Actions

	public boolean actionControlReceived(Action action, HTTPPacket request) {
		String name = action.getName();
		if (name.equals(BROWSE))
			return browse(action);
		if (name.equals(GET_SYSTEM_UPDATE_ID)) {
			action.getArgument("Id").setValue(getSystemUpdateID());
			return true;
		}
		if (name.equals(GET_SEARCH_CAPABILITIES)) {
			action.getArgument("SearchCaps").setValue("");
			return true;
		}
		if (name.equals(GET_SORT_CAPABILITIES)) {
			action.getArgument("SortCaps").setValue("");
			return true;
		}
		return false;
	}

	private boolean browse(Action action) {
		// A null or unknown ObjectID ends here with error 701, since findContentNodeByID returns
		// null for both.
		ContentNode node = findContentNodeByID(action.getArgumentValue("ObjectID"));
		if (node == null) {
			action.setStatus(NO_SUCH_OBJECT, "No such object");
			return false;
		}
		String flag = action.getArgumentValue("BrowseFlag");
		int start, count;
		try {
			start = Integer.parseInt(action.getArgumentValue("StartingIndex").trim());
			count = Integer.parseInt(action.getArgumentValue("RequestedCount").trim());
		} catch (NumberFormatException e) {
			// A non-numeric index or count sets both to -1, so the check below rejects the request
			// with Invalid Args.
			start = count = -1;
		}
		if (start < 0 || count < 0 || !(flag.equals(BROWSE_METADATA) || flag.equals(BROWSE_DIRECT_CHILDREN))) {
			action.setStatus(UPnPStatus.INVALID_ARGS, "Invalid Args");
			return false;
		}
		// a phone directory builds its tree when first browsed
		if (directories.contains(node))
			((Directory) node).updateDir();
		DIDLLite didl;
		int returned, total;
		if (flag.equals(BROWSE_METADATA)) {
			didl = new DIDLLite();
			didl.addContentNode(node);
			// Metadata always returns exactly the one object and ignores the start and count.
			returned = total = 1;
		} else {
			// Every child is written with this node's id as parentID, so linked children appear
			// under the container being browsed.
			didl = new DIDLLite(node.getID());
			total = node.getNNodes();
			// A RequestedCount of 0 means all the rest. With total 10, start 4 and count 3, end is
			// 7 and children 4 to 6 are listed; with start 12, end is 10, the loop is skipped and
			// returned is max(0, -2) = 0.
			int end = (count == 0) ? total : Math.min(total, start + count);
			for (int i = start; i < end; i++)
				didl.addContentNode(node.getContentNode(i));
			returned = Math.max(0, end - start);
		}
		action.getArgument("Result").setValue(didl.toString());
		action.getArgument("NumberReturned").setValue(returned);
		action.getArgument("TotalMatches").setValue(total);
		// Reports the system-wide id, not one for the container.
		action.getArgument("UpdateID").setValue(getSystemUpdateID());
		return true;
	}

	public boolean queryControlReceived(StateVariable stateVar) {
		// Only SystemUpdateID queries are accepted; its value was already set by
		// publishSystemUpdateID.
		return stateVar.getName().equals(SYSTEM_UPDATE_ID);
	}
}
