/*
 * Builds and adjusts the "res" properties of content nodes for the device that is browsing.
 * updateProtocolInfo first sets the device's force-MPEG2 flag. For remote items it then calls
 * addAll, which clears and rebuilds the resources. Finally it walks the res entries and either
 * rewrites the fourth field of each protocolInfo with the format's DLNA content features or
 * removes entries the device should not get. addAll builds gateway URLs from an encrypted
 * parameter set and adds size, resolution and duration. It also adds an image thumbnail res, video
 * album art, and four MPEG-TS alternatives for mp4.
 */
package com.rallerex.imspersonal.newsan.upnp.dlna;

import com.rallerex.imspersonal.newsan.http.HTTPPacket;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.format.Header;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentProperty;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FormatNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.RemoteItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.MediaReceiverRegistrar;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.rallerex.imspersonal.newsan.xml.Attribute;
import com.rallerex.imspersonal.newsan.youtube.Config;

import java.util.List;
import java.util.Vector;

public class Resource {

	public static void updateProtocolInfo(ContentNode cnode, Device dev, HTTPPacket request) {
		// When dev.isPs3() is true, the flag is set on every call. It is cleared only for "yt"
		// remote items while Config.directStreaming is on. Other devices keep the flag they
		// already had. The flag must be set here, before the loop below reads it.
		if (dev != null && dev.isPs3()) {
			dev.setForceMPEG2(true);
			if (cnode instanceof RemoteItemNode) {
				RemoteItemNode node = (RemoteItemNode)cnode;
				if (node.getChannel().getCode().equals("yt") && Config.directStreaming)
					dev.setForceMPEG2(false);
			}
		}
		// Rebuilding happens before filtering, so the loop below works on fresh entries.
		if (cnode instanceof RemoteItemNode)
			addAll((RemoteItemNode)cnode, dev);
		
		if (cnode instanceof FormatNode) {
			FormatNode item = (FormatNode)cnode;
			List<ContentProperty> resources = item.getProperties("res");

			Format f = item.getFormat();
			for (ContentProperty prop : resources) {
				String protocolInfo = prop.getAttributeValue("protocolInfo");
				// Skips entries with no protocolInfo, no colon, or a JPEG_TN profile, so thumbnail
				// entries keep their fixed protocolInfo.
				if (protocolInfo == null || protocolInfo.indexOf(":") == -1 || protocolInfo.indexOf("JPEG_TN") != -1)
					continue;
				// For mp4 remote items there are two cases. With force-MPEG2, mp4 entries are
				// dropped and MPEG entries are kept only if the device lists their profile.
				// Without it, mp4 entries are rewritten and every other entry is dropped.
				if (f.getMimeType().equals("video/mp4") && item instanceof RemoteItemNode) {
					if (dev != null && dev.isForceMPEG2()) {
						if (protocolInfo.indexOf("video/mp4") != -1) {
							item.removeProperty(prop);
							continue;
						}
						String deviceProtocolInfo = dev.getProtocolInfo();
						// If the device reports no protocol info, the remaining entries are kept
						// unchanged.
						if (deviceProtocolInfo == null || deviceProtocolInfo.trim().length() == 0)
							continue;
						String protocolInfos[] = deviceProtocolInfo.split(",");
						if (protocolInfo.indexOf("DLNA.ORG_PN") != -1) {
							// Takes the text from "DLNA.ORG_PN" up to the first ';'. For example,
							// "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO;DLNA.ORG_OP=01"
							// gives "DLNA.ORG_PN=MPEG_TS_SD_EU_ISO".
							String imsProtocol = protocolInfo.substring(protocolInfo.indexOf("DLNA.ORG_PN"), protocolInfo.indexOf(";"));
							boolean supports = false;
							for (String pi : protocolInfos) {
								// A match is a substring hit in any comma-separated entry of the
								// device's list.
								if (pi.indexOf(imsProtocol) != -1) {
									supports = true;
									break;
								}
							}
							if (!supports)
								item.removeProperty(prop);
						}
						continue;
					} else {
						if (protocolInfo.indexOf("video/mp4") != -1) {
							// Replaces everything after the last ':'. For example,
							// "http-get:*:video/mp4:*" becomes "http-get:*:video/mp4:" followed by
							// the content features.
							protocolInfo = protocolInfo.substring(0, protocolInfo.lastIndexOf(":") + 1) + f.getDlnaContentFeatures(request);
							prop.setAttribute("protocolInfo", protocolInfo);
							continue;
						} else {
							// Without force-MPEG2, the MPEG-TS alternatives built by addAll are
							// removed here.
							item.removeProperty(prop);
							continue;
						}
					}
				} else {
					// All other formats and nodes get the same rewrite of the fourth field.
					protocolInfo = protocolInfo.substring(0, protocolInfo.lastIndexOf(":") + 1) + f.getDlnaContentFeatures(request);
					prop.setAttribute("protocolInfo", protocolInfo);
					continue;
				}
			}
		}
	}
	
