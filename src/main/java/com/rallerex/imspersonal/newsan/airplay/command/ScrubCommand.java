/*
 * Builds a scrub request. The no-argument form is a GET /scrub with no parameters, and the
 * position form is a POST such as /scrub?position=12.5.
 */
package com.rallerex.imspersonal.newsan.airplay.command;

import com.rallerex.imspersonal.newsan.airplay.AppleTV;

public class ScrubCommand extends DeviceCommand {
	
	public ScrubCommand()
	{
		super();
		
		requestType="GET";
	}
	
	public ScrubCommand(double position)
	{
		super();
		// The double is stored through its toString, so 3.0 is sent as "3.0".
		addParameter("position", position);
	}
	
	@Override
	public String getCommandString(AppleTV tv) {
		return super.constructCommand(tv, "scrub", null);
	}
}
