/*
 * Holds the playback position of a renderer. fromAction copies RelTime and TrackDuration out of a
 * posted GetPositionInfo action, and the caller fills in the transport state with its setter,
 * because that value comes from a separate GetTransportInfo call.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import com.rallerex.imspersonal.newsan.upnp.Action;

/**
 * The output of AVTransport GetPositionInfo (times as H:MM:SS), with the transport state that the
 * controller adds from GetTransportInfo.
 */
public class GetPositionInfoResponse
{
	private String currentTransportState;
	private String relTime;
	private String trackDuration;

	/**
	 * currentTransportState stays null here until setCurrentTransportState is called.
	 */
	public static GetPositionInfoResponse fromAction(Action action)
	{
		GetPositionInfoResponse response = new GetPositionInfoResponse();
		response.relTime = action.getArgumentValue("RelTime");
		response.trackDuration = action.getArgumentValue("TrackDuration");
		return response;
	}

	public String getCurrentTransportState()
	{
		return currentTransportState;
	}

	public void setCurrentTransportState(String currentTransportState)
	{
		this.currentTransportState = currentTransportState;
	}

	public String getRelTime()
	{
		return relTime;
	}

	public void setRelTime(String relTime)
	{
		this.relTime = relTime;
	}

	public String getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(String trackDuration)
	{
		this.trackDuration = trackDuration;
	}
}
