/*
 * Fires an ad's tracking URLs on a new thread for each event. Matching entries, plus "fullscreen"
 * entries on "start", are marked consumed and opened through AdManager. On "stop", ad checking for
 * the ad's channel is switched off if firstQuartile was consumed, and on otherwise.
 */
package com.rallerex.imspersonal.newsan.player.event;

import com.rallerex.imspersonal.newsan.player.AdManager;
import com.rallerex.imspersonal.newsan.upnp.av.controller.TrackingEvent;

public class AdPlayerEventHandler {

	public void onAdPlayerEvent(final AdPlayerEvent event) {
		new Thread(new Runnable() {
			// Read on the calling thread when the Runnable is built, before the new thread starts.
			String eventType = event.getEventType();
			TrackingEvent[] subscribedToEvents = event.getAd().getTrackingEvents();

			@Override
			public void run() {
				if (subscribedToEvents != null) {
					for (TrackingEvent te : subscribedToEvents) {
						if (eventType.equals(te.getEvent()) ||
								("start".equals(eventType) && "fullscreen".equals(te.getEvent()))) {
							// Marked before the URL opens, so a later event's thread sees it
							// consumed while the open is still under way.
							te.setConsumed(true);
							AdManager.openUrl(te.getUrl());
						}
					}

					if (eventType.equals("stop")) {
						int channelID = event.getAd().getChannelId();
						if (isEventConsumed("firstQuartile")) {
							AdManager.setCheckForAds(channelID, false);
						} else {
							AdManager.setCheckForAds(channelID, true);
						}
					}
				}
			}

			// Uses the first entry with that name, and returns false if there is none.
			private boolean isEventConsumed(String eventName) {
				boolean consumed = false;
				for (TrackingEvent te : subscribedToEvents) {
					if (te.getEvent().equals(eventName)) {
						consumed = te.isConsumed();
						break;
					}
				}

				return consumed;
			}
		}).start();
	}
}
