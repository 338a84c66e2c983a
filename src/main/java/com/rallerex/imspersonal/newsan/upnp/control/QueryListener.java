/*
 * Callback interface through which state-variable queries are delivered to a handler.
 */
package com.rallerex.imspersonal.newsan.upnp.control;

import com.rallerex.imspersonal.newsan.upnp.StateVariable;

public interface QueryListener {
	boolean queryControlReceived(StateVariable stateVar);
}
