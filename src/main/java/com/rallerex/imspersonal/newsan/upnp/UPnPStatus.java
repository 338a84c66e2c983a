package com.rallerex.imspersonal.newsan.upnp;

/**
 * Outcome of a SOAP control call: 0 when it succeeded, else the UPnP error code (or the HTTP status
 * when no UPnP error came back) and its description.
 */
public class UPnPStatus
{
	public static final int INVALID_ACTION = 401;
	public static final int INVALID_ARGS = 402;
	public static final int ACTION_FAILED = 501;

	private int code;

	private String description;

	public UPnPStatus()
	{
		this(0, "");
	}

	public UPnPStatus(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public static String code2String(int code)
	{
		switch (code) {
		case INVALID_ACTION: return "Invalid Action";
		case INVALID_ARGS: return "Invalid Args";
		case ACTION_FAILED: return "Action Failed";
		default: return "";
		}
	}
}
