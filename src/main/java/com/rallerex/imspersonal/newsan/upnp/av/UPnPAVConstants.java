/*
 * Holds the shared strings for UPnP AV content. It has property names with upnp: or dlna:
 * prefixes, class values that name object kinds, and a nested table of fixed object IDs for the
 * containers this program lays out. Callers compare against these constants rather than repeating
 * the literals.
 */
package com.rallerex.imspersonal.newsan.upnp.av;

public class UPnPAVConstants
{
	public static final String ALBUM = "upnp:album";
	public static final String ARTIST = "upnp:artist";
	public static final String ATTR_DLNA_PROFILE_ID = "dlna:profileID";
	public static final String CLASS = "upnp:class";
	public static final String GENRE = "upnp:genre";
	/**
	 * Class values form a dotted hierarchy: container classes start with object.container and
	 * items with object.item, so a prefix test separates containers from items.
	 */
	public static final String OBJECT_CONTAINER_ALBUM_MUSIC_ALBUM = "object.container.album.musicAlbum";
	public static final String OBJECT_CONTAINER_GENRE_MUSIC_GENRE = "object.container.genre.musicGenre";
	public static final String OBJECT_CONTAINER_PERSON_ARTIST = "object.container.person.musicArtist";	
	public static final String OBJECT_CONTAINER_PLAYLIST_CONTAINER = "object.container.playlistContainer";
	public static final String OBJECT_ITEM_AUDIO_MUSICTRACK = "object.item.audioItem.musicTrack";
	public static final String OBJECT_ITEM_IMAGEITEM_PHOTO = "object.item.imageItem.photo";
	public static final String OBJECT_ITEM_VIDEOITEM = "object.item.videoItem";
	public static final String ORIGINAL_TRACK_NUMBER = "upnp:originalTrackNumber";
	public static final String PROP_ALBUM_ART_URI = "upnp:albumArtURI";
	public static final String STORAGE_MEDIUM = "upnp:storageMedium";
	public static final String STORAGE_USED = "upnp:storageUsed";
	public static final String WRITE_STATUS = "upnp:writeStatus";
	
	/**
	 * Object IDs are strings. Every value in this table is distinct, so an ID maps back to at most
	 * one constant.
	 */
	public static class ID
	{
        public static final String MY_NETWORK = "17";

        public static final String PHONE_PHOTOS_PLAYLIST_NOW_PLAYING = "34";

        public static final String PHONE_VIDEOS = "25";
        public static final String PHONE_VIDEOS_BY_DATE = "32";
        public static final String PHONE_VIDEOS_ALBUMS = "31";
        public static final String PHONE_VIDEOS_ALL_VIDEOS = "33";
        public static final String PHONE_VIDEO_PLAYLIST_NOW_PLAYING = "36";

        public static final String ART4HD = "22";
        public static final String VIDEOS = "15";
		public static final String PICTURES = "16";

        public static final String AUDIO = "23";

		public static final String FACEBOOK = "19";
        public static final String FLICKR = "21";
		public static final String PICASA = "20";
		
		public static final String PHONE_AUDIO = "1";
        public static final String PHONE_AUDIO_ALBUMS = "7";
		public static final String PHONE_AUDIO_SONGS = "4";
		public static final String PHONE_AUDIO_GENRES = "5";
		public static final String PHONE_AUDIO_ARTISTS = "6";
		/**
		 * "F" is the one ID here that is not made of decimal digits, so IDs must be compared as
		 * strings and never parsed as integers.
		 */
		public static final String PHONE_AUDIO_PLAYLISTS = "F";
		public static final String PHONE_AUDIO_PLAYLIST_NOW_PLAYING = "35";
        public static final String PHONE_AUDIO_NOW_PLAYING = "49";

		public static final String PHONE_PICTURES = "18";
	    public static final String PHONE_PICTURES_ALL_PICTURES = "30";
        public static final String PHONE_PICTURES_BY_DATE = "29";
		public static final String PHONE_PICTURES_ALBUMS = "28";
	}
}
