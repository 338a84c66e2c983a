/*
 * Volume adjustment in integer steps, with separate start and stop control calls.
 */
package com.rallerex.imspersonal.newsan.player;

public interface VolumeControl {
	public void volumeUp(int step);
	public void volumeDown(int step);
	public void stopVolumeControl();
	public void startVolumeControl();
}
