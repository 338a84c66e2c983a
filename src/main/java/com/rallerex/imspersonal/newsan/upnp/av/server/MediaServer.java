/*
 * Runs a media server device. The constructor loads the device description and attaches three
 * services, and the public methods add formats and directories to the ContentDirectory that the
 * HTTP handlers search. GET requests are routed by path prefix to a file export with byte ranges,
 * to a JPEG thumbnail, or to a relay to the gateway; all other requests fall back to the Device
 * handling.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server;

import com.rallerex.imspersonal.newsan.http.HTTPRequest;
import com.rallerex.imspersonal.newsan.http.HTTPResponse;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ConnectionManager;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.MediaReceiverRegistrar;
import com.rallerex.imspersonal.newsan.upnp.device.InvalidDescriptionException;
import com.rallerex.imspersonal.newsan.util.Debug;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ThumbnailGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A UPnP MediaServer: ContentDirectory, ConnectionManager and X_MS_MediaReceiverRegistrar. Its HTTP
 * server also exports the tree's files and their thumbnails, and relays proxy-mode renderers'
 * requests to the gateway.
 */
public class MediaServer extends Device {
	/** "/proxy/<token>.<suffix>" stands for the gateway's "/app/<token>.<suffix>". */
	public static final String PROXY_PATH = "/proxy/";

	/**
	 * Only these gateway response headers are copied onto a relayed answer; all others,
	 * Content-Length included, are dropped, and the length is set from the connection instead.
	 */
	private static final String[] RELAYED_HEADERS = { "Content-Type", "Content-Range", "Accept-Ranges",
			"contentFeatures.dlna.org", "transferMode.dlna.org" };

	private final ContentDirectory contentDirectory;

	public MediaServer(String description, String contentDirectorySCPD, String connectionManagerSCPD,
			String mediaReceiverRegistrarSCPD) throws InvalidDescriptionException {
		// The description is loaded before any service is created; only the ContentDirectory is
		// kept in a field.
		loadDescription(description);
		contentDirectory = new ContentDirectory(this, contentDirectorySCPD);
		new ConnectionManager(this, connectionManagerSCPD);
		new MediaReceiverRegistrar(this, mediaReceiverRegistrarSCPD);
	}

	public ContentDirectory getContentDirectoryService() {
		return contentDirectory;
	}

	public boolean addFormat(Format format) {
		contentDirectory.addFormat(format);
		return true;
	}

	/** Registers a directory the caller has placed in the tree, with its ID. */
	public boolean addContentDirectory(Directory dir) {
		return contentDirectory.addDirectory(dir);
	}

	public void removeAllContentDirectories() {
		contentDirectory.removeAllDirectories();
	}

	// HTTP

	@Override
	protected void httpGetRequestReceived(HTTPRequest req) {
		String path = req.getURI();
		// The query is cut off before routing, so "/proxy/a.mp4?x=1" is relayed as "a.mp4" with no
		// query; the prefixes are tried in order and the first match wins.
		if (path.indexOf('?') != -1)
			path = path.substring(0, path.indexOf('?'));
		if (path.startsWith(ContentDirectory.THUMBNAIL_PATH))
			exportThumbnail(req, findNode(path.substring(ContentDirectory.THUMBNAIL_PATH.length())));
		else if (path.startsWith(ContentDirectory.EXPORT_PATH))
			exportFile(req, findNode(path.substring(ContentDirectory.EXPORT_PATH.length())));
		else if (path.startsWith(PROXY_PATH))
			relay(req, "http://" + NetworkUtil.getGWIP() + ":" + RemoteGateway.PORT + "/" + RemoteGateway.CONTEXT_PATH + "/"
					+ path.substring(PROXY_PATH.length()));
		else
			super.httpGetRequestReceived(req);
	}

	/** The node of "<id>.<suffix>". */
	private ContentNode findNode(String name) {
		// Cuts at the last dot: "42.jpg" gives "42", "a.b.mp3" gives "a.b", and a name without a
		// dot is used whole.
		int dot = name.lastIndexOf('.');
		return contentDirectory.findContentNodeByID(dot == -1 ? name : name.substring(0, dot));
	}

	private static void post(HTTPRequest req, int status) {
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(status);
		req.post(res);
	}

