/*
 * Wraps a Browse action. The setters fill its inputs, postControlAction sends it and returns the
 * action's own result, and the reply values are then read through getArgument or getAction.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller.server;

import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.Argument;

/**
 * A ContentDirectory Browse request and, once posted, its reply (Result, NumberReturned,
 * TotalMatches).
 */
public class BrowseAction
{
	private final Action action;

	public BrowseAction(Action action)
	{
		this.action = action;
	}

	public Action getAction()
	{
		return action;
	}

	public Argument getArgument(String name)
	{
		return action.getArgument(name);
	}

	public void setObjectID(String id)
	{
		action.setArgumentValue("ObjectID", id);
	}

	public void setBrowseFlag(String flag)
	{
		action.setArgumentValue("BrowseFlag", flag);
	}

	public void setFilter(String filter)
	{
		action.setArgumentValue("Filter", filter);
	}

	/**
	 * StartingIndex and RequestedCount are written as decimal strings, so 0 and 50 become "0" and
	 * "50"; negative values are not rejected.
	 */
	public void setStartingIndex(int index)
	{
		action.setArgumentValue("StartingIndex", Integer.toString(index));
	}

	public void setRequestedCount(int count)
	{
		action.setArgumentValue("RequestedCount", Integer.toString(count));
	}

	public void setSortCriteria(String criteria)
	{
		action.setArgumentValue("SortCriteria", criteria);
	}

	public boolean postControlAction()
	{
		return action.postControlAction();
	}
}
