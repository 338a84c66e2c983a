/*
 * Static helpers that read USN header values. One tests for the root-device suffix and the other
 * extracts the UDN part. Both treat null as absent.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

public class USN {
	////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////
	
	public final static String ROOTDEVICE	= "upnp:rootdevice";

	////////////////////////////////////////////////
	// isRootDevice
	////////////////////////////////////////////////
	
	public final static boolean isRootDevice(String usnValue) {
		if (usnValue == null)
			return false;
		// Suffix match only, so any value ending in the root-device token counts.
		return usnValue.endsWith(ROOTDEVICE);
	}
	
	public final static String getUDN(String usnValue) {
		if (usnValue == null)
			return "";
		// The UDN is the trimmed text before the first "::". For example,
		// "uuid:abc::upnp:rootdevice" gives "uuid:abc". A value without "::" is returned whole,
		// trimmed.
		int idx = usnValue.indexOf("::");
		if (idx < 0)
			return usnValue.trim();
		String udnValue = new String(usnValue.getBytes(), 0, idx);
		return udnValue.trim();	
	}
	
}
