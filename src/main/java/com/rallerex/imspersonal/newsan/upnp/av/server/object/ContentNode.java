/*
 * Models a DIDL-Lite object as an XML node whose attributes are id, parentID and restricted, with
 * an ordered list of property elements and its own list of child objects, which the overridden
 * getNNodes and getNode expose. A child added normally gets this node as its parent and this
 * node's id as its parentID; a linked child is only listed and keeps its parent. Lookups walk the
 * tree depth-first by id, and the content directory is inherited from the nearest ancestor that
 * has one. Output writes a single element with escaped attribute and property values but no nested
 * children.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.object;

import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.rallerex.imspersonal.newsan.xml.Attribute;
import com.rallerex.imspersonal.newsan.xml.Node;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A DIDL-Lite object (container or item): the attributes id, parentID and restricted, its
 * properties and its child objects. A node linked into a second container (Now Playing) keeps its
 * original parent.
 */
public class ContentNode extends Node {
	public static final String ID = "id";
	public static final String PARENT_ID = "parentID";

	/**
	 * The ids that isNowPlayingNode compares this node's id against.
	 */
	private static final String[] NOW_PLAYING_IDS = { UPnPAVConstants.ID.PHONE_PHOTOS_PLAYLIST_NOW_PLAYING,
			UPnPAVConstants.ID.PHONE_AUDIO_PLAYLIST_NOW_PLAYING, UPnPAVConstants.ID.PHONE_VIDEO_PLAYLIST_NOW_PLAYING,
			UPnPAVConstants.ID.PHONE_AUDIO_NOW_PLAYING };

	/**
	 * Kept in insertion order; output writes properties in this order, and getProperty returns the
	 * first one with a given name.
	 */
	private final Vector<ContentProperty> properties = new Vector<ContentProperty>();
	/**
	 * Children live here rather than in the base Node; getNNodes, getNode and findContentNodeByID
	 * all read this list.
	 */
	private final Vector<ContentNode> children = new Vector<ContentNode>();
	private ContentDirectory contentDirectory;
	private Object tag;

	protected ContentNode(String elementName) {
		super(elementName);
		// Empty id and parentID "-1" until the node is placed; addContentNode overwrites parentID
		// with the container's id.
		setAttribute(ID, "");
		setAttribute(PARENT_ID, "-1");
		setAttribute("restricted", "1");
	}

	// Attributes

	public String getID() {
		return getAttributeValue(ID);
	}

	public void setID(String id) {
		setAttribute(ID, id);
	}

	public String getParentID() {
		return getAttributeValue(PARENT_ID);
	}

	public void setParentID(String id) {
		setAttribute(PARENT_ID, id);
	}

	/** The id of the container this node really belongs to, also when it is linked into Now Playing. */
	public String getOriginalLocation() {
		// A linked node's parentNode is still its original container, so that container's id is
		// returned; a node with no content parent falls back to its parentID attribute.
		return getParentNode() instanceof ContentNode ? ((ContentNode) getParentNode()).getID() : getParentID();
	}

	public boolean isNowPlayingNode() {
		for (String id : NOW_PLAYING_IDS)
			if (id.equals(getID()))
				return true;
		return false;
	}

	public boolean isContainerNode() {
		return this instanceof ContainerNode;
	}

