/*
 * Recognises .gif files as image/gif photo items with profile GIF_LRG.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class GIFFormat extends FileFormat {
	public GIFFormat() {
		super("image/gif", IMAGE, "GIF_LRG", "gif");
	}
}
