/*
 * Pairs a tracking event name with its ad; AdPlayerEventHandler matches the name against that ad's
 * tracking events.
 */
package com.rallerex.imspersonal.newsan.player.event;

import com.rallerex.imspersonal.newsan.upnp.av.controller.AdItem;

public class AdPlayerEvent implements PlayerEvent {
	private String eventType;
	private AdItem ad;

	public AdPlayerEvent(String eventType, AdItem adItem) {
		this.eventType = eventType;
		this.ad = adItem;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public AdItem getAd() {
		return ad;
	}
}
