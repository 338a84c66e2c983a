/*
 * Playback contract of LocalPlayer: playing an item from a seek position, pause, resume and stop,
 * state queries, observer registration, and volume through VolumeControl.
 */
package com.rallerex.imspersonal.newsan.player;

import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import java.util.Observer;

public interface Player extends VolumeControl {

	/**
	 * LocalPlayer enters PREPARING in play(), PLAYING once prepared.
	 */
	public enum State {
		PREPARING, STOPPED, PLAYING, PAUSED
	};

	void saveState();

	void clearState();

	void pause() throws Exception;

	void resume() throws Exception;

	void stop() throws Exception;

	void release();

	boolean isAdPlaying();

	boolean isPaused();

	boolean isPlaying();

	void seek(int seekPosition) throws Exception;

	int getCurrentPosition();

	void play(ControllerItem mediaItem, int seekPosition) throws Exception;

	int getVideoDuration();

	State getState();

	void addObserver(Observer o);

	void deleteObserver(Observer o);

}
