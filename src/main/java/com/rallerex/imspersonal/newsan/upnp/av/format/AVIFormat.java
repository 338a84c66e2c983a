/*
 * Recognises .avi files as video/x-msvideo video items, with no DLNA profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class AVIFormat extends FileFormat {
	public AVIFormat() {
		super("video/x-msvideo", VIDEO, null, "avi");
	}
}
