/*
 * Builds the phone's audio section of a UPnP content directory from the Android MediaStore.
 * updateDir reads albums, songs, genres, artists and playlists from the external and internal
 * volumes into lists. It then builds Artists, Albums, Genres, Playlists and All Music containers
 * from those lists and drops them again. Every track becomes a FileItemNode through
 * createAudioFileItem, which caches nodes by song id so that one node object is shared by every
 * container the track appears in. IDs from the internal volume are negated so that both volumes
 * share one id space. update separately adds a Now Playing container to the parent node.
 */
package com.rallerex.imspersonal.newsan.service.audio;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ItemNodeUpdater;
import com.rallerex.imspersonal.newsan.service.db.DbObject;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.format.Header;
import com.rallerex.imspersonal.newsan.upnp.av.server.Directory;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentProperty;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.rallerex.imspersonal.newsan.xml.Attribute;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AudioDirectory extends Directory {
	
	/**
	 * Placeholder genre put on each album container before any track of the album has supplied its
	 * own genre.
	 */
	private static final String UNKNOWN_GENRE = "[Unknown Genre]";
	
	private List<Album> albums = new ArrayList<Album>();
	private List<Genre> genres = new ArrayList<Genre>();
	private List<Playlist> playlists = new ArrayList<Playlist>();
	private List<Artist> artists = new ArrayList<Artist>();
	/**
	 * Every create method scans this list linearly, often once per album, genre or playlist
	 * member.
	 */
	private List<Audio> songs = new LinkedList<Audio>();
	/**
	 * Maps a file suffix to the Format the content directory resolved for the first file seen with
	 * that suffix.
	 */
	private Map<String, Format> formatCache = new HashMap<String, Format>();
	/**
	 * Static, so the value is shared by all instances; updateDir recomputes it at the start of
	 * each build and createAudioFileItem uses it for tracks whose album has no art.
	 */
	private static String defaultAlbumArtURI;
	private static String defaultIconProfileId;
	/**
	 * Once true, updateDir returns without rebuilding until setUpdated(false) is called.
	 */
	private boolean updated = false;

	/**
	 * Song id to built node; it exists only during a build, from the end of initialize until
	 * updateDir sets it to null.
	 */
	private Map<Long, FileItemNode> cache;

	@Override
	public boolean isPhotoDirectory() {
		return false;
	}

	/**
	 * Constructs an <code>Audio</code> directory node.
	 * 
	 * @param name is the name of the audio directory
	 */
	public AudioDirectory(String name) {
		super(name);
	}

	/**
	 * Only adds the Now Playing container to the parent; the category tree is built separately by
	 * updateDir.
	 */
	@Override
	public boolean update() {
		createNowPlayingDir();
		return true;
	}

	/**
	 * Synchronized so that two callers cannot build the tree at the same time; a second caller
	 * waits, finds updated already true, and returns at once.
	 */
	@Override
	public synchronized boolean updateDir() {

		if (updated == false) {
	
			// Clears the children left by a previous build so that a rebuild after
			// setUpdated(false) does not duplicate the containers.
			removeAllContentNodes();
			// The defaults are fetched before initialize and the create calls because
			// createAudioFileItem reads them for every track without album art.
			defaultAlbumArtURI = getDefaultAudioAlbumArtURI(getContentDirectory());
			defaultIconProfileId = getDefaultAudioIconProfileId();
			
			// Must run before the create methods, which iterate the lists it fills and use the
			// cache it creates.
			initialize();
	
			// The call order sets the order of the five top-level children: Artists, Albums,
			// Genres, Playlists, All Music.
			createArtistsDir();
			createAlbumsDir();
			createGenresDir();
			createPlaylistsDir();
			createAllMusicDir();
			
			// Releases the MediaStore snapshot once the node tree holds everything it needs;
			// createAudioFileItem depends on these fields, so it relies on being called during a
			// build.
			cache = null;
			formatCache = null;
			albums = null;
			genres = null;
			playlists = null;
			artists = null;
			songs = null;
			
			System.gc();
			updated = true;
		}
		return true;
	}
	
	public boolean isUpdated() {
		return updated;
	}
	
	/**
	 * Passing false makes the next updateDir reload the MediaStore and rebuild the whole tree.
	 */
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
	
	/**
	 * Adds one musicAlbum container per loaded album and fills it with the album's tracks. Each
	 * container gets an id from buildID, so it equals the id of the same album's container under
	 * Artists.
	 */
	private void createAlbumsDir() {
		ContainerNode albums = new ContainerNode();
		
		albums.setTitle(StringUtil.getString(R.string.lstr_feed_audio_dir_albums));
		albums.setID(UPnPAVConstants.ID.PHONE_AUDIO_ALBUMS);
		addContentNode(albums);
		
		/* iterate through albums */
		
		for (Album album : this.albums) {
			ContainerNode albumNode = new ContainerNode();
			
			albumNode.setTitle(album.getTitle());
			albumNode.setUPnPClass("object.container.album.musicAlbum");
			
			if (album.getArtist() != null)
				albumNode.addProperty("upnp:artist", album.getArtist());
			
			albumNode.addProperty("upnp:album", album.getTitle());
			albumNode.addProperty("upnp:genre", UNKNOWN_GENRE);
			
			albumNode.setID(buildID(album));
			
			/* iterate through songs */
			
			for (Audio song : songs) {
				
				// Album ids on songs and albums are negated the same way for internal media, so
				// this test also matches internal tracks to internal albums.
				if (song.getAlbumId() == album.getId()) {
					
					FileItemNode audioNode = createAudioFileItem(song);
					
					if (audioNode != null) {
						
						// setProperty overwrites the placeholder, so the genre of the last track
						// in songs order that has one ends up on the album.
						if (audioNode.getProperty("upnp:genre") != null)
							albumNode.setProperty("upnp:genre", audioNode.getPropertyValue("upnp:genre"));
						
						albumNode.addContentNode(audioNode);
					}
				}
			}
			
			if (album.getAlbumArt() != null) {
				String albumArtProfile = "JPEG_TN";
				String albumArtURI = "http://" + getContentDirectory().getInterfaceAddress() + ":" + 
				getContentDirectory().getHTTPPort() + "/ExportContent/tn/" + albumNode.getID() + ".jpg"; 
				albumNode.addProperty("upnp:albumArtURI", albumArtURI);
				albumNode.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", albumArtProfile);
				albumNode.setTag(album);
			}
			
			albums.addContentNode(albumNode);
		}
		
		// Only the Albums container is sorted here; the other containers keep the order of their
		// queries or lists.
		albums.sortAlphabetically();
	}
	
	/**
	 * For each artist, walks every album and every song, so the cost grows as artists × albums ×
	 * songs. Albums without an artist string are never placed under any artist.
	 */
	private void createArtistsDir() {
		
		ContainerNode artistsNode = new ContainerNode();
		
		artistsNode.setTitle(StringUtil.getString(R.string.lstr_feed_audio_dir_artists));
		artistsNode.setID(UPnPAVConstants.ID.PHONE_AUDIO_ARTISTS);
		addContentNode(artistsNode);
		
		for (Artist artist : artists) {
			
			ContainerNode artistNode = new ContainerNode();
			
			artistNode.setTitle(artist.getTitle());
			artistNode.setUPnPClass("object.container.person.musicArtist");
			
			artistNode.setID(buildID(artist));
			
			for (Album album : albums) {
				
				if (album.getArtist() != null) {
					
					String albumArtist = album.getArtist(), artistName = artist.getTitle();
					
					if (albumArtist == null)
						albumArtist = "";
					
					// Both names are unescaped before comparison so that an XML-escaped form and a
					// plain form of the same name compare equal.
					albumArtist = StringUtil.xmlUnescapeSpecialSymbols(albumArtist);
					
					if (artistName == null)
						artistName = "";
					
					artistName = StringUtil.xmlUnescapeSpecialSymbols(artistName);
					
					boolean include = false;
					
					// An album with a known artist id is matched only by id; the name comparison
					// is used only when the album's artist id is -1.
					if (album.getArtistId() != -1) {
						if (album.getArtistId() == artist.getId())
							include = true;
					}
					
					else if (albumArtist.equals(artistName)) {
						include = true;
					}

					if (include) {
						
						ContainerNode albumNode = new ContainerNode();
						
						albumNode.setTitle(album.getTitle());
						albumNode.setUPnPClass("object.container.album.musicAlbum");
						
						if (album.getArtist() != null) 
							albumNode.addProperty("upnp:artist", album.getArtist());
						
						albumNode.addProperty("upnp:album", album.getTitle());
						albumNode.addProperty("upnp:genre", UNKNOWN_GENRE);
						
						// The id is rebuilt from the album alone, so it is identical to the id of
						// this album's container under Albums.
						albumNode.setID(buildID(album));
						
						albumNode.setTag(album);
						
						for (Audio song : songs) {
							if (song.getAlbumId() == album.getId()) {
								FileItemNode audioNode = createAudioFileItem(song);
								if (audioNode != null) {
									// Each track that carries a genre property passes its value to
									// the album node on top of the placeholder added above.
									ContentProperty prop = audioNode.getProperty("upnp:genre");
									if (prop != null)
										albumNode.addProperty("upnp:genre", prop.getValue());
									
									albumNode.addContentNode(audioNode);							
								}
							}
						}
						
						artistNode.addContentNode(albumNode);
					}
				}
			}
			artistsNode.addContentNode(artistNode);
		}
	}
	
	/**
	 * Lists every track whose file and format check passes in createAudioFileItem, sorted
	 * alphabetically.
	 */
	private void createAllMusicDir() {
		
		ContainerNode songsNode = new ContainerNode();
		
		songsNode.setTitle(StringUtil.getString(R.string.lstr_feed_audio_dir_all_music));
		songsNode.setID(UPnPAVConstants.ID.PHONE_AUDIO_SONGS);
		
		addContentNode(songsNode);
		
		for (Audio song : songs) {
			FileItemNode audioNode = createAudioFileItem(song);
			if (audioNode != null)
				songsNode.addContentNode(audioNode);
		}
		
		songsNode.sortAlphabetically();
	}
	
	/**
	 * Builds one musicGenre container per genre with its member tracks. Genres whose members all
	 * fail in createAudioFileItem, or that have no members, are left out.
	 */
	private void createGenresDir() {
		
		ContainerNode genresNode = new ContainerNode();
		
		genresNode.setTitle(StringUtil.getString(R.string.lstr_feed_audio_dir_genres));
		genresNode.setID(UPnPAVConstants.ID.PHONE_AUDIO_GENRES);
		
		addContentNode(genresNode);
		
		for (Genre genre : genres) {
			ContainerNode genreNode = new ContainerNode();
			genreNode.setTitle(genre.getTitle());
			genreNode.setUPnPClass("object.container.genre.musicGenre");
			genreNode.setID(buildID(genre));
			
			for (Audio song : songs) {
				if (genre.isMember(song.getId())) {
					FileItemNode audioNode = createAudioFileItem(song);
					
					if (audioNode != null)
						genreNode.addContentNode(audioNode);
				}
			}
			
			if (genreNode.getChildCount() > 0)
				genresNode.addContentNode(genreNode);
		}
	}
	
	/**
	 * Casts the parent to ContainerNode, so update requires this directory to hang under a
	 * ContainerNode; the container is created empty.
	 */
	private void createNowPlayingDir() {
		ContainerNode nowPlayingNode = new ContainerNode();
		nowPlayingNode.setTitle(StringUtil.getString(R.string.lstr_now_playing_title));
		nowPlayingNode.setUPnPClass("object.container.playlistContainer");
		nowPlayingNode.setID(UPnPAVConstants.ID.PHONE_AUDIO_NOW_PLAYING);
		
		((ContainerNode) getParentNode()).addContentNode(nowPlayingNode);
	}
	
	/**
	 * Playlist members are read in play order and each one is resolved to a song by id. Playlists
	 * that end up empty are skipped, but a Now Playing playlist container is always appended at
	 * the end.
	 */
	private void createPlaylistsDir() {
		ContainerNode playlistsNode = new ContainerNode();
		playlistsNode.setTitle(StringUtil.getString(R.string.lstr_feed_audio_dir_playlists));
		playlistsNode.setID(UPnPAVConstants.ID.PHONE_AUDIO_PLAYLISTS);
		addContentNode(playlistsNode);
		
		for (Playlist playlist : playlists) {
			ContainerNode playlistNode = new ContainerNode();
			playlistNode.setTitle(playlist.getTitle());
			playlistNode.setUPnPClass("object.container.playlistContainer");
			playlistNode.setID(buildID(playlist));
			
			// Each member id is looked up with a linear scan of songs, so a member with no loaded
			// song is silently dropped.
			for (Long audioId : playlist.getMembers()) {
				for (Audio song : songs) {
					if (audioId.equals(song.getId())) {
						FileItemNode audioNode = createAudioFileItem(song);
						if (audioNode != null)
							playlistNode.addContentNode(audioNode);
						// Stops at the first song with the id, so one member adds at most one node
						// even if two songs share an id.
						break;
					}
				}
			}
			
			if (playlistNode.getChildCount() > 0)
				playlistsNode.addContentNode(playlistNode);
		}
		
		ContainerNode playlistNode = new ContainerNode();
		playlistNode.setTitle(StringUtil.getString(R.string.lstr_now_playing_title));
		playlistNode.setUPnPClass("object.container.playlistContainer");
		playlistNode.setID(UPnPAVConstants.ID.PHONE_AUDIO_PLAYLIST_NOW_PLAYING);
		playlistsNode.addContentNode(playlistNode);
	}
	
	/**
	 * Builds the DLNA item for one track, or returns null when the file is missing, empty or a
	 * directory, or its format cannot be resolved. It reads formatCache, genres, albums and the
	 * static art defaults.
	 */
	public FileItemNode createAudioFileItem(Audio song) {
		
		FileItemNode audioNode;
		
		// A hit reuses the same node object, so a track listed under Artists, Albums, Genres,
		// Playlists and All Music is built only once per build. A null result is never cached, so
		// a bad file is checked again on every call.
		if (cache != null && cache.get(song.getId()) != null) {
			audioNode = cache.get(song.getId());
		} else {
		
			// Also stored on the song below, so the album is available to code that later reads
			// the song from the node's tag.
			final Album album = findAlbum(song);
			
			audioNode = new FileItemNode();
			
			// The node's item id is the MD5 of this file's absolute path, so the same file always
			// gets the same id across rebuilds.
			File file = new File(song.getPath());
	
			/* Bad file node */
			if (!file.exists() || file.length() == 0 || file.isDirectory()) {
				return null;
			}
	
			String suffix = Header.getSuffix(file);
			
			// The format lookup is keyed only by suffix, so all files ending in the same suffix
			// share the first resolved Format. A null result is stored too but reads back as null,
			// so that suffix is looked up again next time.
			Format format = formatCache.get(suffix);
			
			if (format == null) {
				format = getContentDirectory().getFormat(file, "object.item.audioItem.musicTrack");
				formatCache.put(suffix, format);	
			}

			if (format == null)
				return null;
			
			audioNode.setFile(file);
			audioNode.setFormat(format);
			audioNode.setDbId(song.getId());
			audioNode.setID(StringUtil.md5(file.getAbsolutePath()));
			audioNode.setAlbumId(String.valueOf(song.getAlbumId()));
			audioNode.setTitle(song.getTitle());
	
			if (song.getYear() != null)
				audioNode.setDate(song.getYear() + "-01-01");
	
			audioNode.setUPnPClass("object.item.audioItem.musicTrack");
			
			// Only the first matching genre in list order is used; the genre list holds external
			// genres sorted by name, followed by internal ones.
			for (Genre genre : genres) {	
				if (genre.isMember(song.getId())) {
					audioNode.addProperty("upnp:genre", genre.getTitle());
					break;
				}
			}
			
			// The artist comes from the album row, not from the song row, so a track without a
			// matching album gets no artist or creator.
			if (album != null) {
	
				song.setAlbumObj(album);
				audioNode.addProperty("upnp:album", album.getTitle());
	
				if (album.getArtist() != null) {
					audioNode.addProperty("upnp:artist", album.getArtist());
					audioNode.setCreator(album.getArtist());
				}
			}
			
			audioNode.addProperty("upnp:originalTrackNumber", String.valueOf(song.getTrack()));
	
			Vector<Attribute> attributes = new Vector<Attribute>();
			
			// The file length is read from disk here rather than taken from the MediaStore size
			// column.
			long fsize = file.length();
			Attribute sizeStr = new Attribute("size", Long.toString(fsize));
			attributes.add(sizeStr);
			
			// MediaStore gives the duration in milliseconds. The cast binds before the division,
			// so 215000 ms becomes 215 seconds before formatting; a zero or negative duration
			// keeps the one-second default.
			String durationStr = "0:00:01.000";
			
			if (song.getDuration() > 0)
				durationStr = Duration.format((int) song.getDuration() / 1000);
			
			Attribute duration = new Attribute("duration", durationStr);
			attributes.add(duration);
	
			// The size and duration attributes are passed on to build the item's protocol info.
			ItemNodeUpdater.updateProtocolInfo(audioNode, getContentDirectory(), attributes);

			String albumArtProfile = null;
			String albumArtURI = null;
			ContentDirectory cd = getContentDirectory();
			
			// With album art, the thumbnail URL uses this track node's id instead of the album's
			// id. Without album art, the defaults fetched at the start of updateDir are used.
			if (album != null && album.getAlbumArt() != null) {
				albumArtProfile = "JPEG_TN";
				albumArtURI = "http://" + cd.getInterfaceAddress() + ":" + 
				cd.getHTTPPort() + "/ExportContent/tn/" + audioNode.getID() + ".jpg"; 
			}  else {
				albumArtURI = defaultAlbumArtURI;
				albumArtProfile = defaultIconProfileId;
			}

		
			audioNode.addProperty("upnp:albumArtURI", albumArtURI);
			audioNode.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", albumArtProfile);
			
			audioNode.setTag(song);
			
			if (cache != null)
				cache.put(song.getId(), audioNode);
		}
		
		return audioNode;
	}

	private void initialize() {
		// updateDir drops the lists after each build, so a rebuild starts from new ones.
		albums = new ArrayList<Album>();
		genres = new ArrayList<Genre>();
		playlists = new ArrayList<Playlist>();
		artists = new ArrayList<Artist>();
		songs = new LinkedList<Audio>();
		formatCache = new HashMap<String, Format>();
		// Each loader catches its own errors per volume and per row, so a failure leaves a list
		// partly filled instead of stopping the build.
		initAlbums();
		initSongs();
		initGenres();
		initArtists();
		initPlaylists();

		// Created after loading so that it starts empty for each build and holds nodes only while
		// the containers are being created.
		cache = new HashMap<Long, FileItemNode>();
	}

	/**
	 * Loads the external volume first (index 0) and then the internal one (index 1), each sorted
	 * by track and then by path.
	 */
	private void initSongs() {
		
		Uri[] searchUris = {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI};
		
		for (int i = 0; i < searchUris.length; i++) {
			
			final Uri contentUri = searchUris[i];
			
			try {
				final String projection[] = {"_id",
						"_data",
						"_size",
						"title",
						"mime_type",
						"duration",
						"artist_id",
						"artist",
						"album",
						"album_id",
						"track",
				"year" };
	
				final Cursor c = AmsApplication.getApplication().getContentResolver().query(contentUri, projection, null, null, "track, _data");
		
				final List<Audio> audios = createAudios(c, i);
				
				for (Audio audio : audios) {
					songs.add(audio);
				}
	
			} catch (Exception ex) {
				// A failed volume is logged and skipped; the tracks loaded from the other volume
				// are kept.
				Log.w("IMS:AudioDirectory", "Could not load phone audio from " + 
						contentUri.toString(), ex);
			}
		}
	}

	/**
	 * Reads every row of the cursor into an Audio and closes the cursor afterwards. volumeIndex 0
	 * keeps ids as stored; any other index negates the song and album ids. For example, internal
	 * song 7 on album 3 becomes id -7 with album id -3, so it cannot collide with external song 7.
	 */
	public static List<Audio> createAudios(Cursor c, int volumeIndex) {
		final List<Audio> audios = new LinkedList<Audio>();
		
		// A null or empty cursor yields an empty list.
		if (c != null && c.moveToFirst()) {
		
			final int idIndex = c.getColumnIndex("_id");
			final int pathIndex = c.getColumnIndex("_data");
			final int sizeIndex = c.getColumnIndex("_size");
			final int titleIndex = c.getColumnIndex("title");
			final int mimeTypeIndex = c.getColumnIndex("mime_type");
			final int durationIndex = c.getColumnIndex("duration");
			final int artistIdIndex = c.getColumnIndex("artist_id");
			final int artistIndex = c.getColumnIndex("artist");
			final int albumIndex = c.getColumnIndex("album");
			final int albumIdIndex = c.getColumnIndex("album_id");
			final int trackIndex = c.getColumnIndex("track");
			final int yearIndex = c.getColumnIndex("year");
			
			do {
				try {
					// Each row is read inside its own try, so a bad row is logged and skipped
					// while the rest are still read. A column missing from the cursor has index
					// -1, and its setter is not called.
					final Audio audio = new Audio();
			
					if (idIndex != -1)
						audio.setId(volumeIndex == 0 ? c.getLong(idIndex) : -c.getLong(idIndex));
					
					if (pathIndex != -1)
						audio.setPath(c.getString(pathIndex));
					
					if (sizeIndex != -1)
						audio.setSize(c.getLong(sizeIndex));
					
					if (titleIndex != -1)
						audio.setTitle(c.getString(titleIndex));
					
					if (mimeTypeIndex != -1)
						audio.setMimeType(c.getString(mimeTypeIndex));
					
					if (durationIndex != -1)
						audio.setDuration(c.getLong(durationIndex));
					
					if (artistIdIndex != -1)
						audio.setArtistId(c.getLong(artistIdIndex));
					
					if (artistIndex != -1)
						audio.setArtist(c.getString(artistIndex));
					
					if (albumIdIndex != -1)
						audio.setAlbumId(volumeIndex == 0 ? c.getLong(albumIdIndex) : -c.getLong(albumIdIndex));
					
					if (albumIndex != -1)
						audio.setAlbum(c.getString(albumIndex));
					
					if (trackIndex != -1)
						audio.setTrack(c.getInt(trackIndex));
					
					if (yearIndex != -1)
						audio.setYear(c.getString(yearIndex));
					
					// Rows without a file path are dropped, because createAudioFileItem opens the
					// file by its path.
					if (audio.getPath() != null)
						audios.add(audio);
					
				} catch (Exception ex) {
					Log.w("IMS:AudioDirectory", "Could not load phone audio.", ex);
				}
				
			} while (c.moveToNext());
		}
		
		// The cursor is closed here, so callers must not use it after this call.
		if (c != null)
			c.close();
		
		return audios;
	}
	
	/**
	 * Loads album rows, sorted by year, from both volumes. On the internal volume, the album id
	 * and the album's artist id are negated so that they match the negated ids on internal songs
	 * and artists.
	 */
	private void initAlbums() {
		
		Uri[] searchUris = {MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.INTERNAL_CONTENT_URI};
		
		for (int i = 0; i < searchUris.length; i++) {
		
			final Uri contentUri = searchUris[i];
			
			Cursor c = null;
			
			try {
				c = AmsApplication.getApplication().getContentResolver().query(contentUri, null, null, null, "maxyear");

				if (c != null && c.moveToFirst()) {
					
					final int idIndex = c.getColumnIndex("_id");
					final int titleIndex = c.getColumnIndex("album");
					final int artistIdIndex = c.getColumnIndex("artist_id");
					final int yearIndex = c.getColumnIndex("maxyear");
					final int artistIndex = c.getColumnIndex("artist");
					final int numOfSongsIndex = c.getColumnIndex("numsongs");
					final int albumArtIndex = c.getColumnIndex("album_art");
					
					do {
						try {
							final Album album = new Album();
							
							if (idIndex != -1)
								album.setId(i == 0 ? c.getLong(idIndex) : -c.getLong(idIndex));
							
							if (artistIdIndex != -1)
								album.setArtistId(i == 0 ? c.getLong(artistIdIndex) : -c.getLong(artistIdIndex));
							
							if (titleIndex != -1)
								album.setTitle(c.getString(titleIndex));
							
							if (yearIndex != -1)
								album.setYear(c.getString(yearIndex));
							
							if (artistIndex != -1)
								album.setArtist(c.getString(artistIndex));
							
							if (numOfSongsIndex != -1)
								album.setNumSongs(c.getInt(numOfSongsIndex));
							
							if (albumArtIndex != -1)
								album.setAlbumArt(c.getString(albumArtIndex));
							
							albums.add(album);
							
						} catch (Exception ex) {
							Log.w("IMS:AudioDirectory", "Could not load phone audio.", ex);
						}
						
					} while (c.moveToNext());
				}
				
			} catch (Exception ex) {
				
				Log.w("IMS:AudioDirectory", "Could not load phone audio from " +
						contentUri.toString(), ex);
				
			} finally {
				
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Loads genres by name and then queries each genre's members. Member ids are negated for the
	 * internal volume in the same way as song ids, so Genre.isMember can be tested directly with
	 * song.getId().
	 */
	private void initGenres() {
		
        Uri[] searchUris = {MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.INTERNAL_CONTENT_URI};
		
		for (int i = 0; i < searchUris.length; i++) {
		
			final Uri contentUri = searchUris[i];
			
			Cursor c = null;
			
			try {
				c = AmsApplication.getApplication().getContentResolver().query(contentUri, null, null, null, "name");
				
				if (c != null && c.moveToFirst()) {
					
					final int idIndex = c.getColumnIndex("_id");
					final int nameIndex = c.getColumnIndex("name");
					
					do {
						try {
							final Genre genre = new Genre();
							
							if (idIndex != -1)
								genre.setId(i == 0 ? c.getLong(idIndex) : -c.getLong(idIndex));
							
							if (nameIndex != -1)
								genre.setTitle(c.getString(nameIndex));
							
							// Math.abs turns a negated internal id back into the store's own id
							// for the members query, for example genre -4 on the internal volume
							// queries internal genre 4.
							final Cursor c2 = AmsApplication.getApplication().getContentResolver().
							query(MediaStore.Audio.Genres.Members.getContentUri(i == 0 ? "external" : "internal", Math.abs(genre.getId())), 
									null, null, null, null);
							
							
							if (c2 != null && c2.moveToFirst()) {
								// A genre with no member rows is still added to the list.
								final int audIdIndex = c2.getColumnIndex("_id");
								
								do {
									if (audIdIndex != -1)
										genre.addMember(i == 0 ? c2.getLong(audIdIndex) : -c2.getLong(audIdIndex));
									
								} while (c2.moveToNext());
							}
							
							if (c2 != null)
								c2.close();
							
							genres.add(genre);
							
						} catch (Exception ex) {
							Log.w("IMS:AudioDirectory", "Could not load phone audio.", ex);
						}
						
					} while (c.moveToNext());
					
				} 
			
			} catch (Exception ex) {
			
				Log.w("IMS:AudioDirectory", "Could not load phone audio from " +
						contentUri.toString(), ex);
				
			} finally {
				
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Same pattern as initGenres. The members are read from the playlist's members path, with
	 * Math.abs restoring the store id, and are ordered by play_order so that the container keeps
	 * the playlist's order.
	 */
	private void initPlaylists() {
		
        Uri[] searchUris = {MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI};
		
		for (int i = 0; i < searchUris.length; i++) {
		
			final Uri contentUri = searchUris[i];
			
			Cursor c = null;
			
			try {
				c = AmsApplication.getApplication().getContentResolver().query(contentUri, null, null, null, "name");
				
				if (c != null && c.moveToFirst()) {
					
					final int idIndex = c.getColumnIndex("_id");
					final int nameIndex = c.getColumnIndex("name");
					
					do {
						try {
							final Playlist playlist = new Playlist();
							
							if (idIndex != -1)
								playlist.setId(i == 0 ? c.getLong(idIndex) : -c.getLong(idIndex));
							
							if (nameIndex != -1)
								playlist.setTitle(c.getString(nameIndex));
							
							Cursor c2 = AmsApplication.getApplication().getContentResolver().query(
									Uri.withAppendedPath(contentUri, 
											Math.abs(playlist.getId()) + "/members"),
											new String[]{"audio_id"}, null, null, 
											"play_order");
							
							
							// Member audio ids are negated on the internal volume, so they compare
							// equal to the ids of internal songs.
							if (c2 != null && c2.moveToFirst()) {
								final int audIdIndex = c2.getColumnIndex("audio_id");
								
								do {
									if (audIdIndex != -1)
										playlist.addMember(i == 0 ? c2.getLong(audIdIndex) : -c2.getLong(audIdIndex));
									
								} while (c2.moveToNext());
							}
							
							if (c2 != null)
								c2.close();
								
								// Added even when it has no members; createPlaylistsDir drops it
								// later if no member resolves to a node.
								playlists.add(playlist);
							
						} catch (Exception ex) {
							Log.w("IMS:AudioDirectory", "Could not load phone audio.", 
									ex);
						}
						
					} while (c.moveToNext());
					
				} 
			
			} catch (Exception ex) {
			
				Log.w("IMS:AudioDirectory", "Could not load phone audio from " +
						contentUri.toString());
				
			} finally {
				
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Loads artists sorted by name; an internal artist id is negated so that it matches the
	 * negated artist ids on internal albums.
	 */
	private void initArtists() {
		
        Uri[] searchUris = {MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.INTERNAL_CONTENT_URI};
		
		for (int i = 0; i < searchUris.length; i++) {
		
			final Uri contentUri = searchUris[i];
			
			Cursor c = null;
			
			try {
		
				c = AmsApplication.getApplication().getContentResolver().query(contentUri, null, null, null, "artist");
				
				if (c != null && c.moveToFirst()) {

					final int idIndex = c.getColumnIndex("_id");
					final int titleIndex = c.getColumnIndex("artist");
					final int numOfAlbumsIndex = c.getColumnIndex("number_of_albums");
					final int numOfTracksIndex = c.getColumnIndex("number_of_tracks");
					
					do {
						try {
							final Artist artist = new Artist();
							
							if (idIndex != -1)
								artist.setId(i == 0 ? c.getLong(idIndex) : -c.getLong(idIndex));
							
							if (titleIndex != -1)
								artist.setTitle(c.getString(titleIndex));
							
							if (numOfAlbumsIndex != -1)
								artist.setNumberOfAlbums(c.getInt(numOfAlbumsIndex));
							
							if (numOfTracksIndex != -1)
								artist.setNumberOfTracks(c.getInt(numOfTracksIndex));
							
							artists.add(artist);
							
						} catch (Exception ex) {
							Log.w("IMS:AudioDirectory", "Could not load phone audio.", ex);
						}
						
					} while (c.moveToNext());
				}

			} catch (Exception ex) {
				Log.w("IMS:AudioDirectory", "Could not load phone audio from " + contentUri.toString(), ex);
				
			} finally {
				
				if (c != null)
					c.close();
			}
		}
	}

	@Override
	public int getPosition() {
		return 2;
	}

	/**
	 * Matches the five top-level containers that updateDir adds.
	 */
	@Override
	public int getCategoriesCount() {
		return 5;
	}
	
	/**
	 * Builds a probe Album carrying only the song's album id and searches the list with indexOf,
	 * which compares the probe with each entry through equals. The search is linear and runs once
	 * per newly built track node.
	 */
	private Album findAlbum(Audio song) {
		Album tmp = new Album();
		tmp.setId(song.getAlbumId());
	
		int index = albums.indexOf(tmp);
		
		return (index != -1)? albums.get(index) : null;
	}
	
	/**
	 * The id is the hex form of String.hashCode over class name plus id, for example "Album12" or
	 * "Album-12" for an internal album. It depends only on these two values, so the same album
	 * always gets the same container id.
	 */
	private String buildID(DbObject obj) {
		String id = obj.getClass().getSimpleName() + obj.getId();
		return Integer.toHexString(id.hashCode());
	}
}
