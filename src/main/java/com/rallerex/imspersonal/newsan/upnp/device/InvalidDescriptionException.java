/*
 * A checked exception built from either a message or an underlying cause.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

public class InvalidDescriptionException extends Exception
{
	public InvalidDescriptionException(String message)
	{
		super(message);
	}

	public InvalidDescriptionException(Exception cause)
	{
		super(cause);
	}
}
