package com.rallerex.imspersonal.newsan.http;

/**
 * One name=value pair of a request's query string.
 */
public class Parameter
{
	private String name;

	private String value;

	public Parameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
