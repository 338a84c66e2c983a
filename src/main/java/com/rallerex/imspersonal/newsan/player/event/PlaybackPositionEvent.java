/*
 * Holds one playback update as a position, a duration and an ad flag; with only the default
 * constructor, each value is set through its setter after creation.
 */
package com.rallerex.imspersonal.newsan.player.event;

public class PlaybackPositionEvent implements PlayerEvent {

	private int position, duration;
	private boolean isAd;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isAd() {
		return isAd;
	}

	public void setAd(boolean isAd) {
		this.isAd = isAd;
	}
}
