package com.rallerex.imspersonal.newsan.service.audio;

import com.rallerex.imspersonal.newsan.service.db.DbObject;

public class Album extends DbObject {

	/** -1 while the artist id is unknown; the artist is then matched by name. */
	private long artistId = -1;
	private String year;
	private String artist;
	private int numSongs;
	/** File path of the album art, or null. */
	private String albumArt;

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setNumSongs(int numSongs) {
		this.numSongs = numSongs;
	}

	public String getAlbumArt() {
		return albumArt;
	}

	public void setAlbumArt(String albumArt) {
		this.albumArt = albumArt;
	}
}
