/*
 * Callback interface that receives search response packets.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {
	public void deviceSearchResponseReceived(SSDPPacket ssdpPacket);
}
