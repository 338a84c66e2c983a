/*
 * Wraps an action and fills only its Speed argument, passing the given string through.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;

public class PlayAction extends BaseControllerAction
{
	public PlayAction(Action action)
	{
		super(action);
	}

	public void setSpeed(String value)
	{
		action.setArgumentValue("Speed", value);
	}
}
