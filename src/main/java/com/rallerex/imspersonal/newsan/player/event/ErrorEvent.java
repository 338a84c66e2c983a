/*
 * Error event holding a message resource id, which is zero until set.
 */
package com.rallerex.imspersonal.newsan.player.event;

public class ErrorEvent implements PlayerEvent {

	private int messageResId;
	
	public int getMessageResId() {
		return messageResId;
	}
	
	public void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}
}
