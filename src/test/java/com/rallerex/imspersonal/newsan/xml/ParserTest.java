/*
 * Parses a small DIDL-Lite document into a Node tree and checks navigation, entity decoding and
 * printing back. Whitespace-only text between elements is dropped, leaf text keeps its spaces,
 * empty elements print in self-closing form, and a mismatched end tag raises ParserException.
 */
package com.rallerex.imspersonal.newsan.xml;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.rallerex.imspersonal.newsan.xml.parser.Parser;
import com.rallerex.imspersonal.newsan.xml.parser.ParserException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParserTest {

    /**
     * The fixture holds escaped &, < and > in element text and in a URL, plus an empty upnp:class
     * element, so both decoding and re-encoding are exercised.
     */
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<item id=\"a1\" parentID=\"0\" restricted=\"1\"><dc:title>Tom &amp; Jerry &lt;1&gt;</dc:title>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\" duration=\"0:01:00\">http://10.0.0.1/a.mp4?x=1&amp;y=2</res>"
            + "<upnp:class/></item></DIDL-Lite>";

    @Test
    public void documentParsesIntoNodesAndPrintsBack() throws Exception {
        Node root = new Parser().parse(
                new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + DIDL).getBytes(StandardCharsets.UTF_8)));
        assertEquals("DIDL-Lite", root.getName());
        assertNull(root.getParentNode());
        assertEquals(1, root.getNNodes());
        Node item = root.getNode("item");
        assertSame(root, item.getParentNode());
        assertEquals("a1", item.getAttributeValue("id"));
        // A missing attribute gives an empty string, not null.
        assertEquals("", item.getAttributeValue("missing"));
        assertEquals("Tom & Jerry <1>", item.getNodeValue("dc:title"));
        // Index 1 is res, since dc:title is child 0.
        Node res = item.getNode(1);
        assertEquals("http://10.0.0.1/a.mp4?x=1&y=2", res.getValue());
        assertEquals("0:01:00", res.getAttribute("duration").getValue());
        assertEquals("", item.getNodeValue("upnp:class"));

        // toString prints no XML declaration and escapes & and < again, so it matches the fixture
        // exactly, and a second parse prints the same text.
        assertEquals(DIDL, root.toString());
        assertEquals(DIDL, new Parser().parse(root.toString()).toString());
    }

    @Test
    public void whitespaceBetweenElementsIsDroppedButLeafTextIsKept() throws Exception {
        Node root = new Parser().parse("<r>\n  <a> x </a>\n  <b></b>\n</r>");
        assertEquals("", root.getValue());
        assertEquals(" x ", root.getNodeValue("a"));
        assertEquals("<r><a> x </a><b/></r>", root.toString());
    }

    @Test
    public void malformedDocumentThrowsParserException() {
        try {
            // </a> closes while <b> is still open.
            new Parser().parse("<a><b></a>");
            fail();
        } catch (ParserException expected) {
        }
    }
}