	public static void addAll(RemoteItemNode node, Device dev) {
		// Clearing first keeps repeated calls from piling up res entries.
		node.removeProperties("res");
		String mimeType = node.getFormat().getMimeType();
		// The fourth field "*" is later replaced by updateProtocolInfo.
		String protocol = MediaReceiverRegistrar.HTTP_GET + ":*:" + mimeType + ":*"; 
		String suffix = Header.getSuffix(node.getUrl());
		// The "fb" channel always uses the jpg suffix.
		if (node.getChannel().getCode().equals("fb"))
			suffix = "jpg";
		
		String baseUrl;
		// A channel streaming server, when set, replaces the gateway address and port.
		if (node.getChannel().getStreamingServer() != null)
			baseUrl = "http://" + IOUtils.resolve(node.getChannel().getStreamingServer());
		else
			baseUrl = "http://" + NetworkUtil.getGWIP() + ":" + RemoteGateway.PORT;
		
		String basePath = baseUrl + "/" + RemoteGateway.CONTEXT_PATH + "/";
		String thumbnailBasePath = baseUrl + "/" + RemoteGateway.CONTEXT_PATH + "/";
		// In proxy mode, both the main and the thumbnail URLs point at the content directory's own
		// address under /proxy/.
		if (dev != null && dev.isProxyMode()) {
			basePath = "http://" + node.getContentDirectory().getInterfaceAddress() + ":" + node.getContentDirectory().getHTTPPort() + "/proxy/";
			thumbnailBasePath = "http://" + node.getContentDirectory().getInterfaceAddress() + ":" + node.getContentDirectory().getHTTPPort() + "/proxy/";
		}
		// This single params object is changed step by step below. Keys set for one URL remain in
		// the later ones unless they are overwritten or removed.
		AmsProperties params = AmsProperties.getDefaultInstance();
		params.setProperty("a", "G");
		params.setProperty("c", node.getChannel().getCode());
		if (node.getChannel().getSubChannel() != null)
			params.setProperty("S", node.getChannel().getSubChannel());
		
		// The "unknown" channel passes the full URL. Every other channel passes it shortened.
		if (node.getChannel().getCode().equals("unknown"))
			params.setProperty("u", node.getUrl());
		else
			params.setProperty("u", StringUtil.shorten(node.getUrl()));
		
		if (dev != null)
			params.setProperty("I", String.valueOf(dev.getAmsDeviceId()));
		else
			params.setProperty("I", "1");
		
		if (node.getAdditionalInfo() != null && node.getAdditionalInfo().length() != 0)
			params.setProperty("i", node.getAdditionalInfo());
		
		String url = basePath + ParamCrypt.encrypt(params) + "." + suffix;
		Vector<Attribute> objAttrList = new Vector<Attribute>();
		if (node.getSize() > 0) {
			Attribute sizeAttr = new Attribute("size", Long.toString(node.getSize()));
			objAttrList.add(sizeAttr);
		}
		if (node.getResolution() != null && node.getResolution().length() > 0) {
			Attribute resolutionAttr = new Attribute("resolution", node.getResolution());
			objAttrList.add(resolutionAttr);
		}
		// An empty or "0" duration is left out. Otherwise it is parsed with Integer.parseInt,
		// which throws NumberFormatException on non-numeric text.
		if (node.getDuration() != null && node.getDuration().length() > 0 && !node.getDuration().equals("0")) {
			Attribute durationAttr = new Attribute("duration", Duration.format(Integer.parseInt(node.getDuration())));
			objAttrList.add(durationAttr);
		}
		// With direct streaming on, "yt" items skip the encrypted URL and point at the content
		// directory's /direct/ path followed by the raw item URL.
		if (node.getChannel().getCode().equals("yt") && Config.directStreaming) {
			String ytUrl = "http://" + node.getContentDirectory().getInterfaceAddress() + ":" + node.getContentDirectory().getHTTPPort() + "/direct/" + node.getUrl();
			node.setResource(ytUrl, protocol, objAttrList);
		} else {
			node.setResource(url, protocol, objAttrList);
		}
		
		if (mimeType.startsWith("image")) {
			// An image without a thumbnail falls back to its main URL as the thumbnail source.
			if (node.getThumbnailUrl() == null || node.getThumbnailUrl().trim().equals(""))
				node.setThumbnailUrl(node.getUrl());
			if (node.getChannel().getCode().equals("unknown"))
				params.setProperty("u", node.getThumbnailUrl());
			else
				params.setProperty("u", StringUtil.shorten(node.getThumbnailUrl()));
			// "n"=1 marks the thumbnail request. The image thumbnail reuses the main suffix.
			params.setProperty("n", "1");
			String turl = thumbnailBasePath + ParamCrypt.encrypt(params) + "." + suffix;
			ContentProperty prop = new ContentProperty("res", turl);
			prop.addAttribute("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00d00000000000000000000000000000");
			node.addProperty(prop);
		}
		if (mimeType.startsWith("video") && node.getThumbnailUrl() != null) {
			if (node.getChannel().getCode().equals("unknown"))
				params.setProperty("u", node.getThumbnailUrl());
			else
				params.setProperty("u", StringUtil.shorten(node.getThumbnailUrl()));
			params.setProperty("n", "1");
			// The video album art uses the thumbnail URL's own suffix.
			String turl = thumbnailBasePath + ParamCrypt.encrypt(params) + "." + Header.getSuffix(node.getThumbnailUrl());
			node.setProperty("upnp:albumArtURI", turl);
			node.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", "JPEG_TN");
			// "n" is removed here so the MPEG URLs built below do not carry it.
			params.remove("n");
		}
		
		if (mimeType.startsWith("video/mp4")) {
			// The "f24" channel gets four MPEG-TS entries that differ only in "g" and the profile.
			// Here "x" is not set, and OP=01 and CI=0 are used.
			if ("f24".equals(node.getChannel().getCode())) {
				String pn[] = {"MPEG_TS_SD_EU_ISO", "MPEG_TS_SD_NA_ISO", "MPEG_TS_SD_KO_ISO", "MPEG_TS_SD_JP_ISO"};
				if (node.getChannel().getCode().equals("unknown"))
					params.setProperty("u", node.getUrl());
				else
					params.setProperty("u", StringUtil.shorten(node.getUrl()));
				// "b" passes the original suffix, while each URL itself ends in ".mpg".
				params.setProperty("b", suffix);
				for (int i = 0; i < pn.length; i++) {
					params.setProperty("g", String.valueOf(i));
					String mpeg2url = basePath + ParamCrypt.encrypt(params) + ".mpg";
					ContentProperty prop = new ContentProperty("res", mpeg2url);
					if (node.getDuration() != null && node.getDuration().length() > 0 && !node.getDuration().equals("0")) {
						Attribute durationAttr = new Attribute("duration", Duration.format(Integer.parseInt(node.getDuration())));
						prop.addAttribute(durationAttr);
					}
					prop.addAttribute("protocolInfo", "http-get:*:video/mpeg:DLNA.ORG_PN=" + pn[i] + ";DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000");
					node.addProperty(prop);
				}	
			} else {
				String pn[] = {"MPEG_TS_SD_EU_ISO", "MPEG_TS_SD_NA_ISO", "MPEG_TS_SD_KO_ISO", "MPEG_TS_SD_JP_ISO"};
				if (node.getChannel().getCode().equals("unknown"))
					params.setProperty("u", node.getUrl());
				else
					params.setProperty("u", StringUtil.shorten(node.getUrl()));
				// Other mp4 channels also set "x"=1 and use OP=10 and CI=1.
				params.setProperty("x", "1");
				params.setProperty("b", suffix);
				// Index i pairs "g" with pn[i]; for example, g=0 goes with MPEG_TS_SD_EU_ISO and
				// g=3 goes with MPEG_TS_SD_JP_ISO.
				for (int i = 0; i < pn.length; i++) {
					params.setProperty("g", String.valueOf(i));
					String mpeg2url = basePath + ParamCrypt.encrypt(params) + ".mpg";
					ContentProperty prop = new ContentProperty("res", mpeg2url);
					if (node.getDuration() != null && node.getDuration().length() > 0 && !node.getDuration().equals("0")) {
						Attribute durationAttr = new Attribute("duration", Duration.format(Integer.parseInt(node.getDuration())));
						prop.addAttribute(durationAttr);
					}
					prop.addAttribute("protocolInfo", "http-get:*:video/mpeg:DLNA.ORG_PN=" + pn[i] + ";DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000");
					node.addProperty(prop);
				}	
			}
		}

	}

}
