/*
 * Recognises .wmv and .asf files as video/x-ms-wmv, with no profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class WindowsVideoFormat extends FileFormat {
	public WindowsVideoFormat() {
		super("video/x-ms-wmv", VIDEO, null, "wmv", "asf");
	}
}
