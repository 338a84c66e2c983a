/*
 * Starts an HTTPServer on a loopback port chosen by the system with one request listener and
 * checks both sides of the HTTP code. The listener echoes method, URI, the SOAPACTION header, the
 * decoded q parameter and the remote address in X-Echo. It answers /file with a 10-byte stream,
 * answers any other path with the request body wrapped in <r>…</r>, and leaves /none unanswered.
 * Tests send through HTTPRequest.post and through raw sockets to cover request parsing (chunked
 * bodies, pipelined requests, HEAD) and HTTPRequest's reading of chunked, length-less and refused
 * responses.
 */
package com.rallerex.imspersonal.newsan.http;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HTTPServerTest {

    private final HTTPServer server = new HTTPServer();

    @Before
    public void startServer() {
        // open must succeed before the listener is added and start is called; port 0 means any
        // free port.
        assertTrue(server.open("127.0.0.1", 0));
        server.addRequestListener(new HTTPRequestListener() {
            @Override
            public void httpRequestReceived(HTTPRequest req) {
                // Posting nothing leaves the answer to the server, which the pipelined test shows
                // to be 404.
                if (req.getURI().startsWith("/none"))
                    return;
                HTTPResponse res = new HTTPResponse();
                res.setStatusCode(200);
                // The header is looked up in lower case while the client sends "SOAPACTION", so
                // lookup has to ignore case; q arrives percent-decoded, "a%20b" becoming "a b".
                res.setHeader("X-Echo", req.getMethod() + " " + req.getURI() + " " + req.getHeaderValue("soapaction")
                        + " " + req.getParameterList().getValue("q") + " " + req.getRemoteAddress());
                res.setContentType("text/xml; charset=\"utf-8\"");
                if (req.getURI().startsWith("/file")) {
                    byte[] file = "0123456789".getBytes(StandardCharsets.UTF_8);
                    res.setContentInputStream(new ByteArrayInputStream(file), file.length);
                } else {
                    res.setContent("<r>" + req.getContentString() + "</r>");
                }
                // Sends the response back on the connection the request came in on.
                req.post(res);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postedRequestReachesListenerAndResponseComesBack() {
        HTTPRequest req = new HTTPRequest();
        req.setMethod("POST");
        req.setURI("/ctl?q=a%20b");
        req.setHeader("SOAPACTION", "\"urn:x#Browse\"");
        // Non-ASCII text checks UTF-8 handling both ways.
        req.setContent("Grüße");
        HTTPResponse res = req.post("127.0.0.1", server.getBindPort());

        assertEquals(200, res.getStatusCode());
        assertEquals("POST /ctl?q=a%20b \"urn:x#Browse\" a b 127.0.0.1", res.getHeaderValue("x-echo"));
        assertEquals("text/xml; charset=\"utf-8\"", res.getContentType());
        assertEquals("<r>Grüße</r>", res.getContentString());
        // The length is in bytes, not characters: "<r>Grüße</r>" is 12 characters but 14 UTF-8
        // bytes, since ü and ß take two each.
        assertEquals(res.getContent().length, res.getContentLength());
    }

    @Test
    public void oneConnectionCarriesChunkedPostHeadAndUnansweredRequests() throws Exception {
        try (Socket sock = new Socket("127.0.0.1", server.getBindPort())) {
            OutputStream out = sock.getOutputStream();
            // Three pipelined requests in one write: a chunked POST with a chunk extension and a
            // trailer, a HEAD, and a GET that asks to close.
            out.write(("POST /a HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "3\r\nabc\r\n2;ext=1\r\nde\r\n0\r\nX-Trailer: 1\r\n\r\n"
                    + "HEAD /file HTTP/1.1\r\n\r\n"
                    + "GET /none HTTP/1.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Reading ends only because the last request asked the server to close the connection.
            String all = readAll(sock.getInputStream());
            // Splitting leaves an empty first part and one part per response, so 4 parts mean 3
            // responses.
            String[] parts = all.split("HTTP/1.1 ");
            assertEquals(4, parts.length);
            assertTrue(parts[1], parts[1].startsWith("200 OK\r\n"));
            // Chunks "abc" and "de" join to "abcde", so the echoed body "<r>abcde</r>" is 12
            // bytes.
            assertTrue(parts[1], parts[1].endsWith("Content-Length: 12\r\n\r\n<r>abcde</r>"));
            // HEAD gets the stream's Content-Length of 10 but no body.
            assertTrue(parts[2], parts[2].endsWith("Content-Length: 10\r\n\r\n"));
            assertTrue(parts[3], parts[3].startsWith("404 Not Found\r\n"));
            assertTrue(parts[3], parts[3].contains("Connection: close\r\n"));
        }
    }

    @Test
    public void fileStreamIsSentWithItsLength() {
        HTTPRequest req = new HTTPRequest();
        req.setURI("/file");
        HTTPResponse res = req.post("127.0.0.1", server.getBindPort());
        assertEquals("0123456789", res.getContentString());
        assertEquals(10, res.getContentLength());
    }

    @Test
    public void responsesAreReadChunkedOrUpToCloseAndNoAnswerIsStatusZero() throws Exception {
        // Chunks of 4 and 5 bytes join to "Wikipedia".
        assertEquals("Wikipedia", fetchFrom("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "4\r\nWiki\r\n5\r\npedia\r\n0\r\n\r\n").getContentString());
        // An HTTP/1.0 answer without Content-Length: the body is read until the peer closes.
        HTTPResponse res = fetchFrom("HTTP/1.0 500 Internal Server Error\r\nContent-Type: text/plain\r\n\r\nno length");
        assertEquals(500, res.getStatusCode());
        assertEquals("no length", res.getContentString());

        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // A refused connection is reported as status 0.
        assertEquals(0, new HTTPRequest().post("127.0.0.1", port).getStatusCode());
    }

    /**
     * A one-shot server that reads up to the end of the request head, writes the given answer
     * verbatim and closes the socket, so a body without a length ends at the close.
     */
    private static HTTPResponse fetchFrom(final String answer) throws Exception {
        final ServerSocket raw = new ServerSocket(0);
        Thread t = new Thread() {
            @Override
            public void run() {
                try (Socket s = raw.accept()) {
                    InputStream in = s.getInputStream();
                    int state = 0;
                    while (state < 4) {
                        int c = in.read();
                        // Even states expect '\r' and odd ones '\n', and any other byte resets the
                        // count, so "\r\n\r\n" walks 0→1→2→3→4.
                        state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : 0;
                    }
                    s.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                }
            }
        };
        t.start();
        HTTPResponse res = new HTTPRequest().post("127.0.0.1", raw.getLocalPort());
        raw.close();
        return res;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read reports end of stream.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
