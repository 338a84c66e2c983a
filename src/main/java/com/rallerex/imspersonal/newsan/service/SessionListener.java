/*
 * Callback for the start, with its session ID, and the end of a session.
 */
package com.rallerex.imspersonal.newsan.service;

public interface SessionListener {
	void onSessionStarted(String sessionID);
	void onSessionEnded();
}
