/*
 * Recognises .jpg, .jpeg and .jpe files as image/jpeg photos (JPEG_LRG).
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class JPEGFormat extends FileFormat {
	public JPEGFormat() {
		super("image/jpeg", IMAGE, "JPEG_LRG", "jpg", "jpeg", "jpe");
	}
}
