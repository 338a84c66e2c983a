/*
 * Copies one UDP datagram's payload and sender, so the packet stays valid after the receive buffer
 * is reused. It classifies the packet from its first line, which is read once in the constructor.
 * Header getters search the raw bytes through HTTPHeader on each call. NTS decides alive versus
 * byebye, and MX falls back to 0.
 */
package com.rallerex.imspersonal.newsan.upnp.ssdp;

import com.rallerex.imspersonal.newsan.http.HTTPHeader;

import java.net.DatagramPacket;

/**
 * One received SSDP datagram: a NOTIFY, an M-SEARCH or a search response, with its sender.
 */
public class SSDPPacket
{
	private final byte[] data;

	private final String remoteAddress;

	private final int remotePort;

	private final String firstLine;

	public SSDPPacket(DatagramPacket packet)
	{
		data = new byte[packet.getLength()];
		// Copies only the received bytes, starting at the datagram's offset, because getData
		// returns the whole buffer.
		System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
		remoteAddress = packet.getAddress().getHostAddress();
		remotePort = packet.getPort();
		// Decoded with the platform default charset.
		String text = new String(data);
		int eol = text.indexOf('\n');
		// trim removes the '\r' of a CRLF ending, so "NOTIFY * HTTP/1.1\r" becomes "NOTIFY *
		// HTTP/1.1".
		firstLine = ((eol < 0) ? text : text.substring(0, eol)).trim();
	}

	public byte[] getData()
	{
		return data;
	}

	public String getRemoteAddress()
	{
		return remoteAddress;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public String getHeaderValue(String name)
	{
		return HTTPHeader.getValue(data, name);
	}

	public String getLocation()
	{
		return getHeaderValue("LOCATION");
	}

	public String getServer()
	{
		return getHeaderValue("SERVER");
	}

	public String getST()
	{
		return getHeaderValue("ST");
	}

	public String getNTS()
	{
		return getHeaderValue("NTS");
	}

	public String getUSN()
	{
		return getHeaderValue("USN");
	}

	public String getMAN()
	{
		return getHeaderValue("MAN");
	}

	/** MX seconds of a search, 0 when absent or not a number. */
	public int getMX()
	{
		try {
			return Integer.parseInt(getHeaderValue("MX").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isNotifyRequest()
	{
		// A case-insensitive prefix check; a response line starts with "HTTP/", so this check, the
		// M-SEARCH check and the response check never hold together.
		return firstLine.toUpperCase().startsWith("NOTIFY");
	}

	public boolean isSearchRequest()
	{
		return firstLine.toUpperCase().startsWith("M-SEARCH");
	}

	public boolean isSearchResponse()
	{
		return firstLine.toUpperCase().startsWith("HTTP/");
	}

	public boolean isAlive()
	{
		// An exact, case-sensitive match on the NTS value.
		return "ssdp:alive".equals(getNTS());
	}

	public boolean isByeBye()
	{
		return "ssdp:byebye".equals(getNTS());
	}

	@Override
	public String toString()
	{
		return new String(data);
	}
}
