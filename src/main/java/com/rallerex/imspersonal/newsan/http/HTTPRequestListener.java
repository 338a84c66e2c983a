package com.rallerex.imspersonal.newsan.http;

/**
 * Implemented by objects that handle requests the HTTP server receives.
 */
public interface HTTPRequestListener {
	/**
	 * This method gets notified, when the HTTP Server received a HTTP Request.
	 *
	 * @param httpReq The received request.
	 */
	public void httpRequestReceived(HTTPRequest httpReq);

}
