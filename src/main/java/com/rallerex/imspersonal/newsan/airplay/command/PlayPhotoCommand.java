/*
 * Builds a PUT /photo request and streams the photo from its URL. The Content-Length header is the
 * size that IOUtils reports for the URL, and an X-Apple-Transition header is added when an effect
 * is given. getBuffer opens the same URL so the caller can send its bytes after the header. If
 * looking up the length throws IOException, the base request with an empty body is used instead.
 */
package com.rallerex.imspersonal.newsan.airplay.command;

import com.rallerex.imspersonal.newsan.airplay.AppleTV;
import com.rallerex.imspersonal.newsan.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PlayPhotoCommand extends DeviceCommand {
	private String url;
	private String effect;
	
	public PlayPhotoCommand(String url, String effect)
	{
		super();
		requestType="PUT";
		this.url=url;
		this.effect=effect;
	}

	@Override
	public String getCommandString(AppleTV tv) {
		String commandstring;
		String contentLengthHeader;
		try {
			// The length is looked up before any text is built, so an IOException skips all of the
			// header building below.
			contentLengthHeader = String.format("Content-Length: %d", IOUtils.getContentLength(url));
			commandstring = String.format( "%s /photo HTTP/1.1\r\n",requestType);
			if ( effect != null )
				commandstring+=String.format("X-Apple-Transition: %s\r\n", effect);
			commandstring+=String.format( "Host: %s:%d\r\n%s\r\nUser-Agent: MediaControl/1.0\r\n\r\n",
												   tv.getIPAddress(),
												   tv.getPort(),
												   contentLengthHeader );
		} catch (IOException e) {
			// Fallback: requestType is still PUT, so this yields "PUT /photo HTTP/1.1" with
			// Content-Length: 0 and no transition header.
			commandstring = super.constructCommand(tv, "photo", "");
		}
		return commandstring;
	}
	
	@Override
	public InputStream getBuffer() throws IOException
	{
		// Each call opens a new connection and stream, and the caller must close it.
		return new URL(url).openStream();
	}

}
