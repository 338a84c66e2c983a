package com.rallerex.imspersonal.newsan.xml;

import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.Vector;

/**
 * An XML element: name (with its prefix, e.g. "dc:title"), text value, attributes in document
 * order, child elements and parent. toString() prints it back as XML.
 */
public class Node
{
	private String name = "";

	private String value = "";

	private Node parentNode = null;

	private final Vector<Attribute> attributes = new Vector<Attribute>();

	private final Vector<Node> nodes = new Vector<Node>();

	private Object userData = null;

	public Node()
	{
	}

	public Node(String name)
	{
		setName(name);
	}

	public Node(String name, String value)
	{
		setName(name);
		setValue(value);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setValue(String value)
	{
		this.value = (value != null) ? value : "";
	}

	public String getValue()
	{
		return value;
	}

	public Node getParentNode()
	{
		return parentNode;
	}

	public void setParentNode(Node node)
	{
		parentNode = node;
	}

	// Attributes

	public int getNAttributes()
	{
		return attributes.size();
	}

	public Attribute getAttribute(int index)
	{
		return attributes.get(index);
	}

	public Attribute getAttribute(String name)
	{
		for (Attribute attr : attributes) {
			if (attr.getName().equals(name))
				return attr;
		}
		return null;
	}

	/**
	 * The value of the named attribute, or "" when it is absent.
	 */
	public String getAttributeValue(String name)
	{
		Attribute attr = getAttribute(name);
		return (attr != null) ? attr.getValue() : "";
	}

	public void addAttribute(Attribute attr)
	{
		attributes.add(attr);
	}

	/**
	 * Replaces the value of the named attribute, or adds it.
	 */
	public void setAttribute(String name, String value)
	{
		Attribute attr = getAttribute(name);
		if (attr != null)
			attr.setValue(value);
		else
			addAttribute(new Attribute(name, value));
	}

	// Child nodes

	public int getNNodes()
	{
		return nodes.size();
	}

	public Node getNode(int index)
	{
		return nodes.get(index);
	}

	/**
	 * The first child with the given name, or null.
	 */
	public Node getNode(String name)
	{
		for (Node node : nodes) {
			if (node.getName().equals(name))
				return node;
		}
		return null;
	}

	/**
	 * The first child whose name ends with the given name, so that "Body" finds "s:Body".
	 */
	public Node getNodeEndsWith(String name)
	{
		for (Node node : nodes) {
			if (node.getName().endsWith(name))
				return node;
		}
		return null;
	}

	public void addNode(Node node)
	{
		node.setParentNode(this);
		nodes.add(node);
	}

	public boolean removeNode(Node node)
	{
		node.setParentNode(null);
		return nodes.remove(node);
	}

	public void removeAllNodes()
	{
		for (Node node : nodes)
			node.setParentNode(null);
		nodes.clear();
	}

	/**
	 * The value of the first child with the given name, or "" when there is none.
	 */
	public String getNodeValue(String name)
	{
		Node node = getNode(name);
		return (node != null) ? node.getValue() : "";
	}

	/**
	 * Sets the value of the first child with the given name, adding the child if there is none.
	 */
	public void setNode(String name, String value)
	{
		Node node = getNode(name);
		if (node == null) {
			node = new Node(name);
			addNode(node);
		}
		node.setValue(value);
	}

	// User data

	public void setUserData(Object data)
	{
		userData = data;
	}

	public Object getUserData()
	{
		return userData;
	}

	// Output

	protected void output(StringBuilder sb)
	{
		sb.append('<').append(getName());
		for (Attribute attr : attributes)
			sb.append(' ').append(attr.getName()).append("=\"").append(StringUtil.xmlEscapeSpecialSymbols(attr.getValue())).append('"');
		if (nodes.isEmpty() && value.length() == 0) {
			sb.append("/>");
			return;
		}
		sb.append('>').append(StringUtil.xmlEscapeSpecialSymbols(value));
		for (Node node : nodes)
			node.output(sb);
		sb.append("</").append(getName()).append('>');
	}

	/**
	 * The element as XML, without an XML declaration.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		output(sb);
		return sb.toString();
	}
}
