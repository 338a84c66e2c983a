/*
 * Callbacks that EventDispatcher invokes, one per event class; each receives the event typed as
 * PlayerEvent, so reading its fields needs a cast.
 */
package com.rallerex.imspersonal.newsan.player.event;

public interface PlayerEventHandler {
	public void onStateChangeEvent(PlayerEvent event);
	public void onPlaybackPositionEvent(PlayerEvent event);
	public void onPlaybackFinishingEvent(PlayerEvent event);
	public void onPlaybackStartingEvent(PlayerEvent event);
	public void onExitEvent(PlayerEvent event);
	public void onVolumeChangeEvent(PlayerEvent event);
	public void onErrorEvent(PlayerEvent event);
}
