/*
 * State-change event pairing a Player.State with a message resource id.
 */
package com.rallerex.imspersonal.newsan.player.event;

import com.rallerex.imspersonal.newsan.player.Player;

public class StateChangeEvent implements PlayerEvent {
	
	private Player.State state;
	private int messageResId;

	public Player.State getState() {
		return state;
	}

	public void setState(Player.State state) {
		this.state = state;
	}

	public int getMessageResId() {
		return messageResId;
	}
	
	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}
	
	@Override
	public boolean equals(Object other) {
		StateChangeEvent o = (StateChangeEvent) other;
		return (getState().equals(o.getState())) 
			&& (getMessageResId() == o.getMessageResId());
	}
}
