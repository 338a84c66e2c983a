/*
 * Implements Format for subclasses that pass only a MIME type, a upnp:class, an optional DLNA
 * profile and their suffixes. Both matching and the protocolInfo features are derived from those
 * four values.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

import com.rallerex.imspersonal.newsan.http.HTTPPacket;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * A format known by its file suffixes.
 */
abstract class FileFormat implements Format {
	static final String IMAGE = UPnPAVConstants.OBJECT_ITEM_IMAGEITEM_PHOTO;
	static final String AUDIO = UPnPAVConstants.OBJECT_ITEM_AUDIO_MUSICTRACK;
	static final String VIDEO = UPnPAVConstants.OBJECT_ITEM_VIDEOITEM;

	private final String mimeType;
	private final String mediaClass;
	private final String profile;
	private final List<String> suffixes;

	FileFormat(String mimeType, String mediaClass, String profile, String... suffixes) {
		this.mimeType = mimeType;
		this.mediaClass = mediaClass;
		this.profile = profile;
		this.suffixes = Arrays.asList(suffixes);
	}

	/**
	 * Header.getSuffix lower-cases the extension, so "Photo.JPG" gives "jpg"; suffixes are
	 * compared exactly, so they must be given in lower case.
	 */
	public boolean matches(File file) {
		return suffixes.contains(Header.getSuffix(file));
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getMediaClass() {
		return mediaClass;
	}

	// images are interactive, audio and video streamed; both in the background, byte seek allowed
	public String getDlnaContentFeatures(HTTPPacket request) {
		String flags = mediaClass.equals(IMAGE) ? "00d00000000000000000000000000000" : "01700000000000000000000000000000";
		// The request is never read. With profile MP3 the result starts
		// "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01", while a null profile drops the PN part entirely.
		return (profile != null ? "DLNA.ORG_PN=" + profile + ";" : "") + "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=" + flags;
	}
}
