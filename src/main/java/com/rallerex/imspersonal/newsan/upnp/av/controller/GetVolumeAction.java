/*
 * Wraps an action and fills its Channel argument, the only input this class sets.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;

public class GetVolumeAction extends BaseControllerAction
{
	public GetVolumeAction(Action action)
	{
		super(action);
	}

	public void setChannel(String value)
	{
		action.setArgumentValue("Channel", value);
	}
}
