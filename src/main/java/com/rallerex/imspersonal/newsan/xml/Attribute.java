/*
 * A name and value pair held by Node; only the value changes, through setValue, when
 * Node.setAttribute replaces it.
 */
package com.rallerex.imspersonal.newsan.xml;

public class Attribute
{
	private String name;

	private String value;

	public Attribute(String name, String value)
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

	public void setValue(String value)
	{
		this.value = value;
	}
}
