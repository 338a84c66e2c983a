/*
 * Writes an HTML page into the inherited out buffer in three steps that must run in order.
 * preFormat opens the document and its title, format adds the heading and one list entry per
 * child, and postFormat closes the page.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server;

import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.ItemNode;
import com.rallerex.imspersonal.newsan.util.StringUtil;

/**
 * A web page of a container: its title and a link per child, to the child's page for containers
 * and to the media for items.
 */
public class HTMLOutputFormat extends OutputFormat {
	public static final String PATTERN = "/webaccess/";

	public HTMLOutputFormat() {
	}

	public String getPattern() {
		return PATTERN;
	}

	public String getContentType() {
		return "text/html; charset=utf-8";
	}

	@Override
	public void preFormat() {
		out.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
		// preFormat accepts a null node and leaves the title empty, but format reads node without
		// any check.
		if (node != null)
			out.append(escape(node.getTitle()));
		out.append("</title></head><body>");
	}

	public void format() {
		out.append("<h1>").append(escape(node.getTitle())).append("</h1><ul>");
		for (int i = 0; i < node.getNNodes(); i++) {
			ContentNode child = node.getContentNode(i);
			// Items link to their resource URL; containers link to /webaccess/<id>, so ID 12 gives
			// /webaccess/12.
			String href = child instanceof ItemNode ? ((ItemNode) child).getResource() : PATTERN + child.getID();
			out.append("<li><a href=\"").append(escape(href)).append("\">").append(escape(child.getTitle())).append("</a></li>");
		}
		out.append("</ul>");
	}

	@Override
	public void postFormat() {
		out.append("</body></html>");
	}

	/**
	 * Every title and href passes through here, and null becomes an empty string.
	 */
	private static String escape(String s) {
		return s == null ? "" : StringUtil.xmlEscapeSpecialSymbols(s);
	}
}
