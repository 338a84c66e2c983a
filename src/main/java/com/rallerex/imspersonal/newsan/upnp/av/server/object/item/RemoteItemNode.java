/*
 * Holds a gateway channel's entry on an item node, together with values read from that entry:
 * URLs, MIME type, display naming, index, duration, resolution, size and modification time. Every
 * field is a plain property set and read by callers. This class copies none of them into the
 * DIDL-Lite properties, so output shows only what callers also store with setResource or
 * setProperty. getMimeType prefers the stored MIME type over the format's.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.object.item;

import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.service.remote.FeedItem;

/**
 * An item of a gateway channel (feed), served by the gateway.
 */
public class RemoteItemNode extends FormatNode {
	/**
	 * The channel is stored next to its entry so callers can reach both from the node.
	 */
	private Channel channel;
	private FeedItem item;
	private String url;
	private String thumbnailUrl;
	private String mimeType;
	private String additionalInfo;
	private String displayName;
	private String displayPrefix;
	private boolean useDisplayName;
	private int directoryIndex;
	private String duration;
	private String resolution;
	private long size;
	private long lastModified;

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public FeedItem getItem() {
		return item;
	}

	public void setItem(FeedItem item) {
		this.item = item;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/** The feed's content type, else the format's. */
	@Override
	public String getMimeType() {
		// A null mimeType falls back through FormatNode to the format, then to the res
		// protocolInfo; an empty string is returned as is.
		return mimeType != null ? mimeType : super.getMimeType();
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayPrefix() {
		return displayPrefix;
	}

	public void setDisplayPrefix(String displayPrefix) {
		this.displayPrefix = displayPrefix;
	}

	public boolean isUseDisplayName() {
		return useDisplayName;
	}

	public void setUseDisplayName(boolean useDisplayName) {
		this.useDisplayName = useDisplayName;
	}

	public int getDirectoryIndex() {
		return directoryIndex;
	}

	public void setDirectoryIndex(int directoryIndex) {
		this.directoryIndex = directoryIndex;
	}

	/** Seconds, as text. */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
