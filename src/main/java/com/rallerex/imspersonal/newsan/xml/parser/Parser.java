/*
 * Every public parse overload ends in the private parse(Reader, InputStream), which walks the pull
 * events while keeping the element being built and the text gathered since the last tag. The File
 * and URL overloads open their own stream and close it in finally blocks, and the URL overload
 * also disconnects. Each I/O or XML error surfaces as ParserException.
 */
package com.rallerex.imspersonal.newsan.xml.parser;

import android.util.Xml;

import com.rallerex.imspersonal.newsan.xml.Node;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an XML document into a tree of Nodes with the platform's pull parser. Namespace prefixes
 * stay part of the names and xmlns declarations stay attributes, so the tree prints back as read.
 * Text between child elements that is only white space is dropped.
 */
public class Parser
{
	/**
	 * Milliseconds, used as both the connect and the read timeout in parse(URL); a server that
	 * stalls longer makes that parse throw ParserException.
	 */
	private static final int TIMEOUT = 10000;

	public Node parse(String xml) throws ParserException
	{
		return parse(new StringReader(xml), null);
	}

	public Node parse(InputStream in) throws ParserException
	{
		return parse(null, in);
	}

	public Node parse(File file) throws ParserException
	{
		try {
			InputStream in = new FileInputStream(file);
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}

	public Node parse(URL url) throws ParserException
	{
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			try {
				InputStream in = con.getInputStream();
				try {
					return parse(in);
				} finally {
					in.close();
				}
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}

	private Node parse(Reader reader, InputStream in) throws ParserException
	{
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding leaves the pull parser to find the encoding from the stream itself;
			// the String overload passes a Reader instead.
			if (reader != null)
				xpp.setInput(reader);
			else
				xpp.setInput(in, null);
			Node root = null;
			Node current = null;
			StringBuilder text = new StringBuilder();
			for (int type = xpp.next(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
				switch (type) {
				case XmlPullParser.START_TAG:
					Node node = new Node(xpp.getName());
					for (int i = 0; i < xpp.getAttributeCount(); i++)
						node.setAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
					// The first start tag has no enclosing element, so it becomes the root.
					if (current == null)
						root = node;
					else
						current.addNode(node);
					current = node;
					// Clearing here drops text that comes before a child element: for
					// "<a>x<b/>y</a>", "x" is lost, b gets "" and a gets "y".
					text.setLength(0);
					break;
				case XmlPullParser.TEXT:
					text.append(xpp.getText());
					break;
				case XmlPullParser.END_TAG:
					// An element without children always takes its text, even white space alone;
					// an element with children takes the text after its last child only when that
					// text is not blank.
					if (current.getNNodes() == 0 || text.toString().trim().length() > 0)
						current.setValue(text.toString());
					text.setLength(0);
					// After the root's end tag this becomes null.
					current = current.getParentNode();
					break;
				}
			}
			// A document with no element at all ends here.
			if (root == null)
				throw new ParserException("no root element");
			return root;
		} catch (XmlPullParserException e) {
			throw new ParserException(e);
		} catch (IOException e) {
			throw new ParserException(e);
		}
	}
}
