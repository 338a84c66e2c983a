/*
 * Fills in the metadata a content directory publishes for media items. For a local file item it
 * builds one HTTP resource from the item's MIME type and export URL, plus a thumbnail resource for
 * images. For a remote item it derives a repeatable ID from its URL, sets title, class, date and
 * size, then lets Resource add its resources.
 */
package com.rallerex.imspersonal.newsan.service;

import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.format.Header;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentProperty;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.RemoteItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.upnp.dlna.Resource;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.rallerex.imspersonal.newsan.xml.Attribute;

import java.util.Vector;

public class ItemNodeUpdater {
	public ItemNodeUpdater() {
	}

	public static void updateProtocolInfo(FileItemNode node, ContentDirectory contentDirectory,
			Vector<Attribute> dlnaOrgAttrList) {
		Format format = node.getFormat();
		String mimeType = format.getMimeType();
		// For audio/mpeg this yields "http-get:*:audio/mpeg:*", with wildcards for network and
		// extra info.
		String protocolInfoS = "http-get" + ":" + "*" + ":" + mimeType + ":" + "*";
		String contentID = node.getID();
		String contentSuffix = Header.getSuffix(node.getFile());
		// The exported name is the ID, a dot and the file suffix, so ID 42 with suffix mp3 is
		// requested as "42.mp3".
		String contentExportURL = contentDirectory.getContentExportURL(contentID + "." + contentSuffix);
		node.setResource(contentExportURL, protocolInfoS, dlnaOrgAttrList);

		// images also get a thumbnail resource
		if (mimeType.startsWith("image")) {
			contentExportURL = contentDirectory.getContentExportTNURL(contentID + "." + contentSuffix);
			ContentProperty conProp = new ContentProperty("res", contentExportURL);
			conProp.addAttribute("protocolInfo",
					"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000");
			node.addProperty(conProp);
		}
	}
	
	

	// ****************************************************************************************************
	// update
	// ****************************************************************************************************
	public static void update(RemoteItemNode remoteItemNode) {
		String title;

		if (remoteItemNode.getChannel() != null) {
			// Adding the channel code gives the same URL a distinct ID under each channel, and md5
			// makes the ID the same each time for the same input.
			remoteItemNode.setID(StringUtil.md5(remoteItemNode.getUrl() + remoteItemNode.getChannel().getCode()));
		} else {
			remoteItemNode.setID(StringUtil.md5(remoteItemNode.getUrl()));
		}

		if (remoteItemNode.isUseDisplayName()) {
			title = remoteItemNode.getDisplayName();
		} else {
			// one-based index, zero-padded to four digits
			title = String.valueOf(remoteItemNode.getDirectoryIndex() + 1);
			// Index 6 becomes "7" and then "0007"; values of four or more digits, such as 12345,
			// are left as they are.
			while (title.length() < 4) {
				title = "0" + title;
			}
			title = remoteItemNode.getDisplayPrefix() + " " + title;
		}
		remoteItemNode.setTitle(title);

		String clsName = remoteItemNode.getFormat().getMediaClass();
		// An empty media class leaves the node's current UPnP class unchanged.
		if (clsName.length() > 0) {
			remoteItemNode.setUPnPClass(clsName);
		}

		remoteItemNode.setDate(remoteItemNode.getLastModified());
		// A size of zero or less is not recorded.
		if (remoteItemNode.getSize() > 0) {
			remoteItemNode.setStorageUsed(remoteItemNode.getSize());
		}

		Resource.addAll(remoteItemNode, null);
	}

}
