/*
 * Wraps an action and fills its Target and Unit arguments, both passed through as strings without
 * any checking.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;

public class SeekAction extends BaseControllerAction
{
	public SeekAction(Action action)
	{
		super(action);
	}

	public void setTarget(String value)
	{
		action.setArgumentValue("Target", value);
	}

	public void setUnit(String value)
	{
		action.setArgumentValue("Unit", value);
	}
}
