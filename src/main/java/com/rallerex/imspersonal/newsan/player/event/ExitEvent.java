/*
 * Exit event with two flags, both false until set: whether to save the player state and whether to
 * stop the remote player.
 */
package com.rallerex.imspersonal.newsan.player.event;

public class ExitEvent implements PlayerEvent {

	private boolean savePlayerState;
	private boolean stopRemotePlayer;
	
	public boolean isSavePlayerState() {
		return savePlayerState;
	}
	
	public void setSavePlayerState(boolean save) {
		savePlayerState = save;
	}

	public boolean isStopRemotePlayer() {
		return stopRemotePlayer;
	}
	
	public void setStopRemotePlayer(boolean stop) {
		stopRemotePlayer = stop;
	}
}
