/*
 * Wraps the parser's I/O and XML pull errors, or reports a document without a root element.
 */
package com.rallerex.imspersonal.newsan.xml.parser;

public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParserException(String message)
	{
		super(message);
	}

	public ParserException(Exception cause)
	{
		super(cause);
	}
}
