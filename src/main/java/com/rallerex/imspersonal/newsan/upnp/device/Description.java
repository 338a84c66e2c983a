/*
 * Holds fixed error message texts for failures while loading a description, such as a file that
 * could not be loaded or a missing root node.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

public class Description {
	////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////

	public final static String LOADING_EXCEPTION	= "Couldn't load a specified description file ";
	public final static String NOROOT_EXCEPTION		= "Couldn't find a root node";
	public final static String NOROOTDEVICE_EXCEPTION	= "Couldn't find a root device node";
	
}
