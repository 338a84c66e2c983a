package com.rallerex.imspersonal.newsan.http;

import com.rallerex.imspersonal.newsan.util.Debug;
import com.rallerex.imspersonal.newsan.util.ListenerList;
import com.rallerex.imspersonal.newsan.util.ThreadCore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Accepts connections on an address and port. Each connection is served on its own thread: every
 * request read from it goes to the HTTPRequestListeners, which answer with HTTPRequest.post(res).
 * A request no listener answers gets 404. The connection stays open while both sides keep it alive.
 */
public class HTTPServer extends ThreadCore
{
	private ServerSocket serverSock = null;

	private final ListenerList listeners = new ListenerList();

	/** Connections being served; stop() closes them, so no kept-alive one outlives the server. */
	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

	/**
	 * Binds to addr and port (0 picks a free port). Returns false when that fails.
	 */
	public boolean open(String addr, int port)
	{
		try {
			serverSock = new ServerSocket();
			serverSock.setReuseAddress(true);
			serverSock.bind(new InetSocketAddress(addr, port));
			return true;
		} catch (IOException e) {
			Debug.warning(e);
			close();
			return false;
		}
	}

	public void close()
	{
		if (serverSock == null)
			return;
		try {
			serverSock.close();
		} catch (IOException e) {
		}
		serverSock = null;
	}

	public String getBindAddress()
	{
		return (serverSock != null) ? serverSock.getInetAddress().getHostAddress() : "";
	}

	public int getBindPort()
	{
		return (serverSock != null) ? serverSock.getLocalPort() : 0;
	}

	public void addRequestListener(HTTPRequestListener listener)
	{
		listeners.add(listener);
	}

	public void removeRequestListener(HTTPRequestListener listener)
	{
		listeners.remove(listener);
	}

	public void performRequestListener(HTTPRequest req)
	{
		for (Object listener : listeners.toArray())
			((HTTPRequestListener) listener).httpRequestReceived(req);
	}

	@Override
	public void run()
	{
		ServerSocket server = serverSock;
		while (isRunnable() && server != null) {
			try {
				final Socket sock = server.accept();
				new Thread("HTTPServer connection") {
					@Override
					public void run() {
						serve(sock);
					}
				}.start();
			} catch (IOException e) {
				break;
			}
		}
	}

	@Override
	public void stop()
	{
		super.stop();
		close();
		synchronized (connections) {
			for (Socket sock : connections)
				try {
					sock.close();
				} catch (IOException e) {
				}
		}
	}

	private void serve(Socket sock)
	{
		connections.add(sock);
		try {
			sock.setSoTimeout(HTTPRequest.TIMEOUT);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			for (;;) {
				HTTPRequest req = new HTTPRequest();
				req.setSocket(sock);
				if (!req.read(in))
					break;
				performRequestListener(req);
				if (!req.isAnswered()) {
					HTTPResponse res = new HTTPResponse();
					res.setStatusCode(404);
					req.post(res);
				}
				if (!req.isConnectionKeptAlive())
					break;
			}
		} catch (IOException e) {
		} finally {
			connections.remove(sock);
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}
}
