/*
 * Recognises .3gp, .3gpp and .3g2 files as video/3gpp, with no profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class ThreeGPPFormat extends FileFormat {
	public ThreeGPPFormat() {
		super("video/3gpp", VIDEO, null, "3gp", "3gpp", "3g2");
	}
}
