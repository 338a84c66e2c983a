/*
 * Recognises .m4a and .aac files as audio/mp4 tracks, with no profile.
 */
package com.rallerex.imspersonal.newsan.upnp.av.format;

public class MPEGAudioFormat extends FileFormat {
	public MPEGAudioFormat() {
		super("audio/mp4", AUDIO, null, "m4a", "aac");
	}
}
