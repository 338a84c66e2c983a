/*
 * Wraps an action and fills its Channel and DesiredVolume arguments; the volume goes in as a
 * string, so callers must convert numbers first.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;

public class SetVolumeAction extends BaseControllerAction
{
	public SetVolumeAction(Action action)
	{
		super(action);
	}

	public void setChannel(String value)
	{
		action.setArgumentValue("Channel", value);
	}

	public void setDesiredVolume(String value)
	{
		action.setArgumentValue("DesiredVolume", value);
	}
}
