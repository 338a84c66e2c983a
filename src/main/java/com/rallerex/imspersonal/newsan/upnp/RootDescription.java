/*
 * Holds the namespace and element names of a UPnP device description's root element, shared as
 * string constants.
 */
package com.rallerex.imspersonal.newsan.upnp;

public class RootDescription
{
	public static final String ROOT_ELEMENT = "root";
	public static final String ROOT_ELEMENT_NAMESPACE = "urn:schemas-upnp-org:device-1-0";
	public static final String   SPECVERSION_ELEMENT = "specVersion";
	public static final String   SERVICE_LIST_ELEMENT = "serviceList";
	public static final String MAJOR_ELEMENT = "major";
	public static final String MINOR_ELEMENT = "minor";
}
