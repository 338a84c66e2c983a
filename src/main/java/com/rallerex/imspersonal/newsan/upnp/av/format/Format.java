package com.rallerex.imspersonal.newsan.upnp.av.format;

import com.rallerex.imspersonal.newsan.http.HTTPPacket;

import java.io.File;

/**
 * A media format the server can share: recognises its files and describes them in DIDL-Lite.
 */
public interface Format {
	boolean matches(File file);

	String getMimeType();

	/** The upnp:class of items in this format. */
	String getMediaClass();

	/** The 4th protocolInfo field (DLNA.ORG_PN, OP, CI and FLAGS); the request may be null. */
	String getDlnaContentFeatures(HTTPPacket request);
}
