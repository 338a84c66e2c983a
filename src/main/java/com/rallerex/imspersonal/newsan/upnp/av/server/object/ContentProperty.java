/*
 * Holds one property element's name, its text value and its attributes in insertion order;
 * ContentNode looks properties up by name and writes them out. getAttribute returns the first
 * attribute with a name, setAttribute updates that one or appends a new one, and addAttribute
 * always appends, so duplicate names are possible.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.object;

import com.rallerex.imspersonal.newsan.xml.Attribute;

import java.util.Vector;

/**
 * A DIDL-Lite property element of a content node (dc:title, res, upnp:albumArtURI...) with its
 * attributes.
 */
public class ContentProperty {
	private final String name;
	private String value;
	private final Vector<Attribute> attributes = new Vector<Attribute>();

	public ContentProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addAttribute(Attribute attr) {
		attributes.add(attr);
	}

	public void addAttribute(String name, String value) {
		addAttribute(new Attribute(name, value));
	}

	public Attribute getAttribute(String name) {
		for (Attribute attr : attributes)
			if (attr.getName().equals(name))
				return attr;
		return null;
	}

	public String getAttributeValue(String name) {
		Attribute attr = getAttribute(name);
		// Null both for a missing attribute and for one whose value is null.
		return attr == null ? null : attr.getValue();
	}

	public void setAttribute(String name, String value) {
		Attribute attr = getAttribute(name);
		if (attr == null)
			addAttribute(name, value);
		else
			attr.setValue(value);
	}

	/**
	 * Package-private and returns the live list, so ContentNode.output can iterate without a copy.
	 */
	Vector<Attribute> getAttributes() {
		return attributes;
	}
}
