/*
 * Recognises .mpg, .mpeg and .ts files as video/mpeg, with no profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class MPEG2VideoFormat extends FileFormat {
	public MPEG2VideoFormat() {
		super("video/mpeg", VIDEO, null, "mpg", "mpeg", "ts");
	}
}
