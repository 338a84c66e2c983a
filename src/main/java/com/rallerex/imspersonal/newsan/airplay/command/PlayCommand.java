package com.rallerex.imspersonal.newsan.airplay.command;

import com.rallerex.imspersonal.newsan.airplay.AppleTV;

/**
 * Sends POST /play with a text/parameters body: the media URL and the start position.
 */
public class PlayCommand extends DeviceCommand {
	private String url;
	private double startPosition;

	public PlayCommand(String url, double startPosition)
	{
		super();
		this.url = url;
		this.startPosition = startPosition;
	}

	@Override
	public String getCommandString(AppleTV tv) {
		return super.constructCommand(tv, "play", "Content-Location: " + url + "\nStart-Position: " + startPosition + "\n");
	}
}
