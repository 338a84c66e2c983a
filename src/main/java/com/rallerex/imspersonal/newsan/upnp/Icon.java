package com.rallerex.imspersonal.newsan.upnp;

import com.rallerex.imspersonal.newsan.xml.Node;

/**
 * An &lt;icon&gt; of a device description.
 */
public class Icon
{
	private final Node node;

	public Icon(Node node)
	{
		this.node = node;
	}

	public String getMimeType()
	{
		return node.getNodeValue("mimetype");
	}

	/** The width as written, or null when the description gives none. */
	public String getWidth()
	{
		Node width = node.getNode("width");
		return (width != null) ? width.getValue().trim() : null;
	}

	public String getURL()
	{
		return node.getNodeValue("url");
	}
}
