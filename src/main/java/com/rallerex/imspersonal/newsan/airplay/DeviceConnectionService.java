package com.rallerex.imspersonal.newsan.airplay;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one connection per Apple TV, since the device ties a playback to the connection that
 * started it.
 */
public class DeviceConnectionService {

	private static final Map<String, DeviceConnection> connections = new HashMap<String, DeviceConnection>();

	public static synchronized DeviceConnection getConnection(AppleTV tv) {
		DeviceConnection connection = connections.get(tv.getId());
		if (connection == null) {
			connection = new DeviceConnection(tv);
			connections.put(tv.getId(), connection);
		}
		return connection;
	}
}
