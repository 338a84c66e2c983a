package com.rallerex.imspersonal.newsan.http;

import com.rallerex.imspersonal.newsan.util.Debug;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * A request either received by HTTPServer, answered with post(HTTPResponse) on its own socket, or
 * sent to a host with post(host, port).
 */
public class HTTPRequest extends HTTPPacket
{
	public static final int TIMEOUT = 30000;

	private String method = "GET";

	private String uri = "/";

	private Socket socket = null;

	private boolean answered = false;

	private boolean keepAlive = false;

	public HTTPRequest()
	{
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getMethod()
	{
		return method;
	}

	public void setURI(String uri)
	{
		this.uri = uri;
	}

	/**
	 * The request target as sent, query string included.
	 */
	public String getURI()
	{
		return uri;
	}

	/**
	 * The name=value pairs of the URI's query string, URL-decoded.
	 */
	public ParameterList getParameterList()
	{
		ParameterList list = new ParameterList();
		int q = uri.indexOf('?');
		if (q < 0)
			return list;
		for (String pair : uri.substring(q + 1).split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			list.add(new Parameter(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))));
		}
		return list;
	}

	private static String decode(String s)
	{
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	public String getUserAgent()
	{
		return getHeaderValue("User-Agent");
	}

	@Override
	protected String getFirstLine()
	{
		return method + " " + uri + " " + getVersion();
	}

	@Override
	protected void setFirstLine(String line)
	{
		String[] parts = line.split(" ");
		method = parts[0];
		uri = (parts.length > 1) ? parts[1] : "";
		setVersion((parts.length > 2) ? parts[2] : "HTTP/1.0");
	}

	// Received requests

	void setSocket(Socket socket)
	{
		this.socket = socket;
	}

	/**
	 * The IP address of the client that sent this request, or "" for a request not received.
	 */
	public String getRemoteAddress()
	{
		return (socket != null) ? socket.getInetAddress().getHostAddress() : "";
	}

	/**
	 * Reads a request with its content from a connection's buffered stream. Returns false at the
	 * end of the stream.
	 */
	public boolean read(InputStream in) throws IOException
	{
		if (!readHeader(in))
			return false;
		readBody(in, false);
		return true;
	}

	/**
	 * Answers this received request on its socket; a HEAD request gets the headers only. When
	 * this request asks to close the connection, the response says so too.
	 */
	public boolean post(HTTPResponse res)
	{
		if (socket == null)
			return false;
		answered = true;
		if (!isKeepAlive())
			res.setConnection("close");
		try {
			res.write(socket.getOutputStream(), !method.equalsIgnoreCase("HEAD"));
			keepAlive = res.isKeepAlive();
			return true;
		} catch (IOException e) {
			Debug.warning(e);
			keepAlive = false;
			return false;
		}
	}

	boolean isAnswered()
	{
		return answered;
	}

	boolean isConnectionKeptAlive()
	{
		return keepAlive;
	}

	// Sent requests

	/**
	 * Sends this request to host:port on a new connection and reads the response. Host and
	 * "Connection: close" are added. When no answer comes, the response has status code 0.
	 */
	public HTTPResponse post(String host, int port)
	{
		HTTPResponse res = new HTTPResponse();
		if (getHeader("Host") == null)
			setHeader("Host", host + ":" + port);
		setConnection("close");
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(host, port), TIMEOUT);
			sock.setSoTimeout(TIMEOUT);
			write(sock.getOutputStream(), true);
			if (!res.read(new BufferedInputStream(sock.getInputStream()), method.equalsIgnoreCase("HEAD")))
				res.setStatusCode(0);
		} catch (IOException e) {
			Debug.warning(e);
			res.setStatusCode(0);
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
		return res;
	}
}
