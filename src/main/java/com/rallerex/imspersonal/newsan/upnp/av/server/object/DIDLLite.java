package com.rallerex.imspersonal.newsan.upnp.av.server.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A DIDL-Lite document; toString() gives its XML.
 */
public class DIDLLite {
	private final List<ContentNode> nodes = new ArrayList<ContentNode>();
	private final String parentID;

	public DIDLLite() {
		this(null);
	}

	/** Writes parentID as the parent of every node (for the children of one container). */
	public DIDLLite(String parentID) {
		this.parentID = parentID;
	}

	public void addContentNode(ContentNode node) {
		nodes.add(node);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
				+ " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
		for (ContentNode node : nodes)
			node.output(sb, parentID);
		return sb.append("</DIDL-Lite>").toString();
	}
}
