/*
 * Builds a single media item node from a Uri, by one of three routes: a local file path, a
 * content-provider Uri queried through the ContentResolver, or a web link resolved by the remote
 * gateway. For files and content Uris the content type, given or derived, selects video, audio or
 * image handling, and a Video, Audio or Photo directory wired to the caller's ContentDirectory
 * turns the record into a FileItemNode; any other type yields null. createFromWebLink instead asks
 * the gateway for JSON describing the link, fills a FeedItem and a made-up Channel from it, and
 * returns a node built by a RemoteDirectory.
 */
package com.rallerex.imspersonal.newsan.service;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.service.audio.Audio;
import com.rallerex.imspersonal.newsan.service.audio.AudioDirectory;
import com.rallerex.imspersonal.newsan.service.photo.Photo;
import com.rallerex.imspersonal.newsan.service.photo.PhotoDirectory;
import com.rallerex.imspersonal.newsan.service.remote.FeedItem;
import com.rallerex.imspersonal.newsan.service.remote.RemoteDirectory;
import com.rallerex.imspersonal.newsan.service.video.Video;
import com.rallerex.imspersonal.newsan.service.video.VideoDirectory;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FormatNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.JSONUtils;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleItemCreator {
	
	public final static String TAG = "SingleItemCreator";
	
	/**
	 * Returns null when the file does not exist or its type cannot be resolved to video, audio or
	 * image.
	 */
	protected static FormatNode createFromFile(Uri uri, String contentType, ContentDirectory contentDirectory) {
		
		FileItemNode result = null;
		// Strip the "file://" scheme prefix before decoding
		String strPath = Uri.decode(uri.toString().substring(7));
		
		if (strPath.startsWith("/mnt")) {
			strPath = strPath.substring(4);
		}
		
		File file = new File(strPath);
		if (file.exists() == false) {
			return result;
		}
		
		// A missing type is looked up from the file through the ContentDirectory's format table;
		// if that also fails, null is returned.
		if (contentType == null) {
			Format format = contentDirectory.getFormat(file);
			if (format != null) {
				contentType = format.getMimeType();
			}
		}
		
		if (contentType != null) {
			
			if (contentType.startsWith("video")) {				
				Video video = new Video();
				// File.hashCode depends on the path, so the same path always gives the same item
				// ID.
				video.setId(file.hashCode());
				video.setPath(file.getAbsolutePath());
				video.setSize(file.length());
				video.setMimeType(contentType);
				video.setTitle(file.getName());
				
				// The directory is created only to build the item, and gets the caller's
				// ContentDirectory before the item is made.
				VideoDirectory videoDir = new VideoDirectory("");
				videoDir.setContentDirectory(contentDirectory);
				result = videoDir.createVideoFileItem(video);				
				
			} else if (contentType.startsWith("audio")) {
				
				Audio audio = new Audio();
				audio.setId(file.hashCode());
				audio.setPath(file.getAbsolutePath());
				audio.setSize(file.length());
				audio.setMimeType(contentType);
				audio.setTitle(file.getName());
				
				AudioDirectory audioDir = new AudioDirectory("");
				audioDir.setContentDirectory(contentDirectory);
				result = audioDir.createAudioFileItem(audio);
				
			} else if (contentType.startsWith("image")) {

				Photo photo = new Photo();
				photo.setId(file.hashCode());
				photo.setPath(file.getAbsolutePath());
				photo.setSize(file.length());
				photo.setMimeType(contentType);
				photo.setTitle(file.getName());
				
				PhotoDirectory photoDir = new PhotoDirectory("");
				photoDir.setContentDirectory(contentDirectory);
				result = photoDir.createPhotoFileItem(photo);
			}
		}
		
		return result;
	}
	
	/**
	 * Queries the provider and turns the first record of the matching type into the item. Any
	 * exception is logged and null is returned; the cursor is closed in every case.
	 */
	protected static FormatNode createFromContentUri(Uri uri, String contentType, ContentDirectory contentDirectory) {
					
		FileItemNode result = null;
		Cursor c = null;
		
		try {			
			c = AmsApplication.getApplication().getContentResolver().query(uri, null, null, null, null);
			
			// Without a given type, the provider's reported MIME type decides which branch reads
			// the cursor.
			if (contentType == null) {
				contentType = AmsApplication.getContext().getContentResolver().getType(uri);
			}
			
			if (contentType != null) {
				if (contentType.startsWith("video")) {
					List<Video> videos = VideoDirectory.createVideos(c);				
					if (videos.isEmpty() == false) {
						Video video = videos.get(0);						
						VideoDirectory videoDir = new VideoDirectory("");
						videoDir.setContentDirectory(contentDirectory);
						result = videoDir.createVideoFileItem(video);
					}					
				} else if (contentType.startsWith("audio")) {
					List<Audio> audios = AudioDirectory.createAudios(c, 0);
					if (audios.isEmpty() == false) {
						Audio audio = audios.get(0);
						AudioDirectory audioDir = new AudioDirectory("");
						audioDir.setContentDirectory(contentDirectory);
						result = audioDir.createAudioFileItem(audio);
					}
				} else if (contentType.startsWith("image")) {
					// Unlike the video and audio builders, the photo builder also receives the
					// original Uri.
					List<Photo> photos = PhotoDirectory.createPhotos(c, uri);
					if (photos.isEmpty() == false) {
						Photo photo = photos.get(0);
						PhotoDirectory photoDir = new PhotoDirectory("");
						photoDir.setContentDirectory(contentDirectory);
						result = photoDir.createPhotoFileItem(photo);
					}
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error creating single item", e);
		} finally {
			if (c != null)
				c.close();
		}
		
		return result;
	}
	
	/**
	 * Unlike the other two builders, this one throws on failure: a non-200 status, an empty body
	 * or JSON that does not parse.
	 */
	public static FormatNode createFromWebLink(Uri uri, String contentType, ContentDirectory contentDirectory)
			throws MalformedURLException,
			IOException, JSONException {
		
		String basePath;
		String url = uri.toString();
		
		// Same base path that RemoteGateway.send builds.
		basePath = "http://" + RemoteGateway.HOST + ":" + RemoteGateway.PORT + "/" + RemoteGateway.CONTEXT_PATH + "/";

		AmsProperties params = AmsProperties.getDefaultInstance();
		params.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.GET_INFO);
		// The link is URL-encoded before encryption, so "a b" is sent as "a+b".
		params.setProperty(RemoteGateway.Parameter.URL, URLEncoder.encode(url, "UTF8"));

		String cryptParam = ParamCrypt.encrypt(params);
		// The ".browse" extension is used here, where RemoteGateway.send defaults to ".info".
		String requestURL = basePath + cryptParam + ".browse";

		URL mediaServiceServlet = new URL(requestURL);
		HttpURLConnection conn = (HttpURLConnection) mediaServiceServlet
				.openConnection();
		// 10 s to connect and 20 s to read, well above the 3 s DEFAULT_TIMEOUT used by send.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(false);

		// getResponseCode sends the request and reads the status line.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

			byte[] mediaInfoResponse = IOUtils.readStreamAsByte(conn
					.getInputStream());
			
			if (mediaInfoResponse.length == 0) {
				throw new IOException("No response.");
			}

			String strJSON = new String(mediaInfoResponse, "UTF8");

			JSONObject jsonObject = new JSONObject(strJSON);
			FeedItem item = new FeedItem();
			Channel channel = new Channel();

			// Fills both the item and the channel from the gateway's JSON.
			JSONUtils.populate(item, jsonObject, channel);

			// The same thumbnail serves as the big thumbnail.
			item.setBigThumbnailUrl(item.getThumbnailUrl());

			if (item.getContentType().startsWith("image")) {
				channel.setPhotoStorage(true);
			}
			
			// Defaults for a link that matches no known host; the code is overwritten below on a
			// match.
			channel.setAllowed(true);
			channel.setChannelId(-1);
			channel.setCode("unknown");
			channel.setTitle("[Unknown]");
			
			// The checks run in order and each overwrites the last, so a link containing more than
			// one host substring gets the code of the last match.
			if (url.indexOf("youtube.com") != -1) {
				channel.setCode("yt");
			}
			
			if (url.indexOf("dailymotion.com") != -1) {
				channel.setCode("dm");	
			}
			
			if (url.indexOf("vimeo.com") != -1) {
				channel.setCode("vim");	
			}
			
			// Streams go through the gateway IP from NetworkUtil on the gateway port.
			channel.setStreamingServer(NetworkUtil.getGWIP() + ":" + RemoteGateway.PORT);

			RemoteDirectory remoteDirectory = new RemoteDirectory(channel);
			remoteDirectory.setContentDirectory(contentDirectory);
			
			return remoteDirectory.createRemoteItem(item);
			
		} else {
			throw new IOException("Invalid response code: " + conn.getResponseCode());
		}
		
	}
}
