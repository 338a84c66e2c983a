/*
 * Recognises .png files as image/png photo items with profile PNG_LRG.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class PNGFormat extends FileFormat {
	public PNGFormat() {
		super("image/png", IMAGE, "PNG_LRG", "png");
	}
}
