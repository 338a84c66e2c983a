/*
 * Checked exception for failed logins, built from either a wrapped cause or a message.
 */
package com.rallerex.imspersonal.newsan.exception;

public class LoginException extends Exception {
	private static final long serialVersionUID = -779128150375663467L;
	
	public LoginException(Exception ex) {
		super(ex);
	}

	public LoginException(String msg) {
		super(msg);
	}	
}
