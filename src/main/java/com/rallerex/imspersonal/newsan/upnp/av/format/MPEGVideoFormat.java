/*
 * Recognises .mp4 and .m4v files as video/mp4 items, with no profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class MPEGVideoFormat extends FileFormat {
	public MPEGVideoFormat() {
		super("video/mp4", VIDEO, null, "mp4", "m4v");
	}
}
