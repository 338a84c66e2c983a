/*
 * Response side of HTTPPacket. When written, the first line is built from the version, code and
 * reason phrase; when read, it is parsed back into the version and code. read skips the body for
 * HEAD, 204 and 304, and otherwise reads to the end of the stream when no length is given.
 */
package com.rallerex.imspersonal.newsan.http;

import java.io.IOException;
import java.io.InputStream;

public class HTTPResponse extends HTTPPacket
{
	/**
	 * A response written without setStatusCode says "200 OK".
	 */
	private int statusCode = 200;

	public HTTPResponse()
	{
	}

	public void setStatusCode(int code)
	{
		statusCode = code;
	}

	/**
	 * The status code; 0 when HTTPRequest.post(host, port) got no answer.
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean isSuccessful()
	{
		// Only 2xx counts, e.g. 206 is successful, while 304 and 0 are not.
		return statusCode >= 200 && statusCode < 300;
	}

	public static String getReasonPhrase(int code)
	{
		switch (code) {
		case 200: return "OK";
		case 206: return "Partial Content";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 412: return "Precondition Failed";
		case 416: return "Requested Range Not Satisfiable";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		// An unlisted code such as 302 gets an empty reason, so the line reads "HTTP/1.1 302 "
		// with a trailing space.
		default: return "";
		}
	}

	@Override
	protected String getFirstLine()
	{
		return getVersion() + " " + statusCode + " " + getReasonPhrase(statusCode);
	}

	@Override
	protected void setFirstLine(String line)
	{
		String[] parts = line.split(" ", 3);
		setVersion(parts[0]);
		try {
			statusCode = Integer.parseInt(parts[1].trim());
		} catch (RuntimeException e) {
			statusCode = 0;
		}
	}

	/**
	 * Reads a response; one to a HEAD request, and a 204 or 304, has no content.
	 */
	boolean read(InputStream in, boolean head) throws IOException
	{
		if (!readHeader(in))
			return false;
		if (head || statusCode == 204 || statusCode == 304)
			setContent(new byte[0]);
		else
			readBody(in, true);
		return true;
	}
}
