package com.rallerex.imspersonal.newsan.upnp.av.controller;

/**
 * A failed control request: the device's UPnP error code (or a local negative code) and its
 * description as the message.
 */
public class UPnPException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int code;

	public UPnPException(int code, String msg)
	{
		super(msg);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
