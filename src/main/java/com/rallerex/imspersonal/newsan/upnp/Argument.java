package com.rallerex.imspersonal.newsan.upnp;

/**
 * An argument of an action, with its direction and current value.
 */
public class Argument
{
	public static final String IN = "in";
	public static final String OUT = "out";

	private final String name;

	private final String direction;

	private String value = "";

	public Argument(String name, String direction)
	{
		this.name = name;
		this.direction = direction;
	}

	Argument(Argument other)
	{
		this(other.name, other.direction);
	}

	public String getName()
	{
		return name;
	}

	public boolean isInDirection()
	{
		return IN.equalsIgnoreCase(direction.trim());
	}

	public boolean isOutDirection()
	{
		return !isInDirection();
	}

	public String getValue()
	{
		return value;
	}

	/** The value as a number, or 0 when it is not one. */
	public int getIntegerValue()
	{
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setValue(String value)
	{
		this.value = (value != null) ? value : "";
	}

	public void setValue(int value)
	{
		setValue(Integer.toString(value));
	}
}
