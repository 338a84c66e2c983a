/*
 * Wraps one UPnP action, reading and setting its InstanceID argument and posting it, with the
 * result coming from the action's own post call.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.Argument;

public class BaseControllerAction
{
	protected static final String INSTANCE_ID = "InstanceID";
	
	Action action;
	
	public BaseControllerAction(Action action)
	{
		this.action = action;
	}
	
	public Argument getArgument(String name)
	{
		return action.getArgument(name);
	}
	
	public String getInstanceID()
	{
		return action.getArgumentValue(INSTANCE_ID);
	}
	
	public void setInstanceID(String id)
	{
		action.setArgumentValue(INSTANCE_ID, id);
	}
	
	public boolean postControlAction()
	{
		return action.postControlAction();
	}

}