	public boolean isSearchResultsContainer() {
		return false;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** This node's content directory, or the nearest ancestor's. */
	public ContentDirectory getContentDirectory() {
		// Recurses upward until a node with its own directory is found; ContentDirectory's
		// constructor gives one to the root. Returns null when no ancestor has one.
		if (contentDirectory == null && getParentNode() instanceof ContentNode)
			return ((ContentNode) getParentNode()).getContentDirectory();
		return contentDirectory;
	}

	public void setContentDirectory(ContentDirectory contentDirectory) {
		this.contentDirectory = contentDirectory;
	}

	// Properties

	public void addProperty(ContentProperty prop) {
		properties.add(prop);
	}

	public void addProperty(String name, String value) {
		addProperty(new ContentProperty(name, value));
	}

	public ContentProperty getProperty(String name) {
		for (ContentProperty prop : properties)
			if (prop.getName().equals(name))
				return prop;
		return null;
	}

	/** A copy of the list of the properties with this name. */
	public List<ContentProperty> getProperties(String name) {
		List<ContentProperty> list = new ArrayList<ContentProperty>();
		for (ContentProperty prop : properties)
			if (prop.getName().equals(name))
				list.add(prop);
		return list;
	}

	public String getPropertyValue(String name) {
		ContentProperty prop = getProperty(name);
		// A missing property reads as an empty string.
		return prop == null ? "" : prop.getValue();
	}

	public void setProperty(String name, String value) {
		ContentProperty prop = getProperty(name);
		// Only the first property with the name is updated; any later duplicates keep their
		// values.
		if (prop == null)
			addProperty(name, value);
		else
			prop.setValue(value);
	}

	public void setPropertyAttribute(String propName, String attrName, String value) {
		ContentProperty prop = getProperty(propName);
		// Does nothing when no property has that name.
		if (prop != null)
			prop.setAttribute(attrName, value);
	}

	/** Puts prop in the place of old, or adds it when old is null. */
	protected void replaceProperty(ContentProperty old, ContentProperty prop) {
		// Vector.indexOf(null) is -1 unless the list holds a null entry, so a null old appends; a
		// found old keeps its position in output order.
		int i = properties.indexOf(old);
		if (i == -1)
			properties.add(prop);
		else
			properties.set(i, prop);
	}

	public void removeProperty(ContentProperty prop) {
		properties.remove(prop);
	}

	public void removeProperties(String name) {
		// Iterates over the copy returned by getProperties, so removing from properties doesn't
		// disturb the loop.
		for (ContentProperty prop : getProperties(name))
			properties.remove(prop);
	}

	public String getTitle() {
		return getPropertyValue("dc:title");
	}

	public void setTitle(String title) {
		setProperty("dc:title", title);
	}

	public String getUPnPClass() {
		return getPropertyValue("upnp:class");
	}

	public void setUPnPClass(String cls) {
		setProperty("upnp:class", cls);
	}

	public void setCreator(String creator) {
		setProperty("dc:creator", creator);
	}

	public void setStorageUsed(long size) {
		setProperty("upnp:storageUsed", Long.toString(size));
	}

	/** Sets dc:date from "yyyy-M-d" (kept as given if it doesn't parse). */
	public void setDate(String date) {
		try {
			// Single-digit month and day are padded to two digits; on a ParseException the
			// original string is stored unchanged.
			date = dateFormat().format(new SimpleDateFormat("yyyy-M-d", Locale.US).parse(date));
		} catch (ParseException e) {
		}
		setProperty("dc:date", date);
	}

	public void setDate(long time) {
		setProperty("dc:date", dateFormat().format(new Date(time)));
	}

	private static SimpleDateFormat dateFormat() {
		// A fresh instance on each call, so no SimpleDateFormat is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	/** Copies the attributes and property elements of a DIDL-Lite element. */
	public boolean set(Node node) {
		// Attributes of the same name, such as id and parentID, are overwritten.
		for (int i = 0; i < node.getNAttributes(); i++) {
			Attribute attr = node.getAttribute(i);
			setAttribute(attr.getName(), attr.getValue());
		}
		for (int i = 0; i < node.getNNodes(); i++) {
			Node child = node.getNode(i);
			// Each child element becomes a new property even when one with that name exists, so
			// calling set on a node that already has dc:title adds a second dc:title, and getTitle
			// still returns the first.
			ContentProperty prop = new ContentProperty(child.getName(), child.getValue());
			for (int j = 0; j < child.getNAttributes(); j++)
				prop.addAttribute(child.getAttribute(j).getName(), child.getAttribute(j).getValue());
			addProperty(prop);
		}
		// Always returns true.
		return true;
	}

	// Child nodes

	@Override
	public int getNNodes() {
		return children.size();
	}

	@Override
	public Node getNode(int index) {
		return children.get(index);
	}

	public ContentNode getContentNode(int index) {
		return children.get(index);
	}

	public void addContentNode(ContentNode node) {
		// The parent is set before appending, so the child's getOriginalLocation and
		// getContentDirectory resolve through this node. parentID copies this node's id at call
		// time and is not updated if setID is called later.
		node.setParentNode(this);
		node.setParentID(getID());
		children.add(node);
	}

	/** With link true the node is listed here but keeps its parent. */
	public void addContentNode(ContentNode node, boolean link) {
		// A node without a parent yet is adopted normally even when link is true.
		if (link && node.getParentNode() != null)
			children.add(node);
		else
			addContentNode(node);
	}

	protected List<ContentNode> getContentNodes() {
		return children;
	}

	public void removeAllContentNodes() {
		// Only children this node owns are detached; linked children keep their real parent.
		for (ContentNode node : children)
			if (node.getParentNode() == this)
				node.setParentNode(null);
		children.clear();
	}

	/** This node or the first node below it with the id. */
	public ContentNode findContentNodeByID(String id) {
		// A null id never matches.
		if (id == null)
			return null;
		if (id.equals(getID()))
			return this;
		// Depth-first, with children in order; a node linked into a second container can be
		// reached through either container, and the same object is returned.
		for (int i = 0; i < children.size(); i++) {
			ContentNode found = children.get(i).findContentNodeByID(id);
			if (found != null)
				return found;
		}
		return null;
	}

	// Output

	/** Appends this node as a DIDL-Lite element; parentID replaces the stored one when not null. */
	public void output(StringBuilder sb, String parentID) {
		sb.append('<').append(getName());
		for (int i = 0; i < getNAttributes(); i++) {
			Attribute attr = getAttribute(i);
			// Lets a listing of a container's children report that container as the parent, which
			// changes the output of linked nodes whose stored parentID points elsewhere.
			String value = (parentID != null && attr.getName().equals(PARENT_ID)) ? parentID : attr.getValue();
			appendAttribute(sb, attr.getName(), value);
		}
		sb.append('>');
		// Only this element's properties are written; child nodes are not nested inside it.
		for (ContentProperty prop : properties) {
			// A property with a null value is skipped entirely, its attributes included.
			if (prop.getValue() == null)
				continue;
			sb.append('<').append(prop.getName());
			for (Attribute attr : prop.getAttributes())
				appendAttribute(sb, attr.getName(), attr.getValue());
			sb.append('>').append(StringUtil.xmlEscapeSpecialSymbols(prop.getValue())).append("</").append(prop.getName()).append('>');
		}
		sb.append("</").append(getName()).append('>');
	}

	private static void appendAttribute(StringBuilder sb, String name, String value) {
		// A null value omits the attribute rather than writing it empty.
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(StringUtil.xmlEscapeSpecialSymbols(value)).append('"');
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Passing null keeps the stored parentID.
		output(sb, null);
		return sb.toString();
	}
}
