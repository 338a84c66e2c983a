/*
 * Recognises .mov and .qt files as video/quicktime, with no profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class QuicktimeFormat extends FileFormat {
	public QuicktimeFormat() {
		super("video/quicktime", VIDEO, null, "mov", "qt");
	}
}
