package com.rallerex.imspersonal.newsan.upnp.av.server.object.item;

import java.io.File;

/**
 * An item served from a local file.
 */
public class FileItemNode extends FormatNode {
	private File file;
	private long dbId;
	private String albumId;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/** The MediaStore id. */
	public long getDbId() {
		return dbId;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}
}
