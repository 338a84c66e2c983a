/*
 * Builds one JSON object across the three steps: preFormat adds the server's friendly name, format
 * adds the node and its children, and postFormat writes the whole object to out. Nothing reaches
 * out before postFormat, so the body stays empty if postFormat is skipped.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server;

import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.ItemNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container as JSON: {"server", "id", "title", "children": [{"id", "title", "class", then
 * "childCount" for containers or "url" and "mimeType" for items}]}.
 */
public class JSONOutputFormat extends OutputFormat {
	public static final String PATTERN = "/json/";

	private final MediaServer server;
	/**
	 * The object lives in the instance, so calling format again overwrites id, title and children
	 * instead of adding a second container.
	 */
	private final JSONObject json = new JSONObject();

	public JSONOutputFormat(MediaServer server) {
		this.server = server;
	}

	public String getPattern() {
		return PATTERN;
	}

	public String getContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public void preFormat() {
		put(json, "server", server.getFriendlyName());
	}

	public void format() {
		put(json, "id", node.getID());
		put(json, "title", node.getTitle());
		JSONArray children = new JSONArray();
		for (int i = 0; i < node.getNNodes(); i++) {
			ContentNode child = node.getContentNode(i);
			JSONObject entry = new JSONObject();
			put(entry, "id", child.getID());
			put(entry, "title", child.getTitle());
			put(entry, "class", child.getUPnPClass());
			if (child instanceof ContainerNode)
				put(entry, "childCount", ((ContainerNode) child).getChildCount());
			if (child instanceof ItemNode) {
				put(entry, "url", ((ItemNode) child).getResource());
				put(entry, "mimeType", ((ItemNode) child).getMimeType());
			}
			children.put(entry);
		}
		put(json, "children", children);
	}

	@Override
	public void postFormat() {
		out.append(json.toString());
	}

	/**
	 * Turns org.json's checked JSONException into an unchecked IllegalArgumentException, so the
	 * builders need no throws clause. A null value removes the key, so a missing title leaves
	 * "title" out.
	 */
	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
