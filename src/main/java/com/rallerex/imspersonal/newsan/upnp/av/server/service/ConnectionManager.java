/*
 * Answers the ConnectionManager actions for the media server. Protocol info lists one http-get
 * source entry for each format registered with the content directory and an empty sink. The
 * connection actions report a single connection, 0, with direction Output and no rendering control
 * or AV transport. Unknown actions and any other connection id return false, and state-variable
 * queries are always declined. The constructor registers the object as its own action and query
 * listener.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.service;

import com.rallerex.imspersonal.newsan.http.HTTPPacket;
import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.MediaServiceWrapper;
import com.rallerex.imspersonal.newsan.upnp.StateVariable;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.server.MediaServer;
import com.rallerex.imspersonal.newsan.upnp.control.ActionListener;
import com.rallerex.imspersonal.newsan.upnp.control.QueryListener;

/**
 * The server's ConnectionManager: it sources http-get streams of its formats over the one
 * connection 0.
 */
public class ConnectionManager extends MediaServiceWrapper implements ActionListener, QueryListener {
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1";

	public static final String GET_PROTOCOL_INFO = "GetProtocolInfo";
	public static final String GET_CURRENT_CONNECTION_IDS = "GetCurrentConnectionIDs";
	public static final String GET_CURRENT_CONNECTION_INFO = "GetCurrentConnectionInfo";

	public static final int INVALID_CONNECTION_REFERENCE = 706;

	public ConnectionManager(MediaServer server, String serviceSCPD) {
		super(server, serviceSCPD);
		setActionListener(this);
		setQueryListener(this);
	}

	protected String serviceType() {
		return SERVICE_TYPE;
	}

	/** "http-get:*:<mime>:*" for each format, comma separated. */
	public String getSourceProtocolInfo() {
		// Rebuilt on each call from the content directory's current list, so formats added later
		// appear: formats audio/mpeg and image/jpeg give
		// "http-get:*:audio/mpeg:*,http-get:*:image/jpeg:*".
		StringBuilder sb = new StringBuilder();
		for (Format format : getMediaServer().getContentDirectoryService().getFormatList()) {
			// A comma goes before every entry but the first; with no formats the result is "".
			if (sb.length() > 0)
				sb.append(',');
			sb.append("http-get:*:").append(format.getMimeType()).append(":*");
		}
		return sb.toString();
	}

	public boolean actionControlReceived(Action action, HTTPPacket request) {
		String name = action.getName();
		if (name.equals(GET_PROTOCOL_INFO)) {
			action.getArgument("Source").setValue(getSourceProtocolInfo());
			action.getArgument("Sink").setValue("");
			return true;
		}
		if (name.equals(GET_CURRENT_CONNECTION_IDS)) {
			action.getArgument("ConnectionIDs").setValue("0");
			return true;
		}
		if (name.equals(GET_CURRENT_CONNECTION_INFO)) {
			// trim accepts whitespace around "0"; any other id, such as "1", gets error 706.
			if (!"0".equals(action.getArgumentValue("ConnectionID").trim())) {
				action.setStatus(INVALID_CONNECTION_REFERENCE, "Invalid connection reference");
				return false;
			}
			// Per the UPnP ConnectionManager service, -1 means no rendering control, AV transport
			// or peer connection is attached.
			action.getArgument("RcsID").setValue(-1);
			action.getArgument("AVTransportID").setValue(-1);
			action.getArgument("ProtocolInfo").setValue("");
			action.getArgument("PeerConnectionManager").setValue("");
			action.getArgument("PeerConnectionID").setValue(-1);
			action.getArgument("Direction").setValue("Output");
			action.getArgument("Status").setValue("OK");
			return true;
		}
		// Unknown actions return false without setting a status.
		return false;
	}

	public boolean queryControlReceived(StateVariable stateVar) {
		// Declines every state-variable query.
		return false;
	}
}
