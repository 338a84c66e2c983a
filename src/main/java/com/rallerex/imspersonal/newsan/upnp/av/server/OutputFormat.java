package com.rallerex.imspersonal.newsan.upnp.av.server;

import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;

import java.io.UnsupportedEncodingException;

/**
 * A view of a content node served over HTTP at getPattern() + object id: init, preFormat,
 * format (only for an existing node), postFormat, then getData.
 */
public abstract class OutputFormat {
	protected String uri;
	protected ContentNode node;
	protected StringBuilder out;

	public abstract String getPattern();

	public abstract String getContentType();

	public void init(String uri, ContentNode node) {
		this.uri = uri;
		this.node = node;
		out = new StringBuilder();
	}

	public void preFormat() {
	}

	public abstract void format();

	public void postFormat() {
	}

	public byte[] getData() {
		try {
			return out.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
