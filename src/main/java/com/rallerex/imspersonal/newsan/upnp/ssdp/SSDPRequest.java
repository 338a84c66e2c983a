package com.rallerex.imspersonal.newsan.upnp.ssdp;

import com.rallerex.imspersonal.newsan.http.HTTPRequest;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.device.MAN;

/**
 * An SSDP request sent over UDP (NOTIFY or M-SEARCH), addressed to the SSDP group.
 */
public class SSDPRequest extends HTTPRequest
{
	public SSDPRequest()
	{
		setHeader("HOST", UPnP.SSDP_ADDRESS + ":" + UPnP.SSDP_PORT);
	}

	/** An M-SEARCH for the target, to be answered within mx seconds. */
	public static SSDPRequest createSearch(String target, int mx)
	{
		SSDPRequest req = new SSDPRequest();
		req.setMethod("M-SEARCH");
		req.setURI("*");
		req.setHeader("MAN", "\"" + MAN.DISCOVER + "\"");
		req.setHeader("MX", Integer.toString(mx));
		req.setHeader("ST", target);
		return req;
	}

}
