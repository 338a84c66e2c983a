package com.rallerex.imspersonal.newsan.util;

/**
 * Logging of the UPnP stack. Warnings are always logged; messages only while debugging is on.
 */
public final class Debug
{
	private static final String TAG = "UPnP";

	private static boolean enabled = false;

	public static final void on()
	{
		enabled = true;
	}

	public static final void off()
	{
		enabled = false;
	}

	public static boolean isOn()
	{
		return enabled;
	}

	public static final void message(String s)
	{
		if (enabled)
			LogWrapper.d(TAG, s);
	}

	public static final void warning(String s)
	{
		LogWrapper.w(TAG, s);
	}

	public static final void warning(Exception e)
	{
		LogWrapper.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
