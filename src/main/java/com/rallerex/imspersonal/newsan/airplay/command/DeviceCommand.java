/*
 * Builds the raw HTTP/1.1 request text for a device command. A subclass picks the path and an
 * optional body and passes them to constructCommand, which adds any query parameters stored by
 * addParameter and a Host header taken from the AppleTV's address and port. getBuffer returns null
 * here, and subclasses that send a payload stream override it.
 */
package com.rallerex.imspersonal.newsan.airplay.command;

import com.rallerex.imspersonal.newsan.airplay.AppleTV;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class DeviceCommand {
	
	/**
	 * Parameter values by name. Adding a name twice keeps only the last value, and as a HashMap it
	 * has no fixed iteration order.
	 */
	private Map<String, String> parameterMap;
	/**
	 * HTTP method written into the request line. Subclass constructors overwrite it before
	 * getCommandString runs.
	 */
	protected String requestType="POST";
	
	protected DeviceCommand()
	{
		parameterMap  = new HashMap<String, String>();
	}
	
	abstract public String getCommandString(AppleTV tv);
	
	/**
	 * val must be non-null, because its toString() is called right away. Numbers are stored in
	 * their toString form, for example 12.5 becomes "12.5".
	 */
	protected void addParameter(String name, Object val)
	{
		parameterMap.put(name, val.toString());
	}
	
	/**
	 * A null body and an empty body both give Content-Length: 0 and nothing after the blank line.
	 */
	protected String constructCommand(AppleTV tv, String command, String body)
	{
		String paramstring="";
		if ( parameterMap.keySet().size() == 0 )
			//Empty param string
			paramstring="";
		else
			paramstring="?";
		
		for ( String key : parameterMap.keySet() )
		{
			try {		
				// Only the value is URL-encoded and the key is inserted as is. With {"value"="1"}
				// the result is "?value=1".
				paramstring += key + "=" +  URLEncoder.encode( parameterMap.get(key), "utf-8" );
			} catch (UnsupportedEncodingException e) {
				//utf-8 is always available, so this is ignored
			}
		}
		// For RateCommand("1") the result starts "POST /rate?value=1 HTTP/1.1\r\nContent-Length:
		// 0\r\n", followed by the Host and User-Agent headers and a blank line.
		String reqstr = String.format( "%s /%s%s HTTP/1.1\r\nContent-Length: %d\r\nHost: %s:%d\r\nUser-Agent: MediaControl/1.0\r\n\r\n",
													  requestType,
		                                              command,
		                                              paramstring,		                            
		                                              body == null ? 0 : body.length(),
		                                              tv.getIPAddress(),
		                                              tv.getPort() );
		if ( body != null && body.length() != 0 )
			reqstr+=body;		
		
		return reqstr;
	}

	/**
	 * A null return means the command has no payload stream to send after the header text.
	 */
	public InputStream getBuffer() throws IOException {
		return null;
	}
}
