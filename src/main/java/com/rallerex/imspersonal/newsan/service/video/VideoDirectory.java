/*
 * Builds a UPnP content tree of the device's videos from the MediaStore. When the updated flag is
 * false, updateDir reads MediaStore rows through initialize, initVideos, createVideos and
 * addVideoInList, which fill the video list and the folder, year and year|month sets. It then adds
 * three containers under this directory: all videos, albums grouped by parent folder name, and a
 * year/month tree, each filled by createVideoFileItem. During a rebuild the cache keyed by
 * MediaStore id makes the three containers share one FileItemNode per video, and afterwards all
 * working state is set back to null. update only adds a now-playing container to the parent node.
 */
package com.rallerex.imspersonal.newsan.service.video;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ItemNodeUpdater;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.server.Directory;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.rallerex.imspersonal.newsan.xml.Attribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class VideoDirectory extends Directory {
	/**
	 * Holds only videos whose path is an existing regular file with a parent directory, in the
	 * query's newest-first order.
	 */
	private List<Video> videos = null;

	/**
	 * Parent directory names only, so same-named folders under different paths merge into one
	 * album; HashSet order leaves album order unspecified.
	 */
	private Set<String> folders = null;

	/**
	 * TreeSet sorts the years as strings, which for four-digit years is chronological.
	 */
	private Set<String> years = null;

	/**
	 * Entries look like "2013|04" and sort by year and then month.
	 */
	private Set<String> yearsAndMonths = null;

	/**
	 * Guards updateDir; setUpdated(false) makes the next updateDir call rebuild the tree.
	 */
	private boolean updated = false;
	
	/**
	 * Non-null only during updateDir, so a video appearing in several containers gets a single
	 * node.
	 */
	private Map<Long, FileItemNode> cache;

	public VideoDirectory(String name) {
		super(name);
	}
	
	public boolean isPhotoDirectory() {
		return false;
	}

	/**
	 * Adds only the now-playing container, and always reports success.
	 */
	public boolean update() {
		createNowPlayingDir();
		return true;
	}
	
	public boolean isUpdated() {
		return updated;
	}
	
	public void setUpdated(boolean flag) {
		updated = flag;
	}
	
	
	/**
	 * initialize must run before the three builders, because they iterate collections that are
	 * null until it creates them.
	 */
	public synchronized boolean updateDir() {
		if (!updated) {
			removeAllContentNodes();
			initialize();
			createAllVideosDir();
			createAlbumsDir();
			createByDateDir();	
			// With cache back to null, later outside calls to createVideoFileItem build a fresh
			// node each time and store nothing.
			cache = null;
			videos = null;
			folders = null;
			years = null;
			yearsAndMonths = null;
			System.gc();
			
			updated = true;		
		}
		
		return true;
	}		
	
	private void createNowPlayingDir() {
		ContainerNode nowPlayingNode = new ContainerNode();
		nowPlayingNode.setTitle(StringUtil
				.getString(R.string.lstr_now_playing_title));
		// This container goes under the parent node, not under this directory.
		nowPlayingNode.setID(UPnPAVConstants.ID.PHONE_VIDEO_PLAYLIST_NOW_PLAYING);
		nowPlayingNode.setUPnPClass("object.container.storageFolder");
		((ContainerNode) getParentNode()).addContentNode(nowPlayingNode);
	}
	
	private void createAllVideosDir() {

		ContainerNode videosNode = new ContainerNode();
		videosNode.setTitle(StringUtil
				.getString(R.string.lstr_feed_video_dir_all_videos_title));
		videosNode.setID(UPnPAVConstants.ID.PHONE_VIDEOS_ALL_VIDEOS);
		videosNode.setUPnPClass("object.container.storageFolder");
		addContentNode(videosNode);

		// Videos whose file is missing, empty or of unknown format come back null and are left
		// out.
		for (Video video : videos) {
			FileItemNode videoNode = createVideoFileItem(video);
			if (videoNode != null) {
				videosNode.addContentNode(videoNode);
			}			
		}
	}
	
	private void createByDateDir() {

		ContainerNode yearsNode = new ContainerNode();
		yearsNode.setTitle(StringUtil
				.getString(R.string.lstr_feed_video_dir_by_date_title));
		yearsNode.setID(UPnPAVConstants.ID.PHONE_VIDEOS_BY_DATE);
		yearsNode.setUPnPClass("object.container.storageFolder");
		addContentNode(yearsNode);

		ContainerNode yearNode = null;
		ContainerNode monthNode = null;

		for (String year : years) {
			yearNode = new ContainerNode();
			yearNode.setTitle(year);
			yearNode.setUPnPClass("object.container.storageFolder");
			yearNode.setID(StringUtil.md5("video" + year));

			// startsWith(year) picks this year's entries, for example "2013|04" for year "2013".
			for (String yearAndMonth : yearsAndMonths) {
				if (yearAndMonth.startsWith(year)) {
					// Keeps the text after the separator, so "2013|04" gives "04".
					String monthStr = yearAndMonth.substring(yearAndMonth.indexOf("|") + 1);

					monthNode = new ContainerNode();
					monthNode.setTitle(monthStr);
					monthNode.setUPnPClass("object.container.storageFolder");
					monthNode.setID(StringUtil.md5("video" + year	+ yearAndMonth));

					// Every video is scanned again for each month, and a video already built for
					// All videos comes from the cache as the same node.
					for (Video video : videos) {
						if (video.getYear().equals(year)
								&& video.getMonth().equals(monthStr)) {
							FileItemNode videoNode = createVideoFileItem(video);
							if (videoNode != null) {
								monthNode.addContentNode(videoNode);
							}							
						}
					}

					yearNode.addContentNode(monthNode);
				}
			}

			yearsNode.addContentNode(yearNode);
		}
	}
	
	private void createAlbumsDir() {

		ContainerNode albums = new ContainerNode();
		albums.setTitle(StringUtil
				.getString(R.string.lstr_feed_video_dir_albums));
		albums.setID(UPnPAVConstants.ID.PHONE_VIDEOS_ALBUMS);
		albums.setUPnPClass("object.container.storageFolder");
		addContentNode(albums);

		ContainerNode albumNode = null;

		for (String album : folders) {
			albumNode = new ContainerNode();
			albumNode.setTitle(album);
			albumNode.setUPnPClass("object.container.storageFolder");
			// The ID comes from the folder name alone, so it does not depend on HashSet order.
			albumNode.setID(StringUtil.md5("video/" + album + "/"));

			for (Video video : videos) {
				// Matching is by folder name alone, consistent with how folders was filled.
				if (video.getFolder().equals(album)) {
					FileItemNode videoNode = createVideoFileItem(video);
					if (videoNode != null) {
						albumNode.addContentNode(videoNode);
					}					
				}
			}

			albums.addContentNode(albumNode);
		}
	}	
	
	/**
	 * A cache hit returns the stored node without checking the file again. A video that fails a
	 * check returns null before anything is cached, so each container retries it. The ID is the
	 * MD5 of the absolute path.
	 */
	public FileItemNode createVideoFileItem(Video video) {
		FileItemNode videoNode;
		if (cache != null && cache.get(video.getId()) != null)
			videoNode = cache.get(video.getId());
		else {
			videoNode = new FileItemNode();
		
		File file = new File(video.getPath());
		
		if (!file.exists() || file.length() == 0 || file.isDirectory())
			return null;	
		
		Format videoFormat = getContentDirectory().getFormat(file, "object.item.videoItem");
		
		if (videoFormat == null)
			return null;
		
		videoNode.setFile(file);
		videoNode.setFormat(videoFormat);
		videoNode.setDbId(video.getId());
		videoNode.setID(StringUtil.md5(file.getAbsolutePath()));
		videoNode.setTitle(video.getTitle());
		// Year, month and day are set together in addVideoInList, giving a date such as
		// "2013-04-05".
		if (video.getYear() != null && video.getMonth() != null && video.getDay() != null) {
			videoNode.setDate(video.getYear() + "-" + video.getMonth() + "-" + video.getDay());
		}
		
		videoNode.setUPnPClass("object.item.videoItem");
		
		Vector<Attribute> videoAttrList = new Vector<Attribute>();
		
		long fsize = file.length();

		Attribute attr = new Attribute("size", Long.toString(fsize));		
		videoAttrList.add(attr);			
		
		if (video.getDuration() > 0) {
			// The cast applies before the division, turning milliseconds into seconds: 125000
			// gives 125.
			String duration = Duration.format((int)video.getDuration()/1000);												
			attr = new Attribute("duration", duration);
			videoAttrList.add(attr);				
		}
		
		if (video.getResolution() != null) {
			attr = new Attribute("resolution", video.getResolution());
			videoAttrList.add(attr);
		}
		
		ItemNodeUpdater.updateProtocolInfo(videoNode, getContentDirectory(), videoAttrList);		

		ContentDirectory cdir = getContentDirectory();
		String profileId = "JPEG_TN";
		String artUri = "http://" + cdir.getInterfaceAddress() + ":" + cdir.getHTTPPort() +"/ExportContent/tn/"+videoNode.getID()+".jpg";
		videoNode.setProperty("upnp:albumArtURI",	artUri);
		videoNode.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", profileId);

		videoNode.setTag(video);
		if (cache != null)
			cache.put(video.getId(), videoNode);
		}
		return videoNode;
	}
	
	/**
	 * The cache is created after the lists, so only this rebuild's nodes are shared.
	 */
	private void initialize() {		
		initVideos();
		cache = new HashMap<Long, FileItemNode>();
		
	}
	
	/**
	 * Reads each cursor row into a Video and skips any column the cursor lacks. Rows without a
	 * path are dropped. A null cursor gives an empty list, and the cursor is closed here, so
	 * callers must not reuse it.
	 */
	public static List<Video> createVideos(Cursor videoCursor) {
		List<Video> videos = new LinkedList<Video>();

		if (videoCursor != null && videoCursor.moveToFirst()) {
			int idIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
			int dataIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
			int sizeIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
			int titleIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
			int mimeTypeIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE);
			int durationIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
			int resolutionIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION);

			do {
				Video video = new Video();
				if (idIndex != -1) video.setId(videoCursor.getLong(idIndex));
				if (dataIndex != -1) video.setPath(videoCursor.getString(dataIndex));
				if (sizeIndex != -1) video.setSize(videoCursor.getLong(sizeIndex));
				if (titleIndex != -1) video.setTitle(videoCursor.getString(titleIndex));
				// A missing title becomes the id padded to four digits: id 7 gives "VIDEO0007",
				// and id 12345 gives "VIDEO12345".
				if (video.getTitle() == null) {
					String paddedId = String.valueOf(video.getId());
					while (paddedId.length() < 4) paddedId = "0" + paddedId;
					video.setTitle("VIDEO" + paddedId);					
				}
				if (mimeTypeIndex != -1) video.setMimeType(videoCursor.getString(mimeTypeIndex));
				if (durationIndex != -1) video.setDuration(videoCursor.getLong(durationIndex));
				if (resolutionIndex != -1) video.setResolution(videoCursor.getString(resolutionIndex));
				
				if (video.getPath() != null)
					videos.add(video);
			} while (videoCursor.moveToNext());	
		}
		
		if (videoCursor != null)
			videoCursor.close();	
		
		return videos;
	}		
	
	private void initVideos() {
		videos = new ArrayList<Video>();
		folders = new HashSet<String>();
		years = new TreeSet<String>();
		yearsAndMonths = new TreeSet<String>();

		// Rows are sorted by DATE_ADDED descending, and that newest-first order carries into every
		// container.
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor videoCursor = AmsApplication.getApplication().getContentResolver()
				.query(uri, null, null, null, MediaStore.Video.VideoColumns.DATE_ADDED + " desc");

		// This local list shadows the field; addVideoInList adds the accepted videos to the field.
		List<Video> videos = createVideos(videoCursor);
		
		Iterator<Video> vit = videos.iterator();
		while (vit.hasNext()) {
			Video video = vit.next();
			addVideoInList(video);
		}
	}	
	
	/**
	 * Dates come from the file's last-modified time in the default Calendar, not from MediaStore.
	 */
	private void addVideoInList(Video video) {
		Calendar cal = Calendar.getInstance();
		File videoFile = new File(video.getPath());
		
		if (videoFile.exists() && videoFile.isFile() && videoFile.getParentFile()!=null) {
			video.setDateCreated(videoFile.lastModified());
			String folder = videoFile.getParentFile().getName();
			video.setFolder(folder);
			folders.add(folder);
			cal.setTimeInMillis(video.getDateCreated());
			String year = String.valueOf(cal.get(Calendar.YEAR));
			String month;
			// Calendar.MONTH is zero-based, and values 0 to 8 get a leading zero, so April (3)
			// becomes "04". The day is padded the same way, so dates look like "2013-04-05".
			if (cal.get(Calendar.MONTH) < 9) {
				month = "0" + (cal.get(Calendar.MONTH) + 1);
			} else {
				month = String.valueOf(cal.get(Calendar.MONTH) + 1);
			}

			video.setYear(year);
			video.setMonth(month);
			video.setDay((cal.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "") + cal.get(Calendar.DAY_OF_MONTH));
			
			years.add(year);
			yearsAndMonths.add(year+"|"+month);
			
			videos.add(video);
		}
	}

	@Override
	public int getPosition() {
		return 3;
	}

	@Override
	public int getCategoriesCount() {
		return 3;
	}	
	
}
