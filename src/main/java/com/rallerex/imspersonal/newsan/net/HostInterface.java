package com.rallerex.imspersonal.newsan.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The IPv4 address the UPnP stack serves and searches on: the one set with setInterface (the
 * sharing service passes the Wi-Fi address), else the first non-loopback IPv4 address of an
 * interface that is up, else "".
 */
public class HostInterface
{
	private static volatile String ifAddress = null;

	/**
	 * Sets the address to use; null or "" goes back to the first non-loopback address.
	 */
	public static void setInterface(String addr)
	{
		ifAddress = addr;
	}

	public static String getInterface()
	{
		String addr = ifAddress;
		if (addr != null && addr.length() > 0)
			return addr;
		try {
			if (NetworkInterface.getNetworkInterfaces() == null)
				return "";
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
					if (ia instanceof Inet4Address && !ia.isLoopbackAddress())
						return ia.getHostAddress();
				}
			}
		} catch (SocketException e) {
		}
		return "";
	}
}
