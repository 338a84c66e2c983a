package com.rallerex.imspersonal.newsan.player.event;

/**
 * The new volume, or -1 when the renderer gives none.
 */
public class VolumeChangeEvent implements PlayerEvent {

	private int volume;

	public VolumeChangeEvent(int volume) {
		this.volume = volume;
	}

	public int getVolume() {
		return volume;
	}
}
