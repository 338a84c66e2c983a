/*
 * Recognises .wma files as audio/x-ms-wma tracks, with no profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class WindowsAudioFormat extends FileFormat {
	public WindowsAudioFormat() {
		super("audio/x-ms-wma", AUDIO, null, "wma");
	}
}
