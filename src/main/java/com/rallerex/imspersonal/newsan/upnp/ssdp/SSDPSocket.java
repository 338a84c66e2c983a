package com.rallerex.imspersonal.newsan.upnp.ssdp;

import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.util.Debug;
import com.rallerex.imspersonal.newsan.util.ThreadCore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * A UDP socket of the interface with the given address: either on the SSDP port, joined to the
 * SSDP group there, or on a free port for searches and their unicast answers. Each datagram it
 * receives goes to the handler, on the socket's own thread, until stop().
 */
public class SSDPSocket extends ThreadCore
{
	private final MulticastSocket socket;

	private final Consumer<SSDPPacket> handler;

	public SSDPSocket(String interfaceAddress, boolean multicast, Consumer<SSDPPacket> handler) throws IOException
	{
		this.handler = handler;
		InetAddress local = InetAddress.getByName(interfaceAddress);
		NetworkInterface ni = NetworkInterface.getByInetAddress(local);
		if (ni == null)
			throw new IOException("no interface has the address " + interfaceAddress);
		if (multicast) {
			socket = new MulticastSocket(UPnP.SSDP_PORT);
			socket.joinGroup(new InetSocketAddress(UPnP.SSDP_ADDRESS, UPnP.SSDP_PORT), ni);
		}
		else
			socket = new MulticastSocket(new InetSocketAddress(local, 0));
		socket.setNetworkInterface(ni);
		socket.setTimeToLive(4);
	}

	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	/** Sends the text to the SSDP group. */
	public boolean post(String text)
	{
		return post(UPnP.SSDP_ADDRESS, UPnP.SSDP_PORT, text);
	}

	public boolean post(String host, int port, String text)
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			return true;
		} catch (IOException e) {
			Debug.warning(e);
			return false;
		}
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[8192];
		while (isRunnable()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				break;
			}
			try {
				handler.accept(new SSDPPacket(packet));
			} catch (RuntimeException e) {
				Debug.warning(e);
			}
		}
	}

	@Override
	public void stop()
	{
		super.stop();
		socket.close();
	}
}
