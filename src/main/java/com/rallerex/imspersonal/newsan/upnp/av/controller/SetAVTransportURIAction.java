/*
 * Wraps an action and fills its CurrentURI and CurrentURIMetaData arguments; each setter writes
 * its string straight into the action, unchecked.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;

public class SetAVTransportURIAction extends BaseControllerAction
{
	public SetAVTransportURIAction(Action action)
	{
		super(action);
	}

	public void setCurrentURI(String value)
	{
		action.setArgumentValue("CurrentURI", value);
	}

	public void setCurrentURIMetaData(String value)
	{
		action.setArgumentValue("CurrentURIMetaData", value);
	}
}
