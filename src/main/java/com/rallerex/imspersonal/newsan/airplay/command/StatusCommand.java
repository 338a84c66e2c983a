/*
 * Builds a POST /status request with no query parameters and no body.
 */
package com.rallerex.imspersonal.newsan.airplay.command;

import com.rallerex.imspersonal.newsan.airplay.AppleTV;

public class StatusCommand extends DeviceCommand {

	@Override
	public String getCommandString(AppleTV tv) {
		return super.constructCommand(tv, "status", null);
	}

}
