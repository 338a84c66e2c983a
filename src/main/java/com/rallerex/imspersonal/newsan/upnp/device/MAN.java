/*
 * Recognises the discover value of a MAN header. Null gives false.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

public class MAN {
	public final static String DISCOVER = "ssdp:discover";
	
	public final static boolean isDiscover(String value) {
		if (value == null)
			return false;
		if (value.equals(DISCOVER))
			return true;
		// The value is also accepted when wrapped in double quotes.
		if (value.equals("\"" + DISCOVER + "\""))
			return true;
		return false;
	}
}
