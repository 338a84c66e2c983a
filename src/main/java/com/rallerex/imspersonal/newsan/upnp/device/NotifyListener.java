/*
 * Callback interface that receives notify packets.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPPacket;

public interface NotifyListener {
	public void deviceNotifyReceived(SSDPPacket ssdpPacket);
}
