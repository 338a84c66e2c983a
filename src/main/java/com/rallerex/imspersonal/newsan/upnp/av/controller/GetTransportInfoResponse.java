/*
 * Reads CurrentTransportState from a posted GetTransportInfo action into a holder that has no
 * setter, so the value cannot be changed afterwards.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;

/**
 * The output of AVTransport GetTransportInfo.
 */
public class GetTransportInfoResponse
{
	private String currentTransportState;

	public static GetTransportInfoResponse createFromAction(Action action)
	{
		GetTransportInfoResponse response = new GetTransportInfoResponse();
		response.currentTransportState = action.getArgumentValue("CurrentTransportState");
		return response;
	}

	public String getCurrentTransportState()
	{
		return currentTransportState;
	}
}
