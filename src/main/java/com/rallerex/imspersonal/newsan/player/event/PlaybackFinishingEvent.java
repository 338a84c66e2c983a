/*
 * Finishing event holding an ad flag and a remaining time, which stay false and zero until their
 * setters run.
 */
package com.rallerex.imspersonal.newsan.player.event;

public class PlaybackFinishingEvent implements PlayerEvent {
	
	private boolean isAd;
	private int remainingTime;
	
	public boolean isAd() {
		return isAd;
	}
	
	public void setAd(boolean isAd) {
		this.isAd = isAd;
	}
	
	public int getRemainingTime() {
		return remainingTime;
	}
	
	public void setRemainingTime(int remainingTime) {
		this.remainingTime = remainingTime;
	}
}
