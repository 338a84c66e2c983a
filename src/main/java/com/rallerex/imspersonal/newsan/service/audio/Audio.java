/*
 * Holds one track's MediaStore data: file path, size, MIME type, duration in milliseconds, artist
 * and album both by id and by name, track number, year, and an optional linked Album object.
 * Equality and hashing come from DbObject, so two Audio objects with the same id are equal
 * whatever their other fields hold.
 */
package com.rallerex.imspersonal.newsan.service.audio;

import com.rallerex.imspersonal.newsan.service.db.DbObject;

public class Audio extends DbObject {

	private String path;
	private long size;
	private String mimeType;
	/** Milliseconds. */
	private long duration;
	private long artistId;
	private String artist;
	private long albumId;
	private String album;
	private int track;
	private String year;
	/**
	 * Null until setAlbumObj() is called; it is kept apart from albumId and album.
	 */
	private Album albumObj;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public int getTrack() {
		return track;
	}

	public void setTrack(int track) {
		this.track = track;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public Album getAlbumObj() {
		return albumObj;
	}

	public void setAlbumObj(Album albumObj) {
		this.albumObj = albumObj;
	}
}
