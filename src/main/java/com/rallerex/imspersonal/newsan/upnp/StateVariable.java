package com.rallerex.imspersonal.newsan.upnp;

/**
 * A state variable of a service. Setting the value of one that sends events notifies the
 * service's subscribers.
 */
public class StateVariable
{
	private final Service service;

	private final String name;

	private final boolean sendEvents;

	private volatile String value = "";

	StateVariable(Service service, String name, boolean sendEvents)
	{
		this.service = service;
		this.name = name;
		this.sendEvents = sendEvents;
	}

	public Service getService()
	{
		return service;
	}

	public String getName()
	{
		return name;
	}

	public boolean isSendEvents()
	{
		return sendEvents;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = (value != null) ? value : "";
		if (sendEvents)
			service.notify(this);
	}

	public void setValue(int value)
	{
		setValue(Integer.toString(value));
	}
}
