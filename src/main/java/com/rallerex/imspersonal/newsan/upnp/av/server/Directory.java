package com.rallerex.imspersonal.newsan.upnp.av.server;

import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;

/**
 * A top-level media container that builds its own tree (phone photos, music, videos, a channel).
 */
public abstract class Directory extends ContainerNode {
	public Directory(String name) {
		setTitle(name);
	}

	public abstract boolean isPhotoDirectory();

	/** Adds what the directory puts next to itself (e.g. Now Playing). */
	public abstract boolean update();

	/** Builds the directory's tree. */
	public abstract boolean updateDir();

	public abstract int getPosition();

	public abstract int getCategoriesCount();

	/** The album art of audio without its own: the server's icon. */
	public String getDefaultAudioAlbumArtURI(ContentDirectory cd) {
		return cd.getDefaultIconURL();
	}

	public String getDefaultAudioIconProfileId() {
		return "PNG_TN";
	}
}
