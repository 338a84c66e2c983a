package com.rallerex.imspersonal.newsan.youtube;

public class Config {

	/** When set, "yt" items are served from the phone's own /direct/ handler. */
	public static boolean directStreaming;
}
