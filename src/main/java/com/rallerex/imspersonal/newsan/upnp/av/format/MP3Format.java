/*
 * Recognises .mp3 files as audio/mpeg music tracks with profile MP3.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class MP3Format extends FileFormat {
	public MP3Format() {
		super("audio/mpeg", AUDIO, "MP3", "mp3");
	}
}
