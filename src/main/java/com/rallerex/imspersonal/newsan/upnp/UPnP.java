package com.rallerex.imspersonal.newsan.upnp;

import com.rallerex.imspersonal.newsan.xml.parser.Parser;

import java.util.UUID;

/**
 * Constants and shared state of the UPnP stack.
 */
public class UPnP
{
	public static final String SSDP_ADDRESS = "239.255.255.250";

	public static final int SSDP_PORT = 1900;

	public static final String SERVER_NAME = "Android/" + android.os.Build.VERSION.RELEASE + " UPnP/1.0 HomeMedia/1.0";

	public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	/** Session id given by the gateway; "-1" while there is none. */
	public static volatile String gwSessionId = "-1";

	public static String createUUID()
	{
		return UUID.randomUUID().toString();
	}

	/** A new id for a gateway session this client starts. */
	public static String createSessionId()
	{
		return createUUID().replace("-", "");
	}

	public static Parser getXMLParser()
	{
		return new Parser();
	}
}
