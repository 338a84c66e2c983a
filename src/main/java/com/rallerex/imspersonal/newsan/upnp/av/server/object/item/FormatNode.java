/*
 * An item that can hold a media format; its MIME type comes from that format when one is set,
 * otherwise from the res protocolInfo.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.object.item;

import com.rallerex.imspersonal.newsan.upnp.av.format.Format;

/**
 * An item of a known media format.
 */
public class FormatNode extends ItemNode {
	private Format format;

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	@Override
	public String getMimeType() {
		return format != null ? format.getMimeType() : super.getMimeType();
	}
}
