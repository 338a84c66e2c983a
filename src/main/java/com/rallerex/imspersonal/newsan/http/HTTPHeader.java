package com.rallerex.imspersonal.newsan.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class HTTPHeader
{
	private String name;

	private String value;

	public HTTPHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Parses a "Name: value" line. A line without a colon (such as a request or status line) gives
	 * an empty name and value.
	 */
	public HTTPHeader(String line)
	{
		int colon = line.indexOf(':');
		name = (colon < 0) ? "" : line.substring(0, colon).trim();
		value = (colon < 0) ? "" : line.substring(colon + 1).trim();
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * The value of the first header with the given name (case-insensitive) in a raw packet,
	 * looked up to the first empty line, or "" when there is none.
	 */
	public static String getValue(byte[] data, String name)
	{
		BufferedReader reader = new BufferedReader(new StringReader(new String(data)));
		try {
			for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
				HTTPHeader header = new HTTPHeader(line);
				if (header.getName().equalsIgnoreCase(name))
					return header.getValue();
			}
		} catch (IOException e) {
		}
		return "";
	}
}
