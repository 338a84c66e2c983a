/*
 * Callback interface that receives incoming search request packets.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPPacket;

public interface SsdpSearchRequestListener {
	public void deviceSearchReceived(SSDPPacket ssdpPacket);
}
