/*
 * Carries an artist's album and track counts on top of DbObject's id and title; the counts can
 * only be set here.
 */
package com.rallerex.imspersonal.newsan.service.audio;

import com.rallerex.imspersonal.newsan.service.db.DbObject;

public class Artist extends DbObject {

	private int numberOfAlbums;
	private int numberOfTracks;

	public void setNumberOfAlbums(int numberOfAlbums) {
		this.numberOfAlbums = numberOfAlbums;
	}

	public void setNumberOfTracks(int numberOfTracks) {
		this.numberOfTracks = numberOfTracks;
	}
}
