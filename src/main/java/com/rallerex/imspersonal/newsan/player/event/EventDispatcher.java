/*
 * Observer that routes each PlayerEvent by its concrete class to the matching PlayerEventHandler
 * callback, and sends AdPlayerEvents to its own AdPlayerEventHandler instead.
 */
package com.rallerex.imspersonal.newsan.player.event;

import java.util.Observable;
import java.util.Observer;

public class EventDispatcher implements Observer {

	private PlayerEventHandler eventHandler;
	private AdPlayerEventHandler adEventHandler;
	
	/**
	 * The ad handler is created here, while the other handler is supplied by the caller.
	 */
	public EventDispatcher(PlayerEventHandler eventHandler) {
		this.eventHandler = eventHandler;
		adEventHandler = new AdPlayerEventHandler();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The data must be a PlayerEvent or null for this cast; null and unlisted event classes
		// match no branch and are dropped.
		PlayerEvent event = (PlayerEvent) data;
		if (event instanceof ErrorEvent) {
			eventHandler.onErrorEvent(event);
		} else if (event instanceof StateChangeEvent) {
			eventHandler.onStateChangeEvent(event);
		} else if (event instanceof PlaybackPositionEvent) {
			eventHandler.onPlaybackPositionEvent(event);
		} else if (event instanceof PlaybackFinishingEvent) {
			eventHandler.onPlaybackFinishingEvent(event);
		} else if (event instanceof PlaybackStartingEvent) {
			eventHandler.onPlaybackStartingEvent(event);
		} else if (event instanceof ExitEvent) {
			eventHandler.onExitEvent(event);
		}  else if (event instanceof VolumeChangeEvent) {
			eventHandler.onVolumeChangeEvent(event);
		} else if (event instanceof AdPlayerEvent) {
			adEventHandler.onAdPlayerEvent((AdPlayerEvent) event);
		}
	}

}
