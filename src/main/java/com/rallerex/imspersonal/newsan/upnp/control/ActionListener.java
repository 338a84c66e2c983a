/*
 * Callback interface through which control action requests are delivered to a handler.
 */
package com.rallerex.imspersonal.newsan.upnp.control;

import com.rallerex.imspersonal.newsan.http.HTTPPacket;
import com.rallerex.imspersonal.newsan.upnp.Action;

public interface ActionListener {
	public boolean actionControlReceived(Action action, HTTPPacket request);
}
