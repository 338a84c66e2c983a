/*
 * Start event carrying video width, height and duration plus an ad flag; the no-argument
 * constructor leaves the numbers at zero.
 */
package com.rallerex.imspersonal.newsan.player.event;

public class PlaybackStartingEvent implements PlayerEvent {

	private boolean isAd;
	private int videoDuration, videoWidth, videoHeight;
	
	public  PlaybackStartingEvent() { }
	
	/**
	 * Parameters run width, height, duration, which differs from the field declaration order.
	 */
	public  PlaybackStartingEvent(int videoWidth, int videoHeight, int videoDuration) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoDuration = videoDuration;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getVideoDuration() {
		return videoDuration;
	}
	
	public boolean isAd() {
		return isAd;
	}
	
	public void setAd(boolean isAd) {
		this.isAd = isAd;
	}
	
}
