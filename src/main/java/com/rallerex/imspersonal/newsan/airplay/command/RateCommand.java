/*
 * Sends POST /rate with the rate string as the value parameter. For example, rate "1" gives
 * /rate?value=1 with no body.
 */
package com.rallerex.imspersonal.newsan.airplay.command;

import com.rallerex.imspersonal.newsan.airplay.AppleTV;

public class RateCommand extends DeviceCommand {
	
	public RateCommand(String rate)
	{
		super();
		
		addParameter("value", rate);
	}

	@Override
	public String getCommandString(AppleTV tv) {
		return super.constructCommand(tv, "rate", null);
	}
}
