package com.rallerex.imspersonal.newsan.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The parts HTTP requests and responses share: the first line, headers and content. The content is
 * either bytes or a stream (e.g. of a file) that is copied out when the packet is written.
 */
public class HTTPPacket
{
	public static final String CRLF = "\r\n";

	private String version = "HTTP/1.1";

	private String firstLine = "";

	private final Vector<HTTPHeader> headers = new Vector<HTTPHeader>();

	private byte[] content = null;

	private InputStream contentInputStream = null;

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	protected String getFirstLine()
	{
		return firstLine;
	}

	protected void setFirstLine(String line)
	{
		firstLine = line;
	}

	// Headers

	public int getNHeaders()
	{
		return headers.size();
	}

	public HTTPHeader getHeader(int index)
	{
		return headers.get(index);
	}

	/**
	 * The first header with the given name, compared case-insensitively, or null.
	 */
	public HTTPHeader getHeader(String name)
	{
		for (HTTPHeader header : headers) {
			if (header.getName().equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	/**
	 * The header's value, or "" when the header is absent.
	 */
	public String getHeaderValue(String name)
	{
		HTTPHeader header = getHeader(name);
		return (header != null) ? header.getValue() : "";
	}

	/**
	 * Replaces the value of the named header, or adds the header.
	 */
	public void setHeader(String name, String value)
	{
		HTTPHeader header = getHeader(name);
		if (header != null)
			header.setValue(value);
		else
			headers.add(new HTTPHeader(name, value));
	}

	public void setContentType(String type)
	{
		setHeader("Content-Type", type);
	}

	public String getContentType()
	{
		return getHeaderValue("Content-Type");
	}

	public void setContentLength(long length)
	{
		setHeader("Content-Length", Long.toString(length));
	}

	/**
	 * The Content-Length header, or -1 when it is absent or not a number.
	 */
	public long getContentLength()
	{
		try {
			return Long.parseLong(getHeaderValue("Content-Length"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setConnection(String value)
	{
		setHeader("Connection", value);
	}

	public String getConnection()
	{
		return getHeaderValue("Connection");
	}

	/**
	 * Whether the connection stays open after this packet: "Connection: close" ends it,
	 * "keep-alive" keeps it, and without either HTTP/1.1 keeps it and HTTP/1.0 ends it.
	 */
	public boolean isKeepAlive()
	{
		String connection = getConnection();
		if (connection.equalsIgnoreCase("close"))
			return false;
		return connection.equalsIgnoreCase("keep-alive") || "HTTP/1.1".equalsIgnoreCase(version);
	}

	// Content

	public void setContent(byte[] data)
	{
		content = data;
		contentInputStream = null;
	}

	public void setContent(String data)
	{
		setContent(data.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] getContent()
	{
		return (content != null) ? content : new byte[0];
	}

	public String getContentString()
	{
		return new String(getContent(), StandardCharsets.UTF_8);
	}

	/**
	 * Content read from a stream when the packet is written, then closed. A length below 0 means
	 * the stream is copied to its end and the connection is closed after it.
	 */
	public void setContentInputStream(InputStream in, long length)
	{
		content = null;
		contentInputStream = in;
		if (length >= 0)
			setContentLength(length);
		else
			setConnection("close");
	}

	// Reading

	/**
	 * Reads the first line and the headers. Returns false at the end of the stream.
	 */
	protected boolean readHeader(InputStream in) throws IOException
	{
		String line = readLine(in);
		while (line != null && line.length() == 0)
			line = readLine(in);
		if (line == null)
			return false;
		setFirstLine(line);
		headers.clear();
		for (line = readLine(in); line != null && line.length() > 0; line = readLine(in))
			headers.add(new HTTPHeader(line));
		return true;
	}

	/**
	 * Reads the content: chunked, or Content-Length bytes, or without either up to the end of the
	 * stream when untilClose is set and none otherwise.
	 */
	protected void readBody(InputStream in, boolean untilClose) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long length = getContentLength();
		if (getHeaderValue("Transfer-Encoding").equalsIgnoreCase("chunked")) {
			for (;;) {
				String size = readLine(in);
				if (size == null)
					throw new IOException("unexpected end of chunked content");
				int semicolon = size.indexOf(';');
				long chunk;
				try {
					chunk = Long.parseLong((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
				} catch (NumberFormatException e) {
					throw new IOException("bad chunk size: " + size);
				}
				if (chunk == 0)
					break;
				copy(in, out, chunk);
				readLine(in);
			}
			String line;
			do {
				line = readLine(in);
			} while (line != null && line.length() > 0);
		}
		else if (length >= 0)
			copy(in, out, length);
		else if (untilClose)
			copy(in, out, -1);
		content = out.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (line.size() == 0)
					return null;
				break;
			}
			line.write(c);
		}
		String s = line.toString("UTF-8");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * Copies length bytes, or everything when length is below 0.
	 */
	private static void copy(InputStream in, OutputStream out, long length) throws IOException
	{
		byte[] buf = new byte[8192];
		while (length != 0) {
			int n = in.read(buf, 0, (length < 0 || length > buf.length) ? buf.length : (int) length);
			if (n < 0) {
				if (length > 0)
					throw new IOException("unexpected end of content");
				break;
			}
			out.write(buf, 0, n);
			if (length > 0)
				length -= n;
		}
	}

	// Writing

	protected void write(OutputStream out, boolean withBody) throws IOException
	{
		if (contentInputStream == null && (content != null || getHeader("Content-Length") == null))
			setContentLength(getContent().length);
		out.write(getHeaderString().getBytes(StandardCharsets.UTF_8));
		try {
			if (withBody && contentInputStream != null)
				copy(contentInputStream, out, getHeader("Content-Length") != null ? getContentLength() : -1);
			else if (withBody)
				out.write(getContent());
		} finally {
			if (contentInputStream != null)
				contentInputStream.close();
		}
		out.flush();
	}

	private String getHeaderString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getFirstLine()).append(CRLF);
		for (HTTPHeader header : headers)
			sb.append(header.getName()).append(": ").append(header.getValue()).append(CRLF);
		return sb.append(CRLF).toString();
	}

	/**
	 * The packet as sent: first line, headers, empty line and content as UTF-8 text.
	 */
	@Override
	public String toString()
	{
		return getHeaderString() + getContentString();
	}
}
