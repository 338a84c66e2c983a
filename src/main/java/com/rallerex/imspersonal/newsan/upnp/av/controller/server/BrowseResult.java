package com.rallerex.imspersonal.newsan.upnp.av.controller.server;

import com.rallerex.imspersonal.newsan.xml.Node;

/**
 * The parsed DIDL-Lite of a Browse reply; its content nodes are the root's children (container, item).
 */
public class BrowseResult
{
	private final Node resultNode;

	public BrowseResult(Node node)
	{
		resultNode = node;
	}

	public int getNContentNodes()
	{
		return resultNode.getNNodes();
	}

	public Node getContentNode(int n)
	{
		return resultNode.getNode(n);
	}
}