	/** The file with its MIME type; a Range gets 206 and that part. */
	private void exportFile(HTTPRequest req, ContentNode node) {
		// A null node, a node that is not a FileItemNode, and a missing or non-regular file all
		// answer 404.
		File file = node instanceof FileItemNode ? ((FileItemNode) node).getFile() : null;
		if (file == null || !file.isFile()) {
			post(req, 404);
			return;
		}
		FileItemNode item = (FileItemNode) node;
		long length = file.length(), start = 0, end = length - 1;
		HTTPResponse res = new HTTPResponse();
		// Only the first range of a list is served. With length 1000, "bytes=100-" gives 100-999,
		// "bytes=-200" gives 800-999, and "bytes=500-2000" is clamped to 500-999.
		String range = req.getHeaderValue("Range").trim();
		if (range.startsWith("bytes=")) {
			try {
				String[] bounds = range.substring(6).split(",")[0].trim().split("-", 2);
				if (bounds[0].length() == 0)
					start = Math.max(0, length - Long.parseLong(bounds[1]));
				else {
					start = Long.parseLong(bounds[0]);
					if (bounds[1].length() > 0)
						end = Math.min(end, Long.parseLong(bounds[1]));
				}
			} catch (RuntimeException e) {
				// Any parse failure, such as a bad number or no dash, puts start past end so that
				// the 416 branch answers it; an empty file, where end is -1, also lands there.
				start = length;
			}
			if (start > end) {
				res.setStatusCode(416);
				res.setHeader("Content-Range", "bytes */" + length);
				req.post(res);
				return;
			}
			res.setStatusCode(206);
			res.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
		} else
			res.setStatusCode(200);
		String mimeType = item.getMimeType();
		res.setContentType(mimeType);
		res.setHeader("Accept-Ranges", "bytes");
		res.setHeader("transferMode.dlna.org", mimeType.startsWith("image") ? "Interactive" : "Streaming");
		// The DLNA features header is added only when the client sent getcontentFeatures.dlna.org:
		// 1 and the item has a format.
		if (item.getFormat() != null && req.getHeaderValue("getcontentFeatures.dlna.org").trim().equals("1"))
			res.setHeader("contentFeatures.dlna.org", item.getFormat().getDlnaContentFeatures(req));
		try {
			InputStream in = new FileInputStream(file);
			// skip may move fewer bytes than asked, so it is repeated until the stream reaches
			// start; the body length is then end - start + 1, so 100-999 gives 900.
			for (long skipped = 0; skipped < start;)
				skipped += in.skip(start - skipped);
			res.setContentInputStream(in, end - start + 1);
		} catch (IOException e) {
			Debug.warning(e);
			post(req, 404);
			return;
		}
		req.post(res);
	}

	/** A JPEG thumbnail of an item, or of a container (an album) its first item's. */
	private void exportThumbnail(HTTPRequest req, ContentNode node) {
		// A container is shown by its first child, one level deep; if that child is not a
		// FileItemNode either, the answer is 404.
		if (node != null && !(node instanceof FileItemNode) && node.getNNodes() > 0)
			node = node.getContentNode(0);
		byte[] data = node instanceof FileItemNode ? generateThumbnail((FileItemNode) node) : null;
		if (data == null) {
			post(req, 404);
			return;
		}
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(200);
		res.setContentType("image/jpeg");
		res.setContent(data);
		req.post(res);
	}

	/** util.ThumbnailGenerator.generate(FileItemNode); null when it fails. */
	private static byte[] generateThumbnail(FileItemNode node) {
		try {
			return ThumbnailGenerator.generate(node);
		} catch (IOException e) {
			Debug.warning(e);
			return null;
		}
	}

	/** Answers the request with what the same request to url gets. */
	private void relay(HTTPRequest req, String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(req.getMethod().toUpperCase());
			// Each of these request headers is copied only when present, so a partial request
			// reaches the gateway with its Range intact.
			for (String name : new String[] { "Range", "User-Agent", "getcontentFeatures.dlna.org" })
				if (req.getHeader(name) != null)
					con.setRequestProperty(name, req.getHeaderValue(name));
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(con.getResponseCode());
			for (String name : RELAYED_HEADERS)
				if (con.getHeaderField(name) != null)
					res.setHeader(name, con.getHeaderField(name));
			// For status 400 and above the body comes from the error stream; when there is no
			// stream an empty one is sent, and a length of -1 means unknown.
			InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			res.setContentInputStream(in != null ? in : new ByteArrayInputStream(new byte[0]), con.getContentLengthLong());
			req.post(res);
		} catch (IOException e) {
			// Any IOException, including a refused connection to the gateway, answers 502; the
			// finally block disconnects in every case.
			Debug.warning(e);
			post(req, 502);
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
