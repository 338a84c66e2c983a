package com.rallerex.imspersonal.newsan.upnp.av.server.object.item;

import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentProperty;
import com.rallerex.imspersonal.newsan.xml.Attribute;
import com.rallerex.imspersonal.newsan.xml.Node;

import java.util.Vector;

public class ItemNode extends ContentNode {
	public static final String NAME = "item";
	public static final String RES = "res";

	public ItemNode() {
		super(NAME);
		setUPnPClass("object.item");
	}

	public static boolean isItemNode(Node node) {
		return NAME.equals(node.getName());
	}

	/** The URL of the main res, or null. */
	public String getResource() {
		ContentProperty res = getProperty(RES);
		return res == null ? null : res.getValue();
	}

	/** The MIME type (3rd protocolInfo field) of the main res, or null. */
	public String getMimeType() {
		ContentProperty res = getProperty(RES);
		String protocolInfo = res == null ? null : res.getAttributeValue("protocolInfo");
		String[] fields = protocolInfo == null ? new String[0] : protocolInfo.split(":");
		return fields.length > 2 ? fields[2] : null;
	}

	/** Replaces the main res (or adds it first). */
	public void setResource(String url, String protocolInfo, Vector<Attribute> attrs) {
		ContentProperty res = new ContentProperty(RES, url);
		res.addAttribute("protocolInfo", protocolInfo);
		if (attrs != null)
			for (Attribute attr : attrs)
				res.addAttribute(attr);
		replaceProperty(getProperty(RES), res);
	}
}
